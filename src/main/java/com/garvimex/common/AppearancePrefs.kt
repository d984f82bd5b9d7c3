/*
 * Persists the dark-theme flag; a missing or non-boolean stored value reads as light.
 */
package com.garvimex.common

object AppearancePrefs {
    private const val KEY = "appearance.dark"

    fun isDark(): Boolean = Prefs.get(KEY)?.toBooleanStrictOrNull() ?: false

    fun setDark(v: Boolean) = Prefs.put(KEY, v.toString())
}
