/*
 * Checks for updates once at startup, only if supported, auto-check is on and prefs allow it, then
 * passes the result to the UI coordinator.
 */
package com.garvimex

import com.garvimex.update.AppUpdate
import com.garvimex.update.UpdatePrefs
import com.garvimex.update.UpdateUiCoordinator
import kotlinx.coroutines.delay

/**
 * Фоновая проверка обновлений при старте.
 */
suspend fun startupUpdateCheck() {
    if (!AppUpdate.isSupported()) return
    if (!UpdatePrefs.autoCheckEnabled()) return
    if (!UpdatePrefs.shouldRunStartupCheck()) return
    delay(2500)
    val result = AppUpdate.checkForUpdates(false)
    UpdateUiCoordinator.applyCheckResult(result, true)
}
