/*
 * Holds the theme, language and UI mode as state flows, each seeded once from its stored
 * preference, so collectors see a change at once. Each setter first persists the value through its
 * prefs object, then publishes it to the flow.
 */
package com.garvimex.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Interface choices as flows, so the window follows a change at once; each setter persists it. */
object InterfaceSettings {
    private val _isDark = MutableStateFlow(AppearancePrefs.isDark())
    val isDark: StateFlow<Boolean> = _isDark.asStateFlow()

    private val _language = MutableStateFlow(LanguagePrefs.language())
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _uiMode = MutableStateFlow(UiModePrefs.mode())
    val uiMode: StateFlow<UiMode> = _uiMode.asStateFlow()

    /**
     * If persisting throws, the flow keeps its old value.
     */
    fun setDark(v: Boolean) {
        AppearancePrefs.setDark(v)
        _isDark.value = v
    }

    fun setLanguage(l: AppLanguage) {
        LanguagePrefs.setLanguage(l)
        _language.value = l
    }

    fun setUiMode(m: UiMode) {
        UiModePrefs.setMode(m)
        _uiMode.value = m
    }
}
