/*
 * Stores the language by enum name; an absent or unknown stored value falls back to RU.
 */
package com.garvimex.common

object LanguagePrefs {
    private const val KEY = "language"

    fun language(): AppLanguage =
        Prefs.get(KEY)?.let { v -> AppLanguage.entries.firstOrNull { it.name == v } } ?: AppLanguage.RU

    fun setLanguage(l: AppLanguage) = Prefs.put(KEY, l.name)
}
