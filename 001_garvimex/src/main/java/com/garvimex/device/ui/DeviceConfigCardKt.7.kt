package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.t
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LoggerTemplate
import com.garvimex.theme.AppDivider
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

// Content of the device configuration card: title row with template actions, locked-device notice,
// form fields and the save, reset, previous-config, save-to-file and mass-write buttons.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.deviceConfigCardBody(
    isDark: Boolean,
    isLocked: Boolean,
    readOnlyFromEcl: Boolean,
    name: MutableState<String>,
    templateNameInput: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
    templateExpanded: MutableState<Boolean>,
    period: MutableState<Int>,
    periodCustom: MutableState<String>,
    recType: MutableState<Int>,
    startType: MutableState<Int>,
    blinking: MutableState<Boolean>,
    appLang: AppLanguage,
    periodOptions: List<PeriodOption>,
    saveStatus: MutableState<String?>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    cfg: DeviceConfig,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    scheduled: MutableState<Boolean>,
    showAlarmDatePicker: MutableState<Boolean>,
    showAlarmTimePicker: MutableState<Boolean>,
    showStopDatePicker: MutableState<Boolean>,
    showStopTimePicker: MutableState<Boolean>,
    showMassWriteBtn: Boolean,
    massWriteActive: Boolean,
    manager: DeviceGateway,
    deviceTime: State<Long?>,
    offlineDev: State<Device?>,
    isSavingConfig: MutableState<Boolean>,
    showClockSkewDialog: MutableState<Boolean>,
    showIntervalChangeConfirm: MutableState<AppLogEntry?>,
) {
    // ── Заголовок и шаблоны ──────────
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = t(TrKey.CONFIG_SECTION_TITLE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // In read-only mode the template actions are hidden, so a template cannot overwrite the
        // displayed values.
        if (!readOnlyFromEcl) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CompactSecondaryButton(
                    t(TrKey.CONFIG_SAVE_TEMPLATE),
                    onClick = { openSaveTemplateDialog(name, templateNameInput, showSaveDialog) },
                    isDark = isDark
                )
                // The template list is read from LoggerTemplate only on first composition. It
                // reaches the menu only through this state, which onTemplateExpandedChange and
                // templateMenuItems also receive.
                val savedTemplates = remember { mutableStateOf(LoggerTemplate.listTemplates()) }
                androidx.compose.material3.ExposedDropdownMenuBox(
                    expanded = templateExpanded.value,
                    onExpandedChange = { onTemplateExpandedChange(savedTemplates, templateExpanded, it) },
                ) {
                    // Choosing a template writes straight into the form states (name, period,
                    // recType, startType, blinking) and reports through saveStatus.
                    templateMenuItems(
                        isDark = isDark,
                        templateExpanded = templateExpanded,
                        savedTemplates = savedTemplates,
                        name = name,
                        period = period,
                        periodCustom = periodCustom,
                        recType = recType,
                        startType = startType,
                        blinking = blinking,
                        appLang = appLang,
                        periodOptions = periodOptions,
                        saveStatus = saveStatus
                    )
                }
            }
        }
    }
    AppDivider(isDark = isDark, modifier = Modifier.padding(vertical = 12.dp))
    
    // Warning Banner if locked
    if (isLocked) {
        // Shown only for a locked device, as a warning above the form. The form itself is still
        // rendered.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isDark) DS.red900bg else DS.red100, Radius.chipShape)
                .border(1.dp, DS.red600.copy(alpha = 0.3f), Radius.chipShape)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("⛔", fontSize = 16.sp)
            Text(
                t(TrKey.CONFIG_NAME_HASH_BLOCKED),
                color = DS.dangerFg(isDark),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The spacing belongs to the banner, so the form keeps its usual position when there is no
        // banner.
        Spacer(Modifier.height(10.dp))
    }
    
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        FormFields(
            name = name,
            isDark = isDark,
            readOnlyFromEcl = readOnlyFromEcl,
            hasStartDelay = hasStartDelay,
            startDelayMin = startDelayMin,
            cfg = cfg,
            period = period,
            appLang = appLang,
            periodCustom = periodCustom,
            periodOptions = periodOptions,
            recType = recType,
            startType = startType,
            alarmDate = alarmDate,
            alarmTime = alarmTime,
            stopDate = stopDate,
            stopTime = stopTime,
            blinking = blinking,
            scheduled = scheduled,
            saveStatus = saveStatus,
            showAlarmDatePicker = showAlarmDatePicker,
            showAlarmTimePicker = showAlarmTimePicker,
            showStopDatePicker = showStopDatePicker,
            showStopTimePicker = showStopTimePicker
        )
    }
    
    // Read-only mode hides every action button. FormFields still gets readOnlyFromEcl and shows
    // the values.
    if (!readOnlyFromEcl) {
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inner row keeps the device buttons together on the left, so SpaceBetween pushes
            // the mass-write button to the right edge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
            // Saving needs a connected device (manager.device), so a device known only offline
            // cannot be written. The button is also disabled while a save is running, during a
            // mass write, and when the name does not fit the device's name buffer.
            PrimaryButton(
                text = t(TrKey.COMMON_SAVE),
                onClick = {
                    proceedWithSave(massWriteActive, appLang, cfg, saveStatus, startType, deviceTime,
                        showClockSkewDialog, manager, hasStartDelay, name, alarmDate, alarmTime,
                        stopDate, stopTime, startDelayMin, period, showIntervalChangeConfirm,
                        isSavingConfig, recType, blinking, scheduled, periodOptions, readOnlyFromEcl,
                        periodCustom)
                },
                enabled = !isSavingConfig.value &&
                    !massWriteActive &&
                    manager.device != null &&
                    DeviceConfig.deviceNameFitsInDeviceBuffer(name.value)
            )
            
            // Reset restores the form from cfg and clears or updates saveStatus. It only changes
            // form state, so it is blocked just while a mass write is active.
            SecondaryButton(
                text = t(TrKey.COMMON_RESET),
                onClick = {
                    resetDeviceConfig(cfg, periodOptions, name, period, recType, startType,
                        blinking, scheduled, periodCustom, alarmDate, alarmTime,
                        stopDate, stopTime, startDelayMin, saveStatus)
                },
                isDark = isDark,
                enabled = !massWriteActive
            )

            // Shown only when LastConfigStore holds data. Unlike Reset, this button stays enabled
            // during a mass write.
            if (com.garvimex.device.LastConfigStore.hasData) {
                SecondaryButton(
                    text = t(TrKey.CONFIG_USE_PREVIOUS_DEVICE),
                    onClick = {
                        usePreviousConfig(appLang, periodOptions, name, period, periodCustom, recType, startType, blinking, saveStatus)
                    },
                    isDark = isDark
                )
            }

            // Uses the connected device first and falls back to the offline one. With neither, the
            // click does nothing.
            SecondaryButton(
                text = t(TrKey.CONFIG_SAVE_TO_FILE),
                onClick = {
                    val devForSave = manager.device ?: offlineDev.value
                    if (devForSave != null) {
                        // The serial number names the suggested file, so serial 12345 suggests
                        // "config-12345.ecl".
                        val sn = devForSave.serialNumber.toString()
                        val file = com.garvimex.pickSaveEclFile("config-$sn.ecl")
                        // With a null file nothing is written and saveStatus is left unchanged.
                        if (file != null) {
                            // The outcome comes back through the callback and is shown in
                            // saveStatus by onSaveEclResult.
                            manager.ecl.saveEclConfigWhenReady(file, { ok, msg ->
                                onSaveEclResult(saveStatus, ok, msg)
                            })
                        }
                    }
                },
                isDark = isDark
            )
            }

            // ── Кнопка массовой конфигурации ───────────────────
            if (showMassWriteBtn) {
                // The mass write starts from the current form snapshot, with the name passed
                // separately. It stays disabled while a mass write is already running.
                SecondaryButton(
                    text = t(TrKey.MASS_CONFIG_BTN),
                    onClick = {
                        // Start with the form snapshot.
                        val base = buildFormSnapshot(cfg, hasStartDelay, period, recType, startType,
                            blinking, scheduled, alarmDate, alarmTime, stopDate, stopTime, startDelayMin)
                        com.garvimex.device.masswrite.MassConfigWriteController.openSetup(base, name.value)
                    },
                    isDark = isDark,
                    enabled = !massWriteActive
                )
            }
        }
    }
}
