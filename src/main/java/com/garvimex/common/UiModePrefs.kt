/*
 * Stores the UI mode by enum name, falling back to SIMPLE when the value is absent or unknown.
 */
package com.garvimex.common

object UiModePrefs {
    private const val KEY = "ui.mode"

    fun isDesktopUiModeSupported(): Boolean = true

    fun mode(): UiMode = Prefs.get(KEY)?.let { v -> UiMode.entries.firstOrNull { it.name == v } } ?: UiMode.SIMPLE

    fun setMode(m: UiMode) = Prefs.put(KEY, m.name)
}
