package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Cancel / write buttons of the interval-changed confirmation dialog.
@Composable
private fun RowScope.intervalChangeDialogButtons(
    isDark: Boolean,
    saveScope: CoroutineScope,
    manager: DeviceGateway,
    appLang: AppLanguage,
    cfg: DeviceConfig?,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    blinking: MutableState<String>,
    scheduled: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    configHasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<String>,
    readOnlyFromEcl: Boolean,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    periodOptions: List<String>,
) {
    // Cancel only hides the dialog; the edited field states keep their values and nothing is
    // written.
    SecondaryButton(
        text = t(TrKey.SETTINGS_CANCEL),
        onClick = {
            showIntervalChangeConfirm.value = false
        },
        isDark = isDark,
        modifier = Modifier.weight(1f),
    )
    // Closes the dialog before the write starts. While isSavingConfig is true the button is
    // disabled, so repeated taps cannot start a second write.
    PrimaryButton(
        text = t(TrKey.COMMON_WRITE),
        onClick = {
            showIntervalChangeConfirm.value = false
            runClearSessionsThenWriteConfig(
                saveScope = saveScope,
                isSavingConfig = isSavingConfig,
                manager = manager,
                appLang = appLang,
                saveStatus = saveStatus,
                cfg = cfg,
                configHasStartDelay = configHasStartDelay,
                name = name,
                period = period,
                recType = recType,
                startType = startType,
                blinking = blinking,
                scheduled = scheduled,
                alarmDate = alarmDate,
                alarmTime = alarmTime,
                stopDate = stopDate,
                stopTime = stopTime,
                startDelayMin = startDelayMin,
                periodOptions = periodOptions,
                readOnlyFromEcl = readOnlyFromEcl,
                periodCustom = periodCustom,
            )
        },
        enabled = !isSavingConfig.value,
        modifier = Modifier.weight(1f),
    )
}

/**
 * Body of the confirmation shown when the logging interval has changed: title, explanation, then
 * Cancel/Write. All field states are passed through unchanged to the Write action.
 */
@Composable
private fun ColumnScope.intervalChangeDialogContent(
    isDark: Boolean,
    saveScope: CoroutineScope,
    manager: DeviceGateway,
    appLang: AppLanguage,
    cfg: DeviceConfig?,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    blinking: MutableState<String>,
    scheduled: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    configHasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<String>,
    readOnlyFromEcl: Boolean,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    periodOptions: List<String>,
): Unit {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm), horizontalAlignment = Alignment.Start) {
        Text(
            text = t(TrKey.CONFIG_INTERVAL_CHANGED_TITLE),
            style = MaterialTheme.typography.titleSmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = t(TrKey.CONFIG_INTERVAL_CHANGED_TEXT),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textSub(isDark),
        )
        // Both buttons use weight(1f) from this row's RowScope, so they share its width equally.
        DialogButtonRow() {
            intervalChangeDialogButtons(
                isDark = isDark,
                saveScope = saveScope,
                manager = manager,
                appLang = appLang,
                cfg = cfg,
                name = name,
                period = period,
                recType = recType,
                startType = startType,
                blinking = blinking,
                scheduled = scheduled,
                alarmDate = alarmDate,
                alarmTime = alarmTime,
                stopDate = stopDate,
                stopTime = stopTime,
                configHasStartDelay = configHasStartDelay,
                startDelayMin = startDelayMin,
                periodCustom = periodCustom,
                readOnlyFromEcl = readOnlyFromEcl,
                showIntervalChangeConfirm = showIntervalChangeConfirm,
                isSavingConfig = isSavingConfig,
                saveStatus = saveStatus,
                periodOptions = periodOptions,
            )
        }
    }
}

/**
 * Called from a device callback rather than from composition, so strings are resolved through I18n
 * with the appLang passed in instead of t().
 */
private fun onDeviceTimeSynced(appLang: AppLanguage, ok: Boolean) {
    if (ok) ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_TIME_SYNCED_OK))
    else ActionToastController.showError(I18n.string(appLang, TrKey.SETTINGS_TIME_SYNC_FAILED))
}

/**
 * Handles confirmation of the clock-skew dialog by syncing the device clock and saving through
 * saveScope.
 */
private fun onSyncDeviceTimeConfirmed(
    manager: DeviceGateway,
    saveScope: CoroutineScope,
    showClockSkewDialog: MutableState<Boolean>,
    appLang: AppLanguage,
    ): Unit {
    // Hidden first, so the dialog does not stay open while the device call is pending.
    showClockSkewDialog.value = false
    // The callback's ok flag picks the success or error toast; the toast is the only place this
    // result is reported.
    manager.instrument.setDeviceTime { ok ->
        onDeviceTimeSynced(appLang = appLang, ok = ok)
    }
    // Runs alongside the setDeviceTime call above and does not wait for its callback, so the toast
    // and this save can finish in either order.
    saveScope.launch {
        setDeviceTimeAndSave(manager = manager)
    }
}
