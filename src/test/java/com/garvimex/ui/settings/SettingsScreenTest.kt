/*
 * Checks how onboarding targets map to settings categories, and that the settings screen applies
 * an interface choice at once. Every target except the mass configuration write has a category,
 * and that one maps to null.
 */
package com.garvimex.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvimex.common.InterfaceSettings
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule

class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun onboardingTargetsMapToTheirCategories() {
        // The expected map is compared against all entries, so any target added without a listed
        // mapping makes this test fail.
        assertEquals(
            mapOf(
                ProOnboardingTarget.SettingsUiMode to SettingsCategory.Interface,
                ProOnboardingTarget.SettingsAppearance to SettingsCategory.Interface,
                ProOnboardingTarget.SettingsLanguage to SettingsCategory.Interface,
                ProOnboardingTarget.SettingsUnits to SettingsCategory.Units,
                ProOnboardingTarget.SettingsDateFormat to SettingsCategory.DateTime,
                ProOnboardingTarget.SettingsDiagnostics to SettingsCategory.System,
                ProOnboardingTarget.MassConfigWrite to null,
            ),
            ProOnboardingTarget.entries.associateWith { it.toSettingsCategory() },
        )
    }

    @Test
    fun interfaceChoicesApplyAtOnceAndEmptyCategoriesSaySo() {
        // Points the data directory at a temporary folder before any setting is written.
        System.setProperty("garvimex.dataDir", createTempDirectory("settings").toString())
        // Starts from the light theme, so the click below has a change to make.
        InterfaceSettings.setDark(false)
        rule.setContent { SettingsScreen(isDark = false) }
        rule.onNodeWithText("Тёмное").performClick()
        rule.waitForIdle()
        // The setting flips right after the click, with no separate save step.
        assertTrue(InterfaceSettings.isDark.value)
        rule.onNodeWithText("Единицы").performClick()
        // The units category shows the empty-category message.
        rule.onNodeWithText("В этой категории пока нет настроек").assertExists()
    }
}
