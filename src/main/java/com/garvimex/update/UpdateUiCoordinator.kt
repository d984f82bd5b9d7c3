/*
 * Turns update-check outcomes into two observable states: a status for the settings section and an
 * optional manifest that drives the update dialog. Callers report outcomes through
 * applyCheckResult, or set the status directly with setSettingsStatus. The UI collects
 * settingsStatus and dialogManifest. Once the dialog manifest is set, it stays until dismissDialog
 * clears it.
 */
package com.garvimex.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The outcome of one update check, which applyCheckResult maps onto the settings status.
 */
sealed class UpdateCheckResult {
    data class Available(val manifest: UpdateManifest) : UpdateCheckResult()
    object UpToDate : UpdateCheckResult()
    object SkippedOffline : UpdateCheckResult()
    /** A newer version exists, but the user chose "Later" for it: the automatic check stays quiet. */
    object SkippedDismissed : UpdateCheckResult()
    data class Failed(val message: String) : UpdateCheckResult()
}

sealed class UpdateCatalogResult {
    data class Ok(val manifest: UpdateManifest, val updateAvailable: Boolean) : UpdateCatalogResult()
    object Offline : UpdateCatalogResult()
    data class Failed(val message: String) : UpdateCatalogResult()
}

sealed class SettingsUpdateStatus {
    object Idle : SettingsUpdateStatus()
    object Checking : SettingsUpdateStatus()
    object UpToDate : SettingsUpdateStatus()
    object Offline : SettingsUpdateStatus()
    data class Available(val versionSemver: String) : SettingsUpdateStatus()
    data class Error(val message: String) : SettingsUpdateStatus()
}

/** Carries check results to the settings section and the window, which shows the update dialog. */
object UpdateUiCoordinator {
    /**
     * Starts as Idle, so the settings section shows no result until the first status arrives.
     */
    private val status = MutableStateFlow<SettingsUpdateStatus>(SettingsUpdateStatus.Idle)
    val settingsStatus: StateFlow<SettingsUpdateStatus> = status.asStateFlow()

    private val dialog = MutableStateFlow<UpdateManifest?>(null)
    /** The manifest the window shows UpdateAvailableDialog for; null when no dialog is open. */
    val dialogManifest: StateFlow<UpdateManifest?> = dialog.asStateFlow()

    fun setSettingsStatus(s: SettingsUpdateStatus) {
        status.value = s
    }

    /**
     * The when has no else branch and covers the sealed class, so a new UpdateCheckResult subclass
     * fails to compile until it is mapped here.
     */
    fun applyCheckResult(result: UpdateCheckResult, showDialogIfAvailable: Boolean) {
        status.value = when (result) {
            is UpdateCheckResult.Available -> SettingsUpdateStatus.Available(result.manifest.versionSemver)
            UpdateCheckResult.UpToDate -> SettingsUpdateStatus.UpToDate
            UpdateCheckResult.SkippedOffline -> SettingsUpdateStatus.Offline
            is UpdateCheckResult.Failed -> SettingsUpdateStatus.Error(result.message)
            // A dismissed version maps to Idle, so the settings section shows nothing for a
            // version the user put off.
            UpdateCheckResult.SkippedDismissed -> SettingsUpdateStatus.Idle
        }
        // Only an Available result with the flag set opens the dialog. Any other result leaves
        // dialogManifest as it was, so an open dialog stays open.
        if (showDialogIfAvailable && result is UpdateCheckResult.Available) dialog.value = result.manifest
    }

    fun dismissDialog() {
        dialog.value = null
    }
}
