package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.reports.LocalDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.theme.AppCard
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.comparisons.maxOf
import kotlin.math.abs
import kotlin.text.startsWith
import kotlinx.coroutines.launch

// Порог расхождения часов регистратора и ПК (в секундах), с которого выводится предупреждение.
private const val RECORDER_PC_CLOCK_SKEW_WARN_SEC = 120L

@Composable
fun DeviceConfigCard(device: Device, isDark: Boolean) {
    val cfg = device.config
    val hasStartDelay = device.hasStartDelayFeature()
    val manager = LocalAppDependencies.current.manager
    val appLang = LocalAppLanguage.current

    val offlineDev by manager.ecl.offlineDevice.collectAsState()
    // Устройство известно только из списка, активного подключения нет — поля только для чтения.
    val readOnlyFromEcl = manager.device == null && offlineDev != null
    val deviceTime by manager.deviceTime.collectAsState()
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    val massWriteUi by MassConfigWriteController.uiState.collectAsState()
    val massWriteActive = massWriteUi.isActive()
    // Кнопка массовой записи — только в PRO-режиме.
    val showMassWriteBtn =
        UiModePrefs.isDesktopUiModeSupported() && UiModePrefs.mode() == UiMode.PRO
    val periodOptions = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600)
    val serialNumberKey = manager.device?.serialNumber
    // Re-reads the device clock when the connected serial number changes. With no connection the
    // key is null, and the effect still runs once.
    LaunchedEffect(serialNumberKey) {
        manager.instrument.getDeviceTime()
    }

    // Fields keyed on cfg are reset whenever a different config value reaches the card. The picker
    // visibility flags below are not keyed, so an open picker stays open.
    var name by remember(cfg) { mutableStateOf(DeviceConfig.clampToDeviceNameLimit(cfg.name)) }
    // Only the low 16 bits of the period are shown, so the field always holds a value from 0 to
    // 65535, read as unsigned.
    var period by remember(cfg) { mutableStateOf((cfg.period and 0xFFFF).toString()) }
    var recType by remember(cfg) { mutableStateOf(cfg.recordType) }
    var startType by remember(cfg) { mutableStateOf(cfg.startType) }
    var isBlinking by remember(cfg) { mutableStateOf(cfg.isBlinking) }
    var isScheduled by remember(cfg) { mutableStateOf(cfg.isScheduled) }
    var alarmDate by remember(cfg) { mutableStateOf(fmtInputDate(cfg.timeAlarm)) }
    var alarmTime by remember(cfg) { mutableStateOf(fmtInputTime(cfg.timeAlarm)) }
    var stopDate by remember(cfg) { mutableStateOf(fmtInputDate(cfg.timeRecStop)) }
    var stopTime by remember(cfg) { mutableStateOf(fmtInputTime(cfg.timeRecStop)) }
    var showAlarmDatePicker by remember { mutableStateOf(false) }
    var showStopDatePicker by remember { mutableStateOf(false) }
    var showAlarmTimePicker by remember { mutableStateOf(false) }
    var showStopTimePicker by remember { mutableStateOf(false) }

    // A stored period that isn't one of the presets (for example 45) starts the card in
    // custom-period mode. The check uses the same 16-bit masked value as the text field.
    var periodCustom by remember(cfg) { mutableStateOf((cfg.period and 0xFFFF) !in periodOptions) }
    var startDelayMin by remember(cfg) { mutableStateOf(cfg.startDelayMinutes.toString()) }

    // Overwrites every editable field, so any unsent edits are lost. It must apply the same
    // masking and preset check as the initial values, or a resync would show a different period
    // than a first composition.
    fun syncFieldsFromDeviceConfig(config: DeviceConfig) {
        val rawPeriod = config.period and 0xFFFF
        name = DeviceConfig.clampToDeviceNameLimit(config.name)
        period = rawPeriod.toString()
        periodCustom = rawPeriod !in periodOptions
        recType = config.recordType
        startType = config.startType
        isBlinking = config.isBlinking
        isScheduled = config.isScheduled
        alarmDate = fmtInputDate(config.timeAlarm)
        alarmTime = fmtInputTime(config.timeAlarm)
        stopDate = fmtInputDate(config.timeRecStop)
        stopTime = fmtInputTime(config.timeRecStop)
        startDelayMin = config.startDelayMinutes.toString()
    }

    // Начало и окончание записи по расписанию не могут лежать в прошлом.
    fun applyScheduleDatesIfNeeded() {
        // If the start can't be parsed or is already past, it is moved to now. The stop is moved
        // only if it parses and falls before both now and the start. An unparsable stop is left as
        // it is.
        val now = Instant.now()
        val start = parseDateTimeForDeviceFields(alarmDate, alarmTime)
        if (start == null || start < now) {
            alarmDate = fmtInputDate(now)
            alarmTime = fmtInputTime(now)
        }
        // Uses the start as parsed, before any reset above. When that start was null or past, the
        // result is now anyway. Example: start 10:00, stop 09:30, now 08:00 gives a stop of 10:00.
        val minStop = maxOf(now, start ?: now)
        val stop = parseDateTimeForDeviceFields(stopDate, stopTime)
        if (stop != null && stop < minStop) {
            stopDate = fmtInputDate(minStop)
            stopTime = fmtInputTime(minStop)
        }
    }

    // Поля заново берутся из конфигурации при смене устройства или его представления.
    LaunchedEffect(
        presentationRev,
        device.serialNumber,
        offlineDev?.serialNumber,
    ) {
        // A live connection wins over the offline entry, and the offline entry wins over the
        // config passed in.
        val src =
            manager.device?.config
                ?: offlineDev?.config
                ?: cfg
        syncFieldsFromDeviceConfig(src)
    }

    // Also runs on first composition, so a stored timed start is pushed out of the past as soon as
    // the card opens. In read-only mode it is skipped so offline values are shown unchanged.
    LaunchedEffect(startType) {
        if (readOnlyFromEcl) return@LaunchedEffect
        if (startType == DeviceConfig.StartType.TIME) {
            applyScheduleDatesIfNeeded()
        }
    }

    val isLocked = cfg.name.startsWith("#")
    var saveStatus by remember { mutableStateOf("") }
    var templateExpanded by remember { mutableStateOf(false) }
    var isSavingConfig by remember { mutableStateOf(false) }
    val saveScope = rememberCoroutineScope()
    var showSaveDialog by remember { mutableStateOf(false) }
    var templateNameInput by remember { mutableStateOf("") }
    var showIntervalChangeConfirm by remember { mutableStateOf(false) }
    var showClockSkewDialog by remember { mutableStateOf(false) }
    if (showSaveDialog) {
        Dialog(onDismissRequest = { showSaveDialog = false }) {
            val st = LocalStrings.current
            AppDialogSurface(isDark = isDark, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                AppDialogTitle(st.deviceTemplateIntro, isDark)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = templateNameInput,
                    onValueChange = { templateNameInput = it },
                    label = { Text(st.nameLabel) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // A blank template name keeps the dialog open.
                AppDialogDismissButton(isDark, onClick = {
                    val key = templateNameInput
                    if (key.isBlank()) return@AppDialogDismissButton
                    showSaveDialog = false
                }) { Text(st.actionOk) }
            }
        }
    }

    if (showIntervalChangeConfirm) {
        Dialog(onDismissRequest = { showIntervalChangeConfirm = false }) {
            val st = LocalStrings.current
            AppDialogSurface(isDark = isDark, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                AppDialogTitle(st.deviceConfigApplyIntervalWarningTitle, isDark)
                Spacer(Modifier.height(8.dp))
                AppDialogBodyText(st.deviceConfigApplyIntervalWarningBody, isDark)
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dialog closes before the online check, so the only feedback when offline
                    // is saveStatus.
                    AppDialogDismissButton(
                        isDark = isDark,
                        onClick = {
                            showIntervalChangeConfirm = false
                            val device = manager.device
                            if (device == null || readOnlyFromEcl) {
                                saveStatus = st.configSendNeedOnline
                                return@AppDialogDismissButton
                            }
                            val pendingCfg = DeviceConfig(
                                name = name,
                                metricKey = cfg.metricKey,
                                mainName1 = cfg.mainName1,
                                mainName2 = cfg.mainName2,
                                period = period.toIntOrNull() ?: periodOptions.last(),
                                recordType = recType,
                                startType = startType,
                                stopTypes = cfg.stopTypes,
                                autoInterval = cfg.autoInterval,
                                timeAlarm = parseDateTimeForDeviceFields(alarmDate, alarmTime),
                                timeGlasses = cfg.timeGlasses,
                                isBlinking = isBlinking,
                                timeRecStop = parseDateTimeForDeviceFields(stopDate, stopTime),
                                resetTime = cfg.resetTime,
                                startDelayMinutes = if (hasStartDelay) (startDelayMin.toIntOrNull() ?: 0).coerceIn(0, 65535) else null,
                                scheduleKind = cfg.scheduleKind,
                                periodSet = cfg.periodSet,
                                extTempAlarmFlags = cfg.extTempAlarmFlags,
                            )
                            saveScope.launch {
                                // Set inside the coroutine. The finally block clears it even if
                                // sending throws or the scope is cancelled.
                                isSavingConfig = true
                                try {
                                    val sent = manager.sendDeviceConfig(device, pendingCfg)
                                    if (sent) {
                                        saveStatus = st.deviceConfigSentToDevice
                                        // The schedule record is encoded only after the device has
                                        // accepted the config. A failure after this point
                                        // overwrites the success status, but the config is already
                                        // on the device.
                                        val enc = encodeLocationScheduleAppRecord(
                                            st,
                                            period = pendingCfg.period,
                                            startDelayMinutes = pendingCfg.startDelayMinutes,
                                            startType = pendingCfg.startType.raw,
                                            isScheduled = isScheduled,
                                            alarmDate = alarmDate,
                                            alarmTime = alarmTime,
                                            stopDate = stopDate,
                                            stopTime = stopTime,
                                        )
                                        val pending = enc.payload
                                        if (pending != null) {
                                            val saved = manager.savePendingSchedule(
                                                device = device,
                                                startType = pendingCfg.startType.raw,
                                                timeAlarmEpochSec = if (isScheduled) {
                                                    // 0 is stored when recording isn't scheduled or the
                                                    // start can't be parsed.
                                                    parseDateTimeForDeviceFields(alarmDate, alarmTime)?.epochSecond ?: 0L
                                                } else {
                                                    0L
                                                },
                                            )
                                            // Only the status text reports this. The sent config
                                            // is not rolled back.
                                            if (!saved) {
                                                saveStatus = st.pendingScheduleSaveFailed
                                            }
                                        } else if (enc.errorMessage != null) {
                                            saveStatus = enc.errorMessage
                                        }
                                    } else {
                                        saveStatus = st.deviceConfigSendFailed
                                    }
                                } finally {
                                    isSavingConfig = false
                                }
                            }
                        },
                        enabled = true,
                    ) { Text(st.deviceConfigApplyIntervalWarningContinue) }
                    Spacer(Modifier.weight(1f))
                    AppDialogOutlinedButton(
                        isDark = isDark,
                        onClick = { showIntervalChangeConfirm = false },
                        destructive = false,
                    ) { Text(st.actionCancel) }
                }
            }
        }
    }
    if (showClockSkewDialog) {
        // Absolute gap in whole seconds between the last read device time and now, in either
        // direction. Example: device 10:00:00, PC 10:02:30 gives 150. It is 0 when the device time
        // is unknown, and it is recomputed on every recomposition while the dialog is shown.
        val clockSkewSec = deviceTime?.let { abs(Duration.between(it, Instant.now()).seconds) } ?: 0L
        Dialog(onDismissRequest = { showClockSkewDialog = false }) {
            val st = LocalStrings.current
            AppDialogSurface(isDark = isDark, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                AppDialogTitle(st.deviceConfigClockSkewTitle, isDark)
                Spacer(Modifier.height(8.dp))
                AppDialogBodyText(st.deviceConfigClockSkewWarningText(clockSkewSec), isDark)
                if (massWriteActive) {
                    Spacer(Modifier.height(10.dp))
                    AppFeedbackBinary(
                        isDark = isDark,
                        message = if (appLang == AppLanguage.RU) {
                            "Дождитесь завершения массовой записи или остановите её."
                        } else {
                            "Wait for mass write to finish or stop it."
                        },
                        status = FeedbackStatus.INFO,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppDialogDismissButton(isDark = isDark, onClick = { showClockSkewDialog = false }) {
                        Text(st.actionOk)
                    }
                    Spacer(Modifier.weight(1f))
                    // Builds and sends the same config as the interval confirmation, with the same
                    // follow-up for the schedule record.
                    AppDialogOutlinedButton(
                        isDark = isDark,
                        onClick = {
                            showClockSkewDialog = false
                            val device = manager.device
                            if (device == null || readOnlyFromEcl) {
                                saveStatus = st.configSendNeedOnline
                                return@AppDialogOutlinedButton
                            }
                            val pendingCfg = DeviceConfig(
                                name = name,
                                metricKey = cfg.metricKey,
                                mainName1 = cfg.mainName1,
                                mainName2 = cfg.mainName2,
                                period = period.toIntOrNull() ?: periodOptions.last(),
                                recordType = recType,
                                startType = startType,
                                stopTypes = cfg.stopTypes,
                                autoInterval = cfg.autoInterval,
                                timeAlarm = parseDateTimeForDeviceFields(alarmDate, alarmTime),
                                timeGlasses = cfg.timeGlasses,
                                isBlinking = isBlinking,
                                timeRecStop = parseDateTimeForDeviceFields(stopDate, stopTime),
                                resetTime = cfg.resetTime,
                                startDelayMinutes = if (hasStartDelay) (startDelayMin.toIntOrNull() ?: 0).coerceIn(0, 65535) else null,
                                scheduleKind = cfg.scheduleKind,
                                periodSet = cfg.periodSet,
                                extTempAlarmFlags = cfg.extTempAlarmFlags,
                            )
                            saveScope.launch {
                                isSavingConfig = true
                                try {
                                    val sent = manager.sendDeviceConfig(device, pendingCfg)
                                    if (sent) {
                                        saveStatus = st.deviceConfigSentToDevice
                                        val enc = encodeLocationScheduleAppRecord(
                                            st,
                                            period = pendingCfg.period,
                                            startDelayMinutes = pendingCfg.startDelayMinutes,
                                            startType = pendingCfg.startType.raw,
                                            isScheduled = isScheduled,
                                            alarmDate = alarmDate,
                                            alarmTime = alarmTime,
                                            stopDate = stopDate,
                                            stopTime = stopTime,
                                        )
                                        val pending = enc.payload
                                        if (pending != null) {
                                            val saved = manager.savePendingSchedule(
                                                device = device,
                                                startType = pendingCfg.startType.raw,
                                                timeAlarmEpochSec = if (isScheduled) {
                                                    parseDateTimeForDeviceFields(alarmDate, alarmTime)?.epochSecond ?: 0L
                                                } else {
                                                    0L
                                                },
                                            )
                                            if (!saved) {
                                                saveStatus = st.pendingScheduleSaveFailed
                                            }
                                        } else if (enc.errorMessage != null) {
                                            saveStatus = enc.errorMessage
                                        }
                                    } else {
                                        saveStatus = st.deviceConfigSendFailed
                                    }
                                } finally {
                                    isSavingConfig = false
                                }
                            }
                        },
                        enabled = !isSavingConfig && !readOnlyFromEcl,
                    ) { Text(st.deviceConfigSyncClockAndApplyAll) }
                }
            }
        }
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
    }

    val zoneCfg = ZoneId.systemDefault()
    val todayLocal = LocalDate.now(zoneCfg)
    val alarmLdForStop = parseDeviceDateToLocalDate(alarmDate, zoneCfg)
    // The stop date can't be earlier than today or the start date. A start date that can't be
    // parsed counts as today.
    val minStopSelectableDate = maxOf(todayLocal, alarmLdForStop ?: todayLocal)

    if (showAlarmDatePicker) {
        val initial = parseDeviceDateToLocalDate(alarmDate, zoneCfg) ?: todayLocal
        LocalDatePickerDialog(
            initialDate = initial,
            minDate = todayLocal,
            maxDate = null,
            isDark = isDark,
            onDismiss = { showAlarmDatePicker = false },
            onConfirm = { picked ->
                alarmDate = fmtInputDate(picked.atStartOfDay(zoneCfg).toInstant())
                showAlarmDatePicker = false
            },
        )
    }

    if (showStopDatePicker) {
        val initial = parseDeviceDateToLocalDate(stopDate, zoneCfg) ?: minStopSelectableDate
        LocalDatePickerDialog(
            initialDate = initial,
            minDate = minStopSelectableDate,
            maxDate = null,
            isDark = isDark,
            onDismiss = { showStopDatePicker = false },
            onConfirm = { picked ->
                stopDate = fmtInputDate(picked.atStartOfDay(zoneCfg).toInstant())
                showStopDatePicker = false
            },
        )
    }

    if (showAlarmTimePicker) {
        val today = LocalDate.now(zoneCfg)
        val dateForTime = parseDeviceDateToLocalDate(alarmDate, zoneCfg) ?: today
        // A past or unparsable alarm date is treated as today, so the wheel never offers times on
        // a day already gone.
        val dEff = maxOf(dateForTime, today)
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        // Ends 1 ms before the next local midnight, so the upper bound stays on the same date.
        // Using the next day's start of day also copes with 23- and 25-hour days.
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        // On today the lower bound is the current moment, and on a later day it is midnight.
        // Example: at 14:30:15 today the range is 14:30:15–23:59:59.
        val allowedMin = maxOf(Instant.now(), dayStart)
        val allowedMax = dayEnd
        // Swapping keeps minTime ≤ maxTime even if the lower bound ever passes the day's end.
        val lo = if (allowedMin <= allowedMax) allowedMin else allowedMax
        val hi = if (allowedMin <= allowedMax) allowedMax else allowedMin
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        // A stored time outside the range is clamped into it. A time that can't be parsed starts
        // at the earliest allowed value.
        val initT = parseInputTimeHms(alarmTime)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initialTime = initT,
            minTime = minT,
            maxTime = maxT,
            isDark = isDark,
            onDismiss = { showAlarmTimePicker = false },
            onConfirm = { picked ->
                alarmTime = picked.fmtInputTime()
                showAlarmTimePicker = false
            },
        )
    }

    if (showStopTimePicker) {
        val tStart = parseDateTimeForDeviceFields(alarmDate, alarmTime)
        // The stop must be after both now and the start. If the start can't be parsed, only now
        // applies.
        val minStopInstant = maxOf(Instant.now(), tStart ?: Instant.now())
        val parsedStop = parseDeviceDateToLocalDate(stopDate, zoneCfg) ?: minStopSelectableDate
        // A stop date earlier than the minimum selectable date is raised to it, so the wheel range
        // is taken from a valid day.
        val dEff = maxOf(parsedStop, minStopSelectableDate)
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        // On the start's own day the earliest time is the start time. On any later day it is
        // midnight.
        val allowedMin = maxOf(minStopInstant, dayStart)
        val allowedMax = dayEnd
        val lo = if (allowedMin <= allowedMax) allowedMin else allowedMax
        val hi = if (allowedMin <= allowedMax) allowedMax else allowedMin
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        val initT = parseInputTimeHms(stopTime)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initialTime = initT,
            minTime = minT,
            maxTime = maxT,
            isDark = isDark,
            onDismiss = { showStopTimePicker = false },
            onConfirm = { picked ->
                stopTime = picked.fmtInputTime()
                showStopTimePicker = false
            },
        )
    }
}
