/*
 * Runs the PRO-mode mass config write. The card opens a setup with a form snapshot and a name,
 * MassConfigWriteHost draws the dialog from uiState, and confirm writes every connected logger on
 * a background scope. All state sits in one flow: a non-null snapshot means a setup is open,
 * writing marks a run in progress, and a reset to the default state closes everything. attach must
 * be called first; without a manager confirm does nothing and the target count is 0.
 */
package com.garvimex.device.masswrite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.localizedTitle
import com.garvimex.device.ui.devicePeriodStr
import com.garvimex.device.ui.fmtInputDate
import com.garvimex.device.ui.fmtInputTime
import com.garvimex.hid.DeviceManager
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.InfoRow
import com.garvimex.theme.LabeledField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The mass write as the window sees it: the open setup (snapshot and name) and whether a write runs. */
data class MassConfigWriteUiState(
    val snapshot: MassConfigTemplateSnapshot? = null,
    val deviceName: String = "",
    val writing: Boolean = false,
) {
    /**
     * The dialog hides during a write even though the snapshot is still set, so it cannot be
     * confirmed twice.
     */
    val setupOpen: Boolean get() = snapshot != null && !writing

    /** True while the loggers are being written; a single-device save waits for it. */
    fun isActive(): Boolean = writing
}

/** Writes one form snapshot to every connected logger (PRO mode). */
object MassConfigWriteController {
    /**
     * Set by attach; null until then.
     */
    private var manager: DeviceManager? = null
    /**
     * SupervisorJob keeps the scope usable after a write job fails; Dispatchers.Default keeps the
     * writes off the calling thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val state = MutableStateFlow(MassConfigWriteUiState())
    val uiState: StateFlow<MassConfigWriteUiState> = state.asStateFlow()

    fun attach(manager: DeviceManager) {
        this.manager = manager
    }

    /** Opens the setup dialog, prefilled with the snapshot and the name every logger gets. */
    fun openSetup(snapshot: MassConfigTemplateSnapshot, deviceName: String) {
        // A new setup is ignored while writing, so it cannot replace the snapshot in use.
        if (state.value.writing) return
        state.value = MassConfigWriteUiState(snapshot, deviceName)
    }

    fun setDeviceName(name: String) {
        // The name is cut to the device limit on every edit, so the field never holds more than 19
        // UTF-8 bytes.
        state.value = state.value.copy(deviceName = DeviceConfig.clampToDeviceNameLimit(name))
    }

    fun cancel() {
        // Cancel is ignored during a write; the finally block in confirm resets the state instead.
        if (!state.value.writing) state.value = MassConfigWriteUiState()
    }

    fun targetCount(): Int = manager?.connectedDevices?.size ?: 0

    /** Applies the snapshot to a copy of each connected logger's config and writes it; then toasts the count. */
    fun confirm(lang: AppLanguage) {
        // The state is read once, so the snapshot and name captured here serve the whole run even
        // if they change later.
        val st = state.value
        val snapshot = st.snapshot ?: return
        val m = manager ?: return
        if (st.writing) return
        // Setting writing before the launch hides the dialog and blocks a second confirm at once.
        state.value = st.copy(writing = true)
        scope.launch {
            // The device list is read once inside the job, so loggers that connect later are not
            // written.
            val targets = m.connectedDevices
            var ok = 0
            try {
                for (device in targets) {
                    // The snapshot is applied to a copy of each logger's own config, so the
                    // device's config object is not edited here.
                    val cfg = device.config.copyConfig()
                    snapshot.applyTo(cfg, st.deviceName)
                    // A thrown exception counts as a failure for that logger, and the loop goes on
                    // to the next.
                    if (runCatching { m.writeConfigTo(device, cfg) }.getOrDefault(false)) ok++
                }
            } finally {
                // Runs even if the loop throws or is cancelled, so the state is always cleared and
                // the partial count reported. Example: 2 of 3 written gives an error toast. With
                // no targets, 0 equals 0 and the toast is a success.
                state.value = MassConfigWriteUiState()
                val msg = I18n.string(lang, TrKey.MASS_CONFIG_RESULT_FMT, ok, targets.size)
                if (ok == targets.size) ActionToastController.showSuccess(msg) else ActionToastController.showError(msg)
            }
        }
    }
}

/** The setup dialog: what will be written and to how many connected loggers. */
@Composable
fun MassConfigWriteHost(isDark: Boolean) {
    val ui by MassConfigWriteController.uiState.collectAsState()
    // Nothing is drawn without a snapshot or while a write runs.
    val snapshot = ui.snapshot ?: return
    if (!ui.setupOpen) return
    val lang = LocalAppLanguage.current
    Dialog(onDismissRequest = { MassConfigWriteController.cancel() }) {
        AppDialogCard(isDark, Modifier.widthIn(max = 420.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                Text(
                    t(TrKey.MASS_CONFIG_BTN),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                LabeledField(
                    label = t(TrKey.CONFIG_DEVICE_NAME),
                    value = ui.deviceName,
                    onValueChange = { MassConfigWriteController.setDeviceName(it) },
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                    inputFilter = DeviceConfig.Companion::sanitizeName,
                )
                InfoRow(t(TrKey.CONFIG_RECORDING_INTERVAL), devicePeriodStr(snapshot.periodLow, lang), isDark)
                InfoRow(t(TrKey.CONFIG_RECORD_TYPE), localizedTitle(snapshot.recordType), isDark)
                InfoRow(t(TrKey.CONFIG_START_TYPE), localizedTitle(snapshot.startType), isDark)
                // Start and stop times are shown only for a TIME start.
                if (snapshot.startType == DeviceConfig.StartType.TIME) {
                    InfoRow(t(TrKey.CONFIG_START_LABEL), "${fmtInputDate(snapshot.timeAlarm)} ${fmtInputTime(snapshot.timeAlarm)}", isDark)
                    InfoRow(t(TrKey.CONFIG_STOP_LABEL), "${fmtInputDate(snapshot.timeRecStop)} ${fmtInputTime(snapshot.timeRecStop)}", isDark)
                }
                // The delay row appears only when the snapshot carries a delay.
                snapshot.startDelayMinutes?.let { InfoRow(t(TrKey.CONFIG_START_DELAY_MIN), it.toString(), isDark) }
                InfoRow(t(TrKey.CONFIG_BLINKING_10S), if (snapshot.isBlinking) "✓" else "—", isDark)
                // Read from the manager on each recomposition rather than from the state flow.
                val count = MassConfigWriteController.targetCount()
                Text(t(TrKey.MASS_CONFIG_TARGETS_FMT, count), color = DS.textSub(isDark), style = MaterialTheme.typography.bodySmall)
                DialogButtonRow {
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_CANCEL),
                        onClick = { MassConfigWriteController.cancel() },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                    // Enabled only with at least one connected logger and a non-blank name; lang
                    // is taken from composition so the result toast uses the current language.
                    PrimaryButton(
                        text = t(TrKey.COMMON_WRITE),
                        onClick = { MassConfigWriteController.confirm(lang) },
                        modifier = Modifier.weight(1f),
                        enabled = count > 0 && ui.deviceName.isNotBlank(),
                    )
                }
            }
        }
    }
}
