/*
 * Shows a modal dialog that offers an available update and then runs its download and install
 * through a three-phase state (Idle, Downloading, Installing) held in remembered Compose state.
 * The primary button starts AppUpdate.downloadAndApply in the composition's coroutine scope. Its
 * progress callback writes byte counts and a fraction, which recompose the progress bar and the
 * localized text built by downloadProgressText, formatDownloadBytes and formatOneDecimal. On
 * success the dialog either closes, when in-place install is not possible, or shows the installing
 * state and exits the app; on failure it returns to Idle with an error line. While the phase is
 * not Idle, dismissal and both buttons are blocked.
 */
package com.garvimex.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.garvimex.TrKey
import com.garvimex.LocalAppLanguage
import com.garvimex.t
import com.garvimex.common.AppLanguage
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsLinearProgress
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * manifest supplies the version, release notes and expected size. onDismiss runs on "Later", after
 * a successful download when in-place install is not possible, or on an outside dismiss while
 * idle.
 */
@Composable
fun UpdateAvailableDialog(manifest: UpdateManifest, isDark: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Phase is the single gate for the dialog: busy, the button states, the dismiss handling and
    // the progress section are all derived from it.
    var phase by remember { mutableStateOf(UpdateDialogPhase.Idle) }
    var progress by remember { mutableStateOf(0f) }
    var downloadedBytes by remember { mutableStateOf(0L) }
    // Seeded from the manifest's declared size, then overwritten by each total the download
    // callback reports.
    var totalBytes by remember { mutableStateOf(manifest.sizeBytes) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val isEnglish = LocalAppLanguage.current == AppLanguage.EN
    // Both flags are read again on every recomposition. unsafe disables the primary button and
    // shows a red warning.
    val inPlace = AppUpdate.canInstallInPlace()
    val unsafe = AppUpdate.isUnsafeToUpdateNow()
    // Resolved during composition and used as the fallback error text when a failure's exception
    // carries no message.
    val installFailedMsg = t(TrKey.UPDATE_INSTALL_FAILED)
    val busy = phase != UpdateDialogPhase.Idle

    // Back presses and outside clicks are ignored while a download or install is in progress, so
    // the running coroutine is not left without its dialog.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        AppDialogCard(isDark = isDark, modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.sm),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    t(TrKey.UPDATE_DIALOG_TITLE, manifest.versionSemver),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
                // Notes are picked in the current language, and the section is left out entirely
                // when that text is blank.
                if (manifest.releaseNotes(isEnglish).isNotBlank()) {
                    Text(
                        manifest.releaseNotes(isEnglish),
                        color = DS.textSub(isDark),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (!inPlace) {
                    Text(
                        t(TrKey.UPDATE_PORTABLE_HINT),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                } else {
                    Text(
                        t(TrKey.UPDATE_INPLACE_HINT),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The admin hint appears only under the in-place hint, since it applies only
                    // to installing in place.
                    if (AppUpdate.requiresAdminForInstall()) {
                        Text(
                            t(TrKey.UPDATE_INSTALL_ADMIN_HINT),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                if (unsafe) {
                    Text(
                        t(TrKey.UPDATE_UNSAFE_BUSY),
                        color = DS.red600,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The error stays visible until the next attempt resets it to null.
                errorText?.let {
                    Text(
                        it,
                        color = DS.red600,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                when (phase) {
                    UpdateDialogPhase.Downloading -> {
                        DsLinearProgress(
                            progress = { progress },
                            trackColor = DS.progressTrackColor(isDark),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            downloadProgressText(downloadedBytes, totalBytes, progress, isEnglish),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Installing shows a full bar because there are no byte counts left to report
                    // once the download has finished.
                    UpdateDialogPhase.Installing -> {
                        DsLinearProgress(
                            progress = { 1f },
                            trackColor = DS.progressTrackColor(isDark),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            t(TrKey.UPDATE_INSTALLING_WAIT),
                            color = DS.textPrimary(isDark),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }

                    UpdateDialogPhase.Idle -> Unit
                }
                DialogButtonRow {
                    // "Later" stores the offered version as dismissed before closing.
                    SecondaryButton(
                        text = t(TrKey.UPDATE_DIALOG_LATER),
                        onClick = {
                            UpdatePrefs.setDismissedVersionSemver(manifest.versionSemver)
                            onDismiss()
                        },
                        isDark = isDark,
                        enabled = !busy,
                        modifier = Modifier.weight(1f)
                    )
                    // The click handler re-checks unsafe and the live phase so that a click
                    // arriving before recomposition cannot start a second download.
                    PrimaryButton(
                        text = if (inPlace) t(TrKey.UPDATE_DIALOG_INSTALL) else t(TrKey.UPDATE_DIALOG_DOWNLOAD),
                        onClick = {
                            if (unsafe || phase != UpdateDialogPhase.Idle) return@PrimaryButton
                            phase = UpdateDialogPhase.Downloading
                            errorText = null
                            scope.launch {
                                // The callback can fire many times. Each call writes Compose state
                                // directly, and that triggers recomposition of the progress
                                // section.
                                val result = AppUpdate.downloadAndApply(manifest) { downloaded, total ->
                                    downloadedBytes = downloaded
                                    totalBytes = total
                                    // For example, 5,242,880 of 10,485,760 bytes gives 0.5. An
                                    // unknown or zero total gives 0 rather than dividing by zero,
                                    // and the clamp keeps over-reported counts at 1.
                                    progress = if (total > 0L) {
                                        (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                                    } else {
                                        0f
                                    }
                                }
                                result.fold(
                                    onSuccess = {
                                        if (!inPlace) {
                                            // Reset to Idle before dismissing. return@launch skips
                                            // the installing state and the app exit, which apply
                                            // only to in-place installs.
                                            phase = UpdateDialogPhase.Idle
                                            onDismiss()
                                            return@launch
                                        }
                                        phase = UpdateDialogPhase.Installing
                                        // Keep the installing state visible briefly before the app exits.
                                        delay(1800)
                                        exitApplicationForUpdate()
                                    },
                                    onFailure = {
                                        phase = UpdateDialogPhase.Idle
                                        errorText = it.message ?: installFailedMsg
                                    }
                                )
                            }
                        },
                        enabled = !busy && !unsafe,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Builds the line under the progress bar in English or Russian, with the percent taken from the
 * already-clamped progress fraction.
 */
private fun downloadProgressText(
    downloadedBytes: Long,
    totalBytes: Long,
    progress: Float,
    isEnglish: Boolean
): String {
    val done = formatDownloadBytes(downloadedBytes, isEnglish)
    // progress 0.456 gives 45.6, which truncates to 45 percent.
    val percent = (progress * 100).toInt().coerceIn(0, 100)
    // Without a known total, only the downloaded amount is shown and the percent is dropped.
    return if (totalBytes > 0L) {
        val total = formatDownloadBytes(totalBytes, isEnglish)
        if (isEnglish) "Downloaded $done of $total ($percent%)"
        else "Загружено $done из $total ($percent%)"
    } else {
        if (isEnglish) "Downloaded $done"
        else "Загружено $done"
    }
}

/**
 * Uses binary units.
 */
private fun formatDownloadBytes(bytes: Long, isEnglish: Boolean): String {
    // For example, 1,572,864 bytes gives exactly 1.5, which prints as "1.5 MB". 512,000 bytes
    // gives about 0.49, so the KB branch applies and prints 512000 / 1024 = 500 KB.
    val mb = bytes.toDouble() / (1024.0 * 1024.0)
    return when {
        mb >= 1.0 -> "${formatOneDecimal(mb, isEnglish)} ${if (isEnglish) "MB" else "МБ"}"
        else -> "${(bytes / 1024L).coerceAtLeast(0L)} ${if (isEnglish) "KB" else "КБ"}"
    }
}

/**
 * Formats a value with exactly one decimal digit, including a trailing zero, using the language's
 * decimal separator.
 */
private fun formatOneDecimal(value: Double, isEnglish: Boolean): String {
    // Rounds to tenths first: 1.46 becomes round(14.6) / 10 = 1.5, and 9.96 becomes round(99.6) /
    // 10 = 10.0, which later prints as "10.0".
    val rounded = kotlin.math.round(value * 10.0) / 10.0
    // Truncation toward zero gives the whole part, so 1.5 yields 1 and a fraction of round(0.5 ×
    // 10) = 5.
    val whole = rounded.toLong()
    // Round rather than truncate so floating-point error cannot drop the tenth digit.
    val fraction = kotlin.math.round((rounded - whole.toDouble()) * 10.0).toInt()
    // Russian text uses a comma, so 1.5 prints as "1,5".
    val separator = if (isEnglish) "." else ","
    return "$whole$separator$fraction"
}
