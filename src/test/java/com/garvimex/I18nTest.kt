/*
 * Checks the translation layer. The text from t follows the language given through
 * LocalAppLanguage and changes when that state changes, and I18n.string formats only when
 * arguments are passed. parseDateTimeForDeviceFields turns the device form's date and time texts
 * into an instant in the system zone, or into null.
 */
package com.garvimex

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.garvimex.common.AppLanguage
import com.garvimex.common.parseDateTimeForDeviceFields
import org.junit.Rule
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertNull

class I18nTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun switchingLanguageChangesTranslatedText() {
        val lang = mutableStateOf(AppLanguage.RU)
        // Changing lang.value recomposes the provider, so the same Text must switch from the
        // Russian wording to the English one.
        compose.setContent {
            CompositionLocalProvider(LocalAppLanguage provides lang.value) {
                Text(t(TrKey.SETTINGS_TITLE))
            }
        }
        compose.onNodeWithText(TrKey.SETTINGS_TITLE.ru).assertExists()
        lang.value = AppLanguage.EN
        compose.onNodeWithText(TrKey.SETTINGS_TITLE.en).assertExists()
    }

    @Test
    fun formatKeysFillArgumentsAndPlainKeysAreVerbatim() {
        // The expected text is built by formatting the English pattern with the same arguments.
        assertEquals("%d / %d values".format(5, 10), I18n.string(AppLanguage.EN, TrKey.LOADING_VALUES_PROGRESS_FMT, 5, 10))
        assertEquals("Шаблон «A» удалён", I18n.string(AppLanguage.RU, TrKey.CONFIG_TEMPLATE_DELETED_FMT, "A"))
        // Without arguments a text is returned as written, even if it held a '%'.
        assertEquals(TrKey.REPORT_CHANNELS.en, I18n.string(AppLanguage.EN, TrKey.REPORT_CHANNELS))
    }

    @Test
    fun deviceFieldDateTimeParsing() {
        // The expected instant uses the system default zone, matching how the parser resolves
        // local time.
        val zone = ZoneId.systemDefault()
        val expected = LocalDateTime.of(2026, 3, 5, 14, 7, 9).atZone(zone).toInstant()
        assertEquals(expected, parseDateTimeForDeviceFields("05.03.2026", "14:07:09"))
        // A two-digit year and spaces around either text give the same instant as the four-digit
        // form.
        assertEquals(expected, parseDateTimeForDeviceFields(" 05.03.26", "14:07:09 "))
        // Without seconds the time is taken at zero seconds, which is nine seconds earlier here.
        assertEquals(expected.minusSeconds(9), parseDateTimeForDeviceFields("05.03.2026", "14:07"))
        // An impossible day, an hour over 23, an empty date and a date in another layout each give
        // null rather than a nearby or default value.
        assertNull(parseDateTimeForDeviceFields("31.02.2026", "10:00"))
        assertNull(parseDateTimeForDeviceFields("05.03.2026", "25:00"))
        assertNull(parseDateTimeForDeviceFields("", "10:00"))
        assertNull(parseDateTimeForDeviceFields("2026-03-05", "10:00"))
    }
}
