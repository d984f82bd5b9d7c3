package com.garvimex.ui.onboarding.pro

/** Places the PRO-mode onboarding points at; toSettingsCategory() gives the settings page of each. */
enum class ProOnboardingTarget {
    SettingsUiMode,
    SettingsAppearance,
    SettingsLanguage,
    SettingsUnits,
    SettingsDateFormat,
    SettingsDiagnostics,
    /** The mass config write on the device card: not a settings page. */
    MassConfigWrite,
}
