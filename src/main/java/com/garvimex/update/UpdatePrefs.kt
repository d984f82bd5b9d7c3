package com.garvimex.update

import com.garvimex.common.Prefs

/** Update settings kept in the program's preferences file. */
object UpdatePrefs {
    private const val KEY_AUTO_CHECK = "update.autoCheck"
    private const val KEY_LAST_CHECK_MS = "update.lastCheckEpochMs"
    private const val KEY_DISMISSED_VERSION = "update.dismissedVersion"

    /** The startup check runs at most once per this interval. */
    private const val STARTUP_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

    fun autoCheckEnabled(): Boolean = Prefs.get(KEY_AUTO_CHECK)?.toBooleanStrictOrNull() ?: true

    fun setAutoCheckEnabled(enabled: Boolean) = Prefs.put(KEY_AUTO_CHECK, enabled.toString())

    fun lastCheckEpochMs(): Long = Prefs.get(KEY_LAST_CHECK_MS)?.toLongOrNull() ?: 0L

    internal fun setLastCheckEpochMs(ms: Long) = Prefs.put(KEY_LAST_CHECK_MS, ms.toString())

    /** True when no check reached the server within the last interval (or the clock went back). */
    fun shouldRunStartupCheck(): Boolean {
        val elapsed = System.currentTimeMillis() - lastCheckEpochMs()
        return elapsed !in 0 until STARTUP_CHECK_INTERVAL_MS
    }

    fun dismissedVersionSemver(): String? = Prefs.get(KEY_DISMISSED_VERSION)?.ifBlank { null }

    fun setDismissedVersionSemver(version: String) = Prefs.put(KEY_DISMISSED_VERSION, version)
}
