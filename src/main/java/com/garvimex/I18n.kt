package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.garvimex.common.AppLanguage
import com.garvimex.common.InterfaceSettings
import java.util.Locale

/** Looks up TrKey texts for a language and fills in format arguments. */
object I18n {
    fun string(lang: AppLanguage, key: TrKey, vararg args: Any): String {
        val pattern = when (lang) {
            AppLanguage.RU -> key.ru
            AppLanguage.EN -> key.en
        }
        if (args.isEmpty()) return pattern
        val locale = when (lang) {
            AppLanguage.RU -> Locale.forLanguageTag("ru-RU")
            AppLanguage.EN -> Locale.ENGLISH
        }
        return String.format(locale, pattern, *args)
    }

    /** For code outside composition: uses the language the user chose in the settings. */
    fun deviceString(key: TrKey, vararg args: Any): String =
        string(InterfaceSettings.language.value, key, *args)
}

val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = compositionLocalOf { AppLanguage.RU }

@Composable
fun t(key: TrKey, vararg args: Any): String = I18n.string(LocalAppLanguage.current, key, *args)
