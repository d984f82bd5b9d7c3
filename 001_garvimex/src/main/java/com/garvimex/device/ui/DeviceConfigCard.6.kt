package com.garvimex.device.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LastConfigStore
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu

@Composable
private fun ColumnScope.startTypeItems(
    startType: androidx.compose.runtime.MutableState<DeviceConfig.StartType>,
    alarmDate: androidx.compose.runtime.MutableState<String>,
    alarmTime: androidx.compose.runtime.MutableState<String>,
    stopDate: androidx.compose.runtime.MutableState<String>,
    stopTime: androidx.compose.runtime.MutableState<String>,
    isDark: Boolean,
    stExpanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    // UNKNOWN cannot be picked from the menu, but the field above still shows it if the loaded
    // config carries it.
    DeviceConfig.StartType.entries.filter { it != DeviceConfig.StartType.UNKNOWN }.forEach { st ->
        DropdownMenuItem(
            text = { startTypeItemContent(st, isDark) },
            onClick = remember(startType, st, alarmDate, alarmTime, stopDate, stopTime) {
                {
                    selectStartType(
                        st = st,
                        startType = startType,
                        stExpanded = stExpanded,
                        alarmDate = alarmDate,
                        alarmTime = alarmTime,
                        stopDate = stopDate,
                        stopTime = stopTime,
                    )
                }
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.startTypeDropdown(
    isDark: Boolean,
    startType: androidx.compose.runtime.MutableState<DeviceConfig.StartType>,
    stExpanded: androidx.compose.runtime.MutableState<Boolean>,
    alarmDate: androidx.compose.runtime.MutableState<String>,
    alarmTime: androidx.compose.runtime.MutableState<String>,
    stopDate: androidx.compose.runtime.MutableState<String>,
    stopTime: androidx.compose.runtime.MutableState<String>,
) {
    // The field is read-only and serves as the menu anchor. PrimaryNotEditable makes a tap open
    // the menu instead of starting text entry.
    DsCompactOutlinedField(
        value = startType.value.localizedTitle(),
        onValueChange = ::ignoreTextChange,
        dark = isDark,
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        textStyle = MaterialTheme.typography.bodySmall,
        trailingIcon = { stExpandedTrailingIcon(stExpanded) },
    )
    DsExposedDropdownMenu(
        expanded = isStExpanded(stExpanded),
        onDismiss = { setStExpanded(stExpanded, false) },
        dark = isDark,
        content = {
            startTypeItems(
                startType = startType,
                alarmDate = alarmDate,
                alarmTime = alarmTime,
                stopDate = stopDate,
                stopTime = stopTime,
                isDark = isDark,
                stExpanded = stExpanded,
            )
        },
    )
}

private fun blinkingChanged(
    blinking: androidx.compose.runtime.MutableState<Boolean>,
    it: Boolean,
) {
    setBlinking(blinking, it)
}

private fun scheduledChanged(
    scheduled: androidx.compose.runtime.MutableState<Boolean>,
    it: Boolean,
) {
    setScheduled(scheduled, it)
}

private fun startDelayMinChanged(
    startDelayMin: androidx.compose.runtime.MutableState<String>,
    saveStatus: androidx.compose.runtime.MutableState<String>,
    it: String,
) {
    // Only digits are kept, and at most two of them, so the delay field holds 0 to 99 or stays
    // empty. For example, "1a23" becomes "12".
    setStartDelayMin(startDelayMin, it.filter { ch -> ch.isDigit() }.take(2))
    // Any edit clears the previous save message so it does not describe outdated input.
    saveStatus.value = ""
}

private fun alarmDateChanged(
    alarmDate: androidx.compose.runtime.MutableState<String>,
    it: String,
) {
    setAlarmDate(alarmDate, it)
}

private fun alarmTimeChanged(
    alarmTime: androidx.compose.runtime.MutableState<String>,
    it: String,
) {
    setAlarmTime(alarmTime, it)
}

private fun stopDateChanged(
    stopDate: androidx.compose.runtime.MutableState<String>,
    it: String,
) {
    setStopDate(stopDate, it)
}

private fun stopTimeChanged(
    stopTime: androidx.compose.runtime.MutableState<String>,
    it: String,
) {
    setStopTime(stopTime, it)
}

private fun isStExpanded(stExpanded: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return stExpanded.value
}

private fun setStExpanded(stExpanded: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    stExpanded.value = value
}

/**
 * Copies a device config into every form field and clears the save status.
 */
private fun applyConfig(
    cfg: DeviceConfig, periodOptions: List<Int>,
    name: MutableState<String>, period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>, scheduled: MutableState<Boolean>,
    periodCustom: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>
) {
    // The name is clamped to the device limit before it reaches the field.
    setName(name, DeviceConfig.clampToDeviceNameLimit(cfg.name))
    // toUShort() keeps only the low 16 bits and reads them as unsigned, so a stored -1 (0xFFFF) is
    // shown as 65535 rather than a negative number.
    val periodU = cfg.period.toUShort().toInt()
    setPeriod(period, periodU.toString())
    setRecType(recType, cfg.recordType)
    setStartType(startType, cfg.startType)
    setBlinking(blinking, cfg.isBlinking)
    setScheduled(scheduled, cfg.isScheduled)
    // The period counts as custom when its unsigned value is not one of the preset options. This
    // uses the same value that is shown in the period field.
    setPeriodCustom(periodCustom, periodU !in periodOptions)
    setAlarmDate(alarmDate, fmtInputDate(cfg.timeAlarm))
    setAlarmTime(alarmTime, fmtInputTime(cfg.timeAlarm))
    setStopDate(stopDate, fmtInputDate(cfg.timeRecStop))
    setStopTime(stopTime, fmtInputTime(cfg.timeRecStop))
    setStartDelayMin(startDelayMin, cfg.startDelayMinutes.toString())
    writeSaveStatus(saveStatus, "")
}

/** Последние применённые значения полей формы (LastConfigStore). */
private fun applyPreviousConfig(
    appLang: AppLanguage,
    periodOptions: List<Int>,
    name: MutableState<String>, period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>
) {
    // Only name, period, record type, start type and blinking are restored here. Scheduled, date,
    // time and start delay fields keep their current values.
    LastConfigStore.apply { entry ->
        setName(name, entry.name)
        setPeriod(period, entry.period.toString())
        // Masking with 0xffff gives the same unsigned 16-bit value that applyConfig checks against
        // the preset options.
        setPeriodCustom(periodCustom, (entry.period and 0xffff) !in periodOptions)
        setRecType(recType, entry.recordType)
        setStartType(startType, entry.startType)
        setBlinking(blinking, entry.isBlinking)
    }
    // This runs after the apply call whether or not its callback ran.
    setSaveStatus(saveStatus, I18n.string(appLang, TrKey.CONFIG_PREVIOUS_APPLIED))
}

private fun onSaveMessage(
    saveStatus: MutableState<String>,
    ok: Boolean,
    message: String
) {
    setSaveStatus(saveStatus, message)
}
