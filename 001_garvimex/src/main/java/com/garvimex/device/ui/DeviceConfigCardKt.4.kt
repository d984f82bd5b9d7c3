package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.localizedTitle
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.LabeledField

/**
 * Form body of the device config card. Every value is hoisted into MutableState owned by the
 * caller, and this function only reads and writes them. Only the dropdown expanded flags are
 * local. When readOnlyFromEcl is true, each field renders as a plain read-only field with no menu,
 * so no state can change from here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.DeviceConfigCardFields(
    name: MutableState<String>,
    isDark: Boolean,
    readOnlyFromEcl: Boolean,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    cfg: DeviceConfig,
    period: MutableState<String>,
    appLang: AppLanguage,
    periodCustom: MutableState<Boolean>,
    periodOptions: List<Int>,
    recType: MutableState<DeviceConfig.RecType>,
    startType: MutableState<DeviceConfig.StartType>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    showAlarmDatePicker: MutableState<Boolean>,
    showAlarmTimePicker: MutableState<Boolean>,
    showStopDatePicker: MutableState<Boolean>,
    showStopTimePicker: MutableState<Boolean>
) {
    // ── Device name ────────────────────────────────────────────────
    LabeledField(
        label = t(TrKey.CONFIG_DEVICE_NAME),
        value = name.value,
        onValueChange = { name.value = it },
        isDark = isDark,
        maxLength = 19,
        inputFilter = DeviceConfig.Companion::sanitizeName,
        readOnly = readOnlyFromEcl
    )

    Spacer(Modifier.height(12.dp))

    // ── Row: Recording interval | Record type ──────────────────────
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The expanded flag is remembered locally, so an open menu does not survive this
        // composable leaving composition.
        var periodExpanded by remember { mutableStateOf(false) }
        // When the period text is not a number, the field falls back to the low 16 bits of the
        // device value. For example, cfg.period = 0x10078 gives 0x0078 = 120.
        val periodVal = period.value.toIntOrNull() ?: (cfg.period and 0xFFFF)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                t(TrKey.CONFIG_RECORDING_INTERVAL),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(bottom = 4.dp)
            )
            // Read-only mode shows the same text the dropdown would show, without the menu anchor
            // or trailing icon.
            if (readOnlyFromEcl) {
                val v = if (periodCustom.value) period.value else devicePeriodStr(periodVal, appLang)
                DsCompactOutlinedField(
                    value = v,
                    onValueChange = {},
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    readOnly = true,
                    textStyle = MaterialTheme.typography.bodySmall
                )
            } else {
                ExposedDropdownMenuBox(
                    expanded = periodExpanded,
                    onExpandedChange = { periodExpanded = it }
                ) {
                    // Typing is accepted only in custom mode. Otherwise the field is read-only and
                    // shows the localized label for periodVal instead of the raw number.
                    DsCompactOutlinedField(
                        value = if (periodCustom.value) period.value else devicePeriodStr(periodVal, appLang),
                        onValueChange = { newVal ->
                            if (periodCustom.value) period.value = newVal
                        },
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth().menuAnchor().graphicsLayer {
                            // Clips the anchor field to 12 dp rounded corners, the same shape used
                            // for all three dropdown anchors here.
                            clip = true
                            shape = RoundedCornerShape(12.dp)
                        },
                        singleLine = true,
                        readOnly = !periodCustom.value,
                        disabled = false,
                        isError = periodCustom.value && (period.value.toIntOrNull() ?: 0) !in 1..65535,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded) },
                        textStyle = MaterialTheme.typography.bodySmall
                    )
                    ExposedDropdownMenu(expanded = periodExpanded, onDismissRequest = { periodExpanded = false }) {
                        // Picking a preset leaves custom mode and stores the option as decimal
                        // text. periodVal then parses it back on the next recomposition.
                        periodOptions.forEach { sec ->
                            DropdownMenuItem(
                                text = { Text(devicePeriodStr(sec, appLang)) },
                                onClick = {
                                    periodCustom.value = false
                                    period.value = sec.toString()
                                    periodExpanded = false
                                }
                            )
                        }
                        // periodCustom is set to true before the assignment, so the condition is
                        // always true. period is seeded with periodVal, and the editable field
                        // starts from the value shown just before switching.
                        DropdownMenuItem(
                            text = { Text("···") },
                            onClick = {
                                periodCustom.value = true
                                period.value = if (periodCustom.value) periodVal.toString() else period.value
                                periodExpanded = false
                            }
                        )
                    }
                }
            }
        }

        var recExpanded by remember { mutableStateOf(false) }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                t(TrKey.CONFIG_RECORD_TYPE),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(bottom = 4.dp)
            )
            if (readOnlyFromEcl) {
                DsCompactOutlinedField(
                    value = localizedTitle(recType.value),
                    onValueChange = {},
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    readOnly = true,
                    textStyle = MaterialTheme.typography.bodySmall
                )
            } else {
                ExposedDropdownMenuBox(
                    expanded = recExpanded,
                    onExpandedChange = { recExpanded = it }
                ) {
                    DsCompactOutlinedField(
                        value = localizedTitle(recType.value),
                        onValueChange = {},
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth().menuAnchor().graphicsLayer {
                            clip = true
                            shape = RoundedCornerShape(12.dp)
                        },
                        singleLine = true,
                        readOnly = true,
                        disabled = false,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = recExpanded) },
                        textStyle = MaterialTheme.typography.bodySmall
                    )
                    ExposedDropdownMenu(expanded = recExpanded, onDismissRequest = { recExpanded = false }) {
                        // Lists every RecType entry in declaration order, so adding an enum entry
                        // adds a menu item.
                        DeviceConfig.RecType.entries.forEach { rt ->
                            DropdownMenuItem(
                                text = { Text(localizedTitle(rt)) },
                                onClick = { recType.value = rt; recExpanded = false }
                            )
                        }
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(12.dp))

    // ── Start type dropdown ────────────────────────────────────
    var stExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            t(TrKey.CONFIG_START_TYPE),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp)
        )
        // Same read-only pattern as the other dropdowns: no menu, and the text cannot be edited.
        if (readOnlyFromEcl) {
            DsCompactOutlinedField(
                value = localizedTitle(startType.value),
                onValueChange = {},
                isDark = isDark,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                readOnly = true,
                textStyle = MaterialTheme.typography.bodySmall
            )
        } else {
            ExposedDropdownMenuBox(
                expanded = stExpanded,
                onExpandedChange = { stExpanded = it }
            ) {
                DsCompactOutlinedField(
                    value = localizedTitle(startType.value),
                    onValueChange = {},
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth().menuAnchor().graphicsLayer {
                        clip = true
                        shape = RoundedCornerShape(12.dp)
                    },
                    singleLine = true,
                    readOnly = true,
                    disabled = false,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = stExpanded) },
                    textStyle = MaterialTheme.typography.bodySmall
                )
                ExposedDropdownMenu(expanded = stExpanded, onDismissRequest = { stExpanded = false }) {
                    // Every StartType entry is offered, including the current one. Re-selecting
                    // the current type still re-runs the date/time re-init below.
                    DeviceConfig.StartType.entries.forEach { st ->
                        DropdownMenuItem(
                            text = { Text(localizedTitle(st)) },
                            onClick = {
                                startType.value = st
                                stExpanded = false
                                // Re-init start/stop date/time fields for the selected start mode.
                                deviceConfigAnchorFromCfg(
                                    st,
                                    alarmDate,
                                    alarmTime,
                                    stopDate,
                                    stopTime
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(8.dp))

    // ── Blinking ───────────────────────────────────────────────────
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Blinking stays visible in every start mode. Only its enabled state follows
        // readOnlyFromEcl.
        DeviceDsCheckRow(
            checked = blinking.value,
            label = t(TrKey.CONFIG_BLINKING_10S),
            onCheckedChange = { blinking.value = it },
            isDark = isDark,
            infoPopup = t(TrKey.CONFIG_BLINKING_TOOLTIP),
            enabled = !readOnlyFromEcl
        )
        // The daily cycle box exists only in TIME start mode. Switching away hides it without
        // resetting scheduled.
        if (startType.value == DeviceConfig.StartType.TIME) {
            DeviceDsCheckRow(
                checked = scheduled.value,
                label = t(TrKey.CONFIG_DAILY_CYCLE),
                onCheckedChange = { scheduled.value = it },
                isDark = isDark,
                infoPopup = t(TrKey.CONFIG_DAILY_CYCLE_TOOLTIP),
                enabled = !readOnlyFromEcl
            )
        }
    }

    // The start delay field appears only when the device supports it and the start type is BUTTON.
    // Otherwise startDelayMin keeps its value but is not shown.
    if (hasStartDelay && startType.value == DeviceConfig.StartType.BUTTON) {
        Spacer(Modifier.height(10.dp))
        // The start delay is kept within 0..0xFFFF (0..65535). Any edit clears saveStatus so an
        // earlier save result is not shown for changed input.
        LabeledField(
            label = t(TrKey.CONFIG_START_DELAY_MIN),
            value = startDelayMin.value,
            onValueChange = {
                startDelayMin.value = deviceFilterInt(it, 0, 0xFFFF, startDelayMin.value)
                saveStatus.value = null
            },
            isDark = isDark,
            placeholder = "0",
            readOnly = readOnlyFromEcl
        )
    }

    // ── Schedule (start-time mode only) ────────────────────────────
    if (startType.value == DeviceConfig.StartType.TIME) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Date and time text go through their filters on every keystroke. Clicking a field
            // only raises a show flag, and the caller is expected to render the picker.
            DeviceDateTimeInputRow(
                title = t(TrKey.CONFIG_START_LABEL),
                dateValue = alarmDate.value,
                timeValue = alarmTime.value,
                onDateChange = { alarmDate.value = deviceFilterDateDdMmYy(it) },
                onTimeChange = { alarmTime.value = deviceFilterTimeHhMm(it) },
                onDateClick = { showAlarmDatePicker.value = true },
                onTimeClick = { showAlarmTimePicker.value = true },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                fieldsEnabled = !readOnlyFromEcl
            )
            DeviceDateTimeInputRow(
                title = t(TrKey.CONFIG_STOP_LABEL),
                dateValue = stopDate.value,
                timeValue = stopTime.value,
                onDateChange = { stopDate.value = deviceFilterDateDdMmYy(it) },
                onTimeChange = { stopTime.value = deviceFilterTimeHhMm(it) },
                onDateClick = { showStopDatePicker.value = true },
                onTimeClick = { showStopTimePicker.value = true },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                fieldsEnabled = !readOnlyFromEcl
            )
        }
    }

}
