/*
 * Renders the editable configuration card for one logger and writes the edited configuration back
 * to it. DeviceConfigCard keeps every form field as a MutableState seeded from the device config,
 * reseeds them through syncFieldsFromDeviceConfig, and passes the same state objects down to the
 * body, the field rows, the template menu and the dialogs, which read and write them directly. A
 * save runs through proceedWithSave in a fixed order: the mass-write block, the clock-skew dialog
 * for timed starts, validation, a confirmation when the low 16 bits of the period change (that
 * path clears device sessions first), and then commitConfigToDevice. Templates and the
 * last-written config only refill the form, and the file export goes through manager.ecl.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfig.Companion.clampToDeviceNameLimit
import com.garvimex.device.DeviceConfig.Companion.deviceNameFitsInDeviceBuffer
import com.garvimex.device.DeviceConfig.Companion.isValidStartDelayMinutes
import com.garvimex.device.DeviceConfig.RecordType
import com.garvimex.device.DeviceConfig.StartType
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.localizedTitle
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.device.masswrite.MassConfigWriteUiState
import com.garvimex.reports.LocalDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_close
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.comparisons.maxOf
import kotlin.math.abs
import kotlin.text.startsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

// Порог расхождения часов регистратора и ПК (в секундах), с которого выводится предупреждение.
private const val RECORDER_PC_CLOCK_SKEW_WARN_SEC = 120L

/**
 * Entry composable of the card. The form states are remembered with cfg as key, so a cfg that is
 * not equal to the previous one recreates them, while the LaunchedEffect further down reseeds the
 * existing states in place. The dialog and picker flags are held here rather than in the body, so
 * the same flags are shared by the body that sets them and the dialogs drawn at this level.
 */
@Composable
fun DeviceConfigCard(device: Device, isDark: Boolean) {
    val cfg = device.config
    // hasStartDelay gates the start-delay feature in three places: the field in
    // DeviceConfigCardFields, the check in validateConfigBeforeWrite and the write in
    // commitConfigToDevice. Each of them also requires the BUTTON start type.
    val hasStartDelay = device.hasStartDelayFeature()
    val manager = LocalAppDependencies.current.manager
    val appLang = LocalAppLanguage.current

    // Each collectAsState here subscribes this composable to a flow, so it recomposes whenever
    // that flow emits. The values are read through the small read* helpers near the end of the
    // file.
    val offlineDev = manager.ecl.offlineDevice.collectAsState()
    // Устройство известно только из списка, активного подключения нет — поля только для чтения.
    val readOnlyFromEcl = manager.device == null && readOfflineDev(offlineDev) != null
    // deviceTime is the logger clock as last read by getDeviceTime. It stays null until a read
    // succeeds. While it is null, the clock-skew check is skipped, but validation still refuses a
    // timed start.
    val deviceTime = manager.deviceTime.collectAsState()
    // The presentation revision is used only as an effect key. A new revision reseeds every field
    // from whichever config is current.
    val presentationRev = manager.devicePresentationRevision.collectAsState()
    // While a mass write runs, Save, Reset and the mass-write button are disabled, and
    // proceedWithSave refuses with a busy message.
    val massWriteUi = MassConfigWriteController.uiState.collectAsState()
    val massWriteActive = readMassWriteUi(massWriteUi).isActive()
    // Кнопка массовой записи — только в PRO-режиме.
    val showMassWriteBtn =
        UiModePrefs.isDesktopUiModeSupported() && UiModePrefs.mode() == UiMode.PRO
    // Preset recording periods in seconds, from 1 s up to 3600 s. A period whose low 16 bits are
    // not in this list puts the field into custom mode, where the value is typed instead of picked
    // from the menu.
    val periodOptions = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600)
    val serialNumberKey = manager.device?.serialNumber
    // Runs on first composition and again whenever the connected device's serial number changes,
    // including a change to null. Each run asks the instrument for a fresh clock reading, which
    // then arrives through deviceTime.
    LaunchedEffect(serialNumberKey) {
        manager.instrument.getDeviceTime()
    }

    // The name is clamped to the device limit when it is seeded, so a longer stored name shows up
    // already shortened, and a save writes that shortened form.
    val name = remember(cfg) { mutableStateOf(DeviceConfig.clampToDeviceNameLimit(cfg.name)) }
    // Only the low 16 bits are shown. For example, a period of 0x1003C shows as "60". The 0x10000
    // bit never enters the form, and commitConfigToDevice takes it back from the live config.
    val period = remember(cfg) { mutableStateOf((cfg.period and 0xFFFF).toString()) }
    val recType = remember(cfg) { mutableStateOf(cfg.recordType) }
    val startType = remember(cfg) { mutableStateOf(cfg.startType) }
    val blinking = remember(cfg) { mutableStateOf(cfg.isBlinking) }
    val scheduled = remember(cfg) { mutableStateOf(cfg.isScheduled) }
    val alarmDate = remember(cfg) { mutableStateOf(fmtInputDate(cfg.timeAlarm)) }
    val alarmTime = remember(cfg) { mutableStateOf(fmtInputTime(cfg.timeAlarm)) }
    val stopDate = remember(cfg) { mutableStateOf(fmtInputDate(cfg.timeRecStop)) }
    val stopTime = remember(cfg) { mutableStateOf(fmtInputTime(cfg.timeRecStop)) }
    // The picker flags are not keyed on cfg, so a picker that is open stays open when the config
    // object is replaced.
    val showAlarmDatePicker = remember { mutableStateOf(false) }
    val showStopDatePicker = remember { mutableStateOf(false) }
    val showAlarmTimePicker = remember { mutableStateOf(false) }
    val showStopTimePicker = remember { mutableStateOf(false) }

    // Custom mode is chosen from the same low 16 bits. For example, 60 is a preset, so the field
    // is not custom, while 45 is not a preset, so the field starts in custom mode and shows "45".
    val periodCustom = remember(cfg) { mutableStateOf((cfg.period and 0xFFFF) !in periodOptions) }
    // The field is empty when the config carries no start delay. It only matters when
    // hasStartDelay is set and the start type is BUTTON.
    val startDelayMin = remember(cfg) { mutableStateOf(cfg.startDelayMinutes?.toString().orEmpty()) }

    // Поля заново берутся из конфигурации при смене устройства или его представления.
    LaunchedEffect(
        readUiRev(presentationRev),
        device.serialNumber,
        readOfflineDev(offlineDev)?.serialNumber,
    ) {
        // The source is chosen in this order: the connected device's config, then the offline
        // device's config, then the cfg the card was given. Once a device is connected, its config
        // wins over the offline copy even if the offline serial changed.
        val src =
            manager.device?.config
                ?: readOfflineDev(offlineDev)?.config
                ?: cfg
        // This overwrites every field, including unsaved edits. For an editable card with a TIME
        // start, it also moves past schedule dates through bumpPastScheduleDateFields.
        syncFieldsFromDeviceConfig(
            periodOptions, readOnlyFromEcl, name, period, periodCustom, recType, startType,
            blinking, scheduled, alarmDate, alarmTime, stopDate, stopTime, startDelayMin, src,
        )
    }

    // Keyed on the start type value, so this runs on first composition and on every change of the
    // start type. The start-type menu also calls applyScheduleDatesIfNeeded from its own click
    // handler.
    LaunchedEffect(readStartType(startType)) {
        // A read-only card shows the stored dates as they are, even when they lie in the past.
        if (readOnlyFromEcl) return@LaunchedEffect
        if (readStartType(startType) == DeviceConfig.StartType.TIME) {
            applyScheduleDatesIfNeeded(alarmDate, alarmTime, stopDate, stopTime)
        }
    }

    // A name that begins with "#", such as "#A1", shows the blocking banner in the body. Whether a
    // write is actually allowed is decided separately by instrument.isConfigWriteAllowed in
    // validateConfigBeforeWrite.
    val isLocked = cfg.name.startsWith("#")
    // This is the one message line shared by saves, templates and file export. setSaveStatus also
    // raises a toast for non-blank text, while writeSaveStatus and direct assignments change it
    // silently.
    val saveStatus = remember { mutableStateOf("") }
    val templateExpanded = remember { mutableStateOf(false) }
    // isSavingConfig is true while a write is in progress. It disables Save and the Write button
    // of the interval dialog, so a second write cannot be started from either place.
    val isSavingConfig = remember { mutableStateOf(false) }
    // saveScope belongs to this composition. The clear-sessions write and the clock re-read
    // launched on it are cancelled if the card leaves composition.
    val saveScope = rememberCoroutineScope()
    val showSaveDialog = remember { mutableStateOf(false) }
    val templateNameInput = remember { mutableStateOf("") }
    val showIntervalChangeConfirm = remember { mutableStateOf(false) }
    val showClockSkewDialog = remember { mutableStateOf(false) }
    // Each dialog is shown while its flag is true. Dismissing one clears only its own flag and
    // leaves the form states as edited.
    if (showSaveDialog.value) {
        Dialog(onDismissRequest = { showSaveDialog.value = false }) {
            saveDialogCard(
                isDark, templateNameInput, name, period, cfg, recType, startType, blinking,
                appLang, showSaveDialog, saveStatus,
            )
        }
    }

    // proceedWithSave raises this flag when the low 16 bits of the period differ from cfg. Its
    // Write button takes the clear-sessions path instead of the direct commit.
    if (showIntervalChangeConfirm.value) {
        Dialog(onDismissRequest = { showIntervalChangeConfirm.value = false }) {
            intervalChangeDialogCard(
                isDark, saveScope, manager, appLang, cfg, name, period, recType, startType, blinking,
                scheduled, alarmDate, alarmTime, stopDate, stopTime, hasStartDelay, startDelayMin,
                periodCustom, readOnlyFromEcl, showIntervalChangeConfirm, isSavingConfig, saveStatus,
                periodOptions,
            )
        }
    }
    // This flag is raised by proceedWithSave for a TIME start when the logger clock is more than
    // RECORDER_PC_CLOCK_SKEW_WARN_SEC away from the PC clock.
    if (showClockSkewDialog.value) {
        // The skew is recomputed against Instant.now() on each recomposition, so the number shown
        // can drift while the dialog is open. For example, a device clock of 10:00:00 against a PC
        // clock of 10:02:30 gives 150. With no device time, it is 0.
        val clockSkewSec = readDeviceTime(deviceTime)?.let { abs(Duration.between(it, Instant.now()).seconds) } ?: 0L
        Dialog(onDismissRequest = { showClockSkewDialog.value = false }) {
            clockSkewDialogCard(
                isDark, clockSkewSec, massWriteActive, appLang, startType, deviceTime, manager, name,
                alarmDate, alarmTime, stopDate, stopTime, hasStartDelay, startDelayMin, period, cfg,
                recType, blinking, scheduled, periodCustom, readOnlyFromEcl, saveScope,
                showClockSkewDialog, saveStatus, showIntervalChangeConfirm, isSavingConfig, periodOptions,
            )
        }
    }

    // The card body only reads and writes the states created above. Every save and dialog action
    // routes back through these same state objects.
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        deviceConfigCardBody(
            isDark = isDark,
            isLocked = isLocked,
            readOnlyFromEcl = readOnlyFromEcl,
            name = name,
            templateNameInput = templateNameInput,
            showSaveDialog = showSaveDialog,
            templateExpanded = templateExpanded,
            period = period,
            periodCustom = periodCustom,
            recType = recType,
            startType = startType,
            blinking = blinking,
            appLang = appLang,
            periodOptions = periodOptions,
            saveStatus = saveStatus,
            hasStartDelay = hasStartDelay,
            startDelayMin = startDelayMin,
            cfg = cfg,
            alarmDate = alarmDate,
            alarmTime = alarmTime,
            stopDate = stopDate,
            stopTime = stopTime,
            scheduled = scheduled,
            showAlarmDatePicker = showAlarmDatePicker,
            showAlarmTimePicker = showAlarmTimePicker,
            showStopDatePicker = showStopDatePicker,
            showStopTimePicker = showStopTimePicker,
            showMassWriteBtn = showMassWriteBtn,
            massWriteActive = massWriteActive,
            manager = manager,
            deviceTime = deviceTime,
            offlineDev = offlineDev,
            isSavingConfig = isSavingConfig,
            showClockSkewDialog = showClockSkewDialog,
            showIntervalChangeConfirm = showIntervalChangeConfirm,
        )
    }

    // All picker bounds and date parsing use the system default zone, so dates and times are read
    // as PC local time.
    val zoneCfg = ZoneId.systemDefault()
    val todayLocal = LocalDate.now(zoneCfg)
    // The earliest stop date is the later of today and the start date. For example, if today is 10
    // May and the start is 14 May, it is 14 May. An unparsable start, or one on 1 May, falls back
    // to today.
    val alarmLdForStop = parseDeviceDateToLocalDate(alarmDate.value, zoneCfg)
    val minStopSelectableDate = maxOf(todayLocal, alarmLdForStop ?: todayLocal)

    // The start date picker allows any day from today onward, with no upper limit. An empty or
    // unparsable start date opens it on today.
    if (showAlarmDatePicker.value) {
        val initial = parseDeviceDateToLocalDate(alarmDate.value, zoneCfg) ?: todayLocal
        LocalDatePickerDialog(
            initialDate = initial,
            minDate = todayLocal,
            maxDate = null,
            isDark = isDark,
            onDismiss = { showAlarmDatePicker.value = false },
            onConfirm = { picked -> onAlarmDateSelected(zoneCfg, alarmDate, showAlarmDatePicker, picked) },
        )
    }

    // The stop date picker cannot go before minStopSelectableDate. An unparsable stop date opens
    // it on that minimum date.
    if (showStopDatePicker.value) {
        val initial = parseDeviceDateToLocalDate(stopDate.value, zoneCfg) ?: minStopSelectableDate
        LocalDatePickerDialog(
            initialDate = initial,
            minDate = minStopSelectableDate,
            maxDate = null,
            isDark = isDark,
            onDismiss = { showStopDatePicker.value = false },
            onConfirm = { picked -> onStopDateSelected(zoneCfg, stopDate, showStopDatePicker, picked) },
        )
    }

    // The time wheel is limited to the remaining part of the chosen start day. If that day is
    // today at 14:30:10, the range is 14:30:10 to 23:59:59. If it is a later day, the range is
    // 00:00:00 to 23:59:59. A date in the past is raised to today first.
    if (showAlarmTimePicker.value) {
        val today = LocalDate.now(zoneCfg)
        val dateForTime = parseDeviceDateToLocalDate(alarmDate.value, zoneCfg) ?: today
        val dEff = maxOf(dateForTime, today)
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        val allowedMin = maxOf(Instant.now(), dayStart)
        val allowedMax = dayEnd
        // The lo/hi pair keeps the lower bound at or below the upper bound before both are turned
        // into local times for the wheel.
        val lo = if (allowedMin <= allowedMax) allowedMin else allowedMax
        val hi = if (allowedMin <= allowedMax) allowedMax else allowedMin
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        // A time already in the field is pulled into the allowed range, so 09:00 on today at
        // 14:30:10 opens at 14:30:10. An unparsable time opens at the minimum.
        val initT = parseInputTimeHms(alarmTime.value)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initialTime = initT,
            minTime = minT,
            maxTime = maxT,
            isDark = isDark,
            onDismiss = { showAlarmTimePicker.value = false },
            onConfirm = { picked -> onAlarmTimeSelected(alarmTime, showAlarmTimePicker, picked) },
        )
    }

    // The stop wheel starts no earlier than the later of now and the parsed start instant. With a
    // start at 10:00 on the stop day, the range is 10:00:00 to 23:59:59. On a later day, the whole
    // day is allowed.
    if (showStopTimePicker.value) {
        val tStart = parseDateTimeForDeviceFields(alarmDate.value, alarmTime.value)
        val minStopInstant = maxOf(Instant.now(), tStart ?: Instant.now())
        val parsedStop = parseDeviceDateToLocalDate(stopDate.value, zoneCfg) ?: minStopSelectableDate
        // The stop day is raised to minStopSelectableDate, so a stop date typed before the start
        // date still bounds the wheel on the start day.
        val dEff = maxOf(parsedStop, minStopSelectableDate)
        val dayStart = dEff.atStartOfDay(zoneCfg).toInstant()
        val dayEnd = dEff.plusDays(1).atStartOfDay(zoneCfg).minusNanos(1_000_000).toInstant()
        val allowedMin = maxOf(minStopInstant, dayStart)
        val allowedMax = dayEnd
        val lo = if (allowedMin <= allowedMax) allowedMin else allowedMax
        val hi = if (allowedMin <= allowedMax) allowedMax else allowedMin
        val minT = lo.atZone(zoneCfg).toLocalTime()
        val maxT = hi.atZone(zoneCfg).toLocalTime()
        // The stop time is pulled into range just as the start time is. Without a parsable stop
        // time, the wheel opens at the minimum.
        val initT = parseInputTimeHms(stopTime.value)?.coerceIn(minT, maxT) ?: minT
        ReportTimeSecondsWheelDialog(
            initialTime = initT,
            minTime = minT,
            maxTime = maxT,
            isDark = isDark,
            onDismiss = { showStopTimePicker.value = false },
            onConfirm = { picked -> onStopTimeSelected(stopTime, showStopTimePicker, picked) },
        )
    }
}

// Clock-skew warning: lets the user keep the device clock and save anyway, or sync it with the PC.
@Composable
private fun ColumnScope.clockSkewDialogContent(
    isDark: Boolean, skewSec: Long, massWriteActive: Boolean,
    appLang: AppLanguage,
    startType: MutableState<DeviceConfig.StartType>, deviceTime: State<Instant?>,
    manager: DeviceGateway, name: MutableState<String>,
    alarmDate: MutableState<String>, alarmTime: MutableState<String>,
    stopDate: MutableState<String>, stopTime: MutableState<String>,
    hasStartDelay: Boolean, startDelayMin: MutableState<String>,
    period: MutableState<String>, cfg: DeviceConfig,
    recType: MutableState<DeviceConfig.RecordType>, blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>, periodCustom: MutableState<Boolean>,
    readOnlyFromEcl: Boolean,
    saveScope: CoroutineScope, showClockSkewDialog: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    periodOptions: List<Int>,
) {
    // The dialog body is a left-aligned column: a title, the skew text and then the two-button
    // row.
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(t(TrKey.CONFIG_CLOCK_SKEW_TITLE), color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        // The skew in seconds is passed to the translated format string exactly as computed by the
        // caller.
        Text(t(TrKey.CONFIG_CLOCK_SKEW_TEXT_FMT, skewSec), color = DS.textSub(isDark), style = MaterialTheme.typography.bodySmall)
        // Both buttons close the dialog first. Only "leave as is" goes on to save, and the sync
        // button ends after the clock work has been started.
        DialogButtonRow {
            // Leave as is hides the dialog first, then saves with clockSkewDialogPassed = true, because
            // the user has already seen this skew and chosen to keep the device clock.
            SecondaryButton(
                text = t(TrKey.CONFIG_LEAVE_AS_IS),
                onClick = {
                    setShowClockSkewDialog(showClockSkewDialog, false)
                    proceedWithSave(
                        massWriteActive = massWriteActive,
                        appLang = appLang,
                        cfg = cfg,
                        saveStatus = saveStatus,
                        startType = startType,
                        deviceTime = deviceTime,
                        showClockSkewDialog = showClockSkewDialog,
                        manager = manager,
                        hasStartDelay = hasStartDelay,
                        name = name,
                        alarmDate = alarmDate,
                        alarmTime = alarmTime,
                        stopDate = stopDate,
                        stopTime = stopTime,
                        startDelayMin = startDelayMin,
                        period = period,
                        showIntervalChangeConfirm = showIntervalChangeConfirm,
                        isSavingConfig = isSavingConfig,
                        recType = recType,
                        blinking = blinking,
                        scheduled = scheduled,
                        periodOptions = periodOptions,
                        readOnlyFromEcl = readOnlyFromEcl,
                        periodCustom = periodCustom,
                        clockSkewDialogPassed = true,
                    )
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
            )
            // Sync passes the dialog state and scope to onSyncDeviceTimeConfirmed and does not save
            // the config here, so after syncing the config save has to be started again.
            PrimaryButton(
                text = t(TrKey.SETTINGS_TIME_SYNC_PC),
                onClick = { onSyncDeviceTimeConfirmed(manager = manager, saveScope = saveScope, showClockSkewDialog = showClockSkewDialog, appLang = appLang) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// ── Templates ────────────────────────────────────────────────────────

private fun onTemplateSaveClick(
    nameState: MutableState<String>, templateNameInputState: MutableState<String>,
    showSaveDialogState: MutableState<Boolean>,
) {
    // All-whitespace device names become an empty string here. Since the dialog's Save needs
    // non-blank input, a nameless device opens the dialog with Save disabled.
    setTemplateNameInput(templateNameInputState, readName(nameState).ifBlank { "" })
    // The dialog opens with the input already prefilled, so the user edits the device name into a
    // template name instead of typing it from scratch.
    setShowSaveDialog(showSaveDialogState, true)
}

private fun onTemplateListExpand(
    savedTemplates: MutableState<List<Pair<String, File>>>,
    templateExpandedState: MutableState<Boolean>,
    expanded: Boolean,
) {
    // The template list is re-read from storage on every toggle, opening or closing. This way a
    // template saved since the last open shows up without recomposing the card.
    savedTemplates.value = LoggerTemplate.listTemplates()
    writeTemplateExpanded(templateExpandedState, expanded)
}

@Composable
private fun templateNameText(isDark: Boolean, displayName: String) {
    // A long template name is cut to one line with an ellipsis, so the trailing delete button
    // keeps its place in the row.
    Text(displayName, color = DS.textPrimary(isDark), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun ConfigSection(
    title: String,
    isDark: Boolean,
    content: @Composable ColumnScope.() -> Unit
) {
}

@Composable
private fun CardLabelCaps(
    text: String,
    isDark: Boolean
) {
}

@Composable
private fun ConfigField(
    label: String,
    value: String,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    monospace: Boolean = true,
    maxLength: Int? = null,
    readOnly: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    hint: String? = null,
    showLabel: Boolean = true,
    onValueChange: (String) -> Unit = {}
) {
}

@Composable
private fun SaveStatusBanner(
    msg: String,
    isDark: Boolean
) {
    // SaveStatusBanner is plain full-width secondary text. It is used for the name-too-long hint
    // and for the last saveStatus message.
    Text(msg, color = DS.textSub(isDark), style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun SettingsNote(
    text: String,
    isDark: Boolean
) {
}

@Composable
private fun EditTemplateButton(
    isDark: Boolean,
    disabled: Boolean,
    onClick: () -> Unit
) {
}

/**
 * Deletes the template file, reloads the saved template list, writes an audit
 * entry and reports the deletion in the save status.
 */
@Composable
private fun DeleteTemplateButton(
    isDark: Boolean,
    file: File,
    appLang: AppLanguage,
    displayName: String,
    savedTemplates: MutableState<List<Pair<String, File>>>,
    saveStatus: MutableState<String>
) {
    // The 28 dp box is the trailing icon of a template menu item. Its click runs the steps in
    // order: it deletes the file, then reloads the list so the entry drops out of the open menu,
    // then logs and reports.
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(DS.dangerFill(isDark), Radius.microShape)
            .clickable {
                file.delete()
                savedTemplates.value = LoggerTemplate.listTemplates()
                AuditLogger.log(
                    AuditAction.TEMPLATE_DELETE,
                    I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL) + ": " + displayName
                )
                // saveStatus is assigned directly rather than through setSaveStatus, so a deletion
                // shows under the buttons but raises no toast.
                saveStatus.value = I18n.string(appLang, TrKey.CONFIG_TEMPLATE_DELETED_FMT, displayName)
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon has no content description. Only the danger colours of the box mark it as a
        // delete action.
        Icon(
            painter = painterResource(Res.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = DS.dangerFg(isDark)
        )
    }
}

@Composable
private fun NoTemplatesHint(
    isDark: Boolean
) {
    // This hint is the only item when no templates are saved, and clicking it just closes the
    // menu.
    Text(
        text = t(TrKey.CONFIG_NO_TEMPLATES),
        style = MaterialTheme.typography.bodyMedium,
        color = DS.textMuted(isDark)
    )
}

@Composable
private fun EditTemplateDialog(
    appLang: AppLanguage,
    initialName: String,
    isDark: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
}

/**
 * Convert an absolute Unix epoch (seconds) to the device's `soft_rtc_offset`;
 * the difference is truncated to 32 bits.
 */
private fun Long.toSoftRtcOffset(): Int = (this - DeviceTime.deviceCycleCountNow()).toInt()

// Period field with a dropdown of preset periods and a "custom interval" entry.
// In custom mode the field is editable and accepts up to 6 digits.
@Composable
private fun ExposedDropdownMenuBoxScope.PeriodDropdownMenu(
    periodVal: Int, periodOptions: List<Int>, appLang: AppLanguage,
    periodCustom: MutableState<Boolean>, period: MutableState<String>,
    periodExpanded: MutableState<Boolean>, isDark: Boolean, cfg: DeviceConfig,
) {
    DsCompactOutlinedField(
        value         = if (periodCustom.value) period.value else devicePeriodStr(periodVal, appLang),
        onValueChange = { v -> if (periodCustom.value) period.value = v.filter { it.isDigit() }.take(6) },
        isDark        = isDark,
        readOnly      = !periodCustom.value,
        textStyle     = MaterialTheme.typography.bodySmall,
        trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded.value) },
        modifier      = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
    )
    DsExposedDropdownMenu(
        expanded  = periodExpanded.value,
        onDismissRequest = { periodExpanded.value = false },
        isDark    = isDark,
    ) {
        DropdownMenuItem(
            text        = { Text(t(TrKey.CONFIG_CUSTOM_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark)) },
            onClick = {
                periodCustom.value = true
                // Seed the custom field with the device's current period if it holds no number yet
                if (period.value.toIntOrNull() == null) period.value = (cfg.period and 0xFFFF).toString()
                periodExpanded.value = false
            },
        )
        periodOptions.forEach { sec ->
            DropdownMenuItem(
                text    = { Text(devicePeriodStr(sec, appLang), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark)) },
                onClick = { periodCustom.value = false; period.value = sec.toString(); periodExpanded.value = false },
            )
        }
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.RecordTypeField(
    isDark: Boolean,
    recType: MutableState<DeviceConfig.RecordType>,
    recExpanded: MutableState<Boolean>,
) {
    DsCompactOutlinedField(
        value = localizedTitle(readRecType(recType)),
        onValueChange = { startFieldChanged(it) },
        isDark = isDark,
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        textStyle = MaterialTheme.typography.bodySmall,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(recExpanded.readRecExpanded()) },
    )
    DsExposedDropdownMenu(
        expanded = recExpanded.readRecExpanded(),
        onDismissRequest = { recExpanded.writeRecExpanded(false) },
        isDark = isDark,
    ) {
        DeviceConfig.RecordType.entries.filter { it != DeviceConfig.RecordType.UNKNOWN }.forEach { rt ->
            DropdownMenuItem(
                text = { Text(localizedTitle(rt), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
                onClick = { recTypeMenuClicked(rt, recType, recExpanded) },
            )
        }
    }
}

private fun MutableState<Boolean>.readPeriodExpanded(): Boolean = value
private fun MutableState<Boolean>.writePeriodExpanded(v: Boolean) { value = v }
private fun MutableState<Boolean>.readRecExpanded(): Boolean = value
private fun MutableState<Boolean>.writeRecExpanded(v: Boolean) { value = v }

private fun startRowFieldChanged(text: String) = Unit
private fun onStartExpandedChanged(stExpanded: MutableState<Boolean>, expanded: Boolean) {
    setStExpanded(stExpanded, expanded)
}
private fun startFieldChanged(text: String) = Unit
private fun recTypeMenuClicked(
    rt: DeviceConfig.RecordType,
    recType: MutableState<DeviceConfig.RecordType>,
    recExpanded: MutableState<Boolean>,
) {
    writeRecType(recType, rt)
    recExpanded.writeRecExpanded(false)
}
private fun selectStartType(
    st: DeviceConfig.StartType,
    startType: MutableState<DeviceConfig.StartType>,
    stExpanded: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
) {
    writeStartType(startType, st)
    setStExpanded(stExpanded, false)
    if (st == DeviceConfig.StartType.TIME) applyScheduleDatesIfNeeded(alarmDate, alarmTime, stopDate, stopTime)
}

@Composable
private fun StartTypeItemLabel(st: DeviceConfig.StartType, isDark: Boolean) {
    Text(
        localizedTitle(st),
        color = DS.textPrimary(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun StartTypeTrailingIcon(stExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(isStExpanded(stExpanded))
}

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
    DeviceConfig.StartType.entries.filter { it != DeviceConfig.StartType.UNKNOWN }.forEach { st ->
        DropdownMenuItem(
            text = { StartTypeItemLabel(st, isDark) },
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
    DsCompactOutlinedField(
        value = localizedTitle(startType.value),
        onValueChange = ::startFieldChanged,
        isDark = isDark,
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        readOnly = true,
        textStyle = MaterialTheme.typography.bodySmall,
        trailingIcon = { StartTypeTrailingIcon(stExpanded) },
    )
    DsExposedDropdownMenu(
        expanded = isStExpanded(stExpanded),
        onDismissRequest = { setStExpanded(stExpanded, false) },
        isDark = isDark,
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
    checked: Boolean,
) {
    writeBlinking(blinking, checked)
}

private fun scheduledChanged(
    scheduled: androidx.compose.runtime.MutableState<Boolean>,
    checked: Boolean,
) {
    writeScheduled(scheduled, checked)
}

private fun startDelayMinChanged(
    startDelayMin: androidx.compose.runtime.MutableState<String>,
    saveStatus: androidx.compose.runtime.MutableState<String>,
    text: String,
) {
    writeStartDelayMin(startDelayMin, text.filter { ch -> ch.isDigit() }.take(2))
    saveStatus.value = ""
}

private fun alarmDateChanged(
    alarmDate: androidx.compose.runtime.MutableState<String>,
    text: String,
) {
    writeAlarmDate(alarmDate, text)
}

private fun alarmTimeChanged(
    alarmTime: androidx.compose.runtime.MutableState<String>,
    text: String,
) {
    writeAlarmTime(alarmTime, text)
}

private fun stopDateChanged(
    stopDate: androidx.compose.runtime.MutableState<String>,
    text: String,
) {
    writeStopDate(stopDate, text)
}

private fun stopTimeChanged(
    stopTime: androidx.compose.runtime.MutableState<String>,
    text: String,
) {
    writeStopTime(stopTime, text)
}

private fun isStExpanded(stExpanded: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return stExpanded.value
}

private fun setStExpanded(stExpanded: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    stExpanded.value = value
}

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
    writeName(name, DeviceConfig.clampToDeviceNameLimit(cfg.name))
    // Reset restores the form from the card's cfg, not from manager.device's live config.
    // toUShort().toInt() keeps the low 16 bits the same way as "and 0xFFFF", so 0x1003C becomes
    // 60.
    val periodU = cfg.period.toUShort().toInt()
    writePeriod(period, periodU.toString())
    writeRecType(recType, cfg.recordType)
    writeStartType(startType, cfg.startType)
    writeBlinking(blinking, cfg.isBlinking)
    writeScheduled(scheduled, cfg.isScheduled)
    writePeriodCustom(periodCustom, periodU !in periodOptions)
    // Unlike syncFieldsFromDeviceConfig, Reset does not move past schedule dates forward, so a
    // stored start in the past comes back as it is.
    writeAlarmDate(alarmDate, fmtInputDate(cfg.timeAlarm))
    writeAlarmTime(alarmTime, fmtInputTime(cfg.timeAlarm))
    writeStopDate(stopDate, fmtInputDate(cfg.timeRecStop))
    writeStopTime(stopTime, fmtInputTime(cfg.timeRecStop))
    writeStartDelayMin(startDelayMin, cfg.startDelayMinutes?.toString().orEmpty())
    // The status is cleared silently, because writeSaveStatus with "" raises no toast.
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
    // The lambda receives the stored entry and restores only the name, period, record type, start
    // type and blinking. The schedule, daily-cycle and start-delay fields keep their current
    // values.
    LastConfigStore.apply { entry ->
        writeName(name, entry.name)
        // The period text is written unmasked, while the custom-mode check masks it to 16 bits.
        // LastConfigStore.save is handed a period already reduced to its low bits.
        writePeriod(period, entry.period.toString())
        writePeriodCustom(periodCustom, (entry.period and 0xffff) !in periodOptions)
        writeRecType(recType, entry.recordType)
        writeStartType(startType, entry.startType)
        writeBlinking(blinking, entry.isBlinking)
    }
    // The confirmation goes through setSaveStatus, so it appears both under the buttons and as a
    // toast.
    setSaveStatus(saveStatus, I18n.string(appLang, TrKey.CONFIG_PREVIOUS_APPLIED))
}

private fun onSaveMessage(
    saveStatus: MutableState<String>,
    ok: Boolean,
    message: String
) {
    // The ok flag is not used. The export callback's message is shown as given and raises a toast
    // when it is non-blank.
    setSaveStatus(saveStatus, message)
}

/**
 * Сначала очищает сессии устройства, затем записывает конфигурацию.
 * Флаг сохранения снимается в любом случае.
 */
private fun runClearSessionsThenWriteConfig(
    saveScope: CoroutineScope,
    isSavingConfig: MutableState<Boolean>,
    manager: DeviceGateway,
    appLang: AppLanguage,
    saveStatus: MutableState<String>,
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    periodOptions: List<Int>,
    readOnlyFromEcl: Boolean,
    periodCustom: MutableState<Boolean>,
) {
    // The flag is set before launching, so Save and Write are disabled at once, not only after the
    // coroutine starts.
    setSavingConfig(isSavingConfig, true)
    saveScope.launch {
        try {
            // Sessions are cleared before the write on this path, which is reached only after the
            // user confirms a period change in the interval dialog.
            val cleared = manager.instrument.clearDeviceSessionsBlocking()
            if (!cleared) {
                // Показываем причину из состояния инструмента, иначе — общее сообщение.
                val msg = manager.instrument.lastConfigWriteError
                    ?: I18n.string(appLang, TrKey.CONFIG_CLEAR_SESSIONS_FAILED)
                setSaveStatus(saveStatus, msg)
                // Returning from launch still runs the finally block, so a failed clear leaves
                // isSavingConfig false and the error in saveStatus.
                return@launch
            }
            // Validation is not repeated here. It already ran in proceedWithSave before the
            // interval dialog opened, so edits made while the dialog was open reach the commit
            // unchecked.
            commitConfigToDevice(
                manager, cfg, hasStartDelay, appLang,
                name, period, recType, startType, blinking, scheduled,
                alarmDate, alarmTime, stopDate, stopTime, startDelayMin,
                saveStatus, periodOptions, readOnlyFromEcl, periodCustom,
            )
        } finally {
            setSavingConfig(isSavingConfig, false)
        }
    }
}

/**
 * saveDialogCard, intervalChangeDialogCard and clockSkewDialogCard only wrap their content in
 * AppDialogCard and forward the same state objects unchanged.
 */
@Composable
private fun saveDialogCard(
    isDark: Boolean,
    templateNameInput: MutableState<String>,
    name: MutableState<String>,
    period: MutableState<String>,
    cfg: DeviceConfig,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    appLang: AppLanguage,
    showSaveDialog: MutableState<Boolean>,
    saveStatus: MutableState<String>,
) {
    AppDialogCard(isDark) {
        saveTemplateContent(
            isDark = isDark,
            templateNameInput = templateNameInput,
            name = name,
            period = period,
            cfg = cfg,
            recType = recType,
            startType = startType,
            blinking = blinking,
            appLang = appLang,
            showSaveDialog = showSaveDialog,
            saveStatus = saveStatus,
        )
    }
}

@Composable
private fun intervalChangeDialogCard(
    isDark: Boolean,
    saveScope: CoroutineScope,
    manager: DeviceGateway,
    appLang: AppLanguage,
    cfg: DeviceConfig,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    readOnlyFromEcl: Boolean,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    periodOptions: List<Int>,
) {
    AppDialogCard(isDark) {
        intervalChangeDialogContent(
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
            hasStartDelay = hasStartDelay,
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

@Composable
private fun clockSkewDialogCard(
    isDark: Boolean,
    skewSec: Long,
    massWriteActive: Boolean,
    appLang: AppLanguage,
    startType: MutableState<DeviceConfig.StartType>,
    deviceTime: State<Instant?>,
    manager: DeviceGateway,
    name: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    period: MutableState<String>,
    cfg: DeviceConfig,
    recType: MutableState<DeviceConfig.RecordType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    periodCustom: MutableState<Boolean>,
    readOnlyFromEcl: Boolean,
    saveScope: CoroutineScope,
    showClockSkewDialog: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    periodOptions: List<Int>,
) {
    AppDialogCard(isDark) {
        clockSkewDialogContent(
            isDark = isDark,
            skewSec = skewSec,
            massWriteActive = massWriteActive,
            appLang = appLang,
            startType = startType,
            deviceTime = deviceTime,
            manager = manager,
            name = name,
            alarmDate = alarmDate,
            alarmTime = alarmTime,
            stopDate = stopDate,
            stopTime = stopTime,
            hasStartDelay = hasStartDelay,
            startDelayMin = startDelayMin,
            period = period,
            cfg = cfg,
            recType = recType,
            blinking = blinking,
            scheduled = scheduled,
            periodCustom = periodCustom,
            readOnlyFromEcl = readOnlyFromEcl,
            saveScope = saveScope,
            showClockSkewDialog = showClockSkewDialog,
            saveStatus = saveStatus,
            showIntervalChangeConfirm = showIntervalChangeConfirm,
            isSavingConfig = isSavingConfig,
            periodOptions = periodOptions,
        )
    }
}

// Save-template dialog: the name field, the save and cancel buttons, and the
// save action.

private fun onTemplateNameChanged(
    templateNameInput: MutableState<String>,
    text: String
) {
    // The raw text is kept as typed. File-name cleanup happens only in onSaveTemplate.
    setTemplateNameInput(templateNameInput, text)
}

private fun onSaveTemplate(
    cfg: DeviceConfig,
    appLang: AppLanguage,
    templateNameInput: MutableState<String>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
) {
    // Replace characters not allowed in file names; fall back to a timestamped name.
    val n =
        getTemplateNameInput(templateNameInput)
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .take(64)
            .ifEmpty { "template_${System.currentTimeMillis()}" }
    // The template takes the name, period, record type, start type and blinking from the form, but
    // the hazard levels and times from cfg. The enums are stored as their name strings, and
    // applyTemplate reads them back with valueOf.
    val template =
        LoggerTemplate(
            name = readName(name),
            period = (readPeriod(period).toIntOrNull() ?: (cfg.period and 0xFFFF)) and 0xFFFF,
            recordType = readRecType(recType).name,
            startType = readStartType(startType).name,
            isBlinking = readBlinking(blinking),
            hazardLvlLo = cfg.hazardLvlLo,
            hazardLvlHi = cfg.hazardLvlHi,
            hazardTimeLo = cfg.hazardTimeLo,
            hazardTimeHi = cfg.hazardTimeHi,
        )
    // The template is saved under the cleaned file name n. The display name shown in the menu
    // comes from the template's own name field, with n used only when that name is blank.
    LoggerTemplate.save(template, n)
    AuditLogger.log(
        AuditAction.TEMPLATE_SAVE,
        "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: $n",
    )
    // This status and the audit entry both quote the cleaned file name, not the device name stored
    // inside the template.
    setSaveStatus(saveStatus, I18n.string(appLang, TrKey.CONFIG_TEMPLATE_SAVED_FMT, n))
    setShowSaveDialog(showSaveDialog, false)
    // The dialog is closed before the input is cleared. onTemplateSaveClick fills the input again
    // from the device name on the next open.
    setTemplateNameInput(templateNameInput, "")
}

@Composable
private fun RowScope.dialogButtons(
    isDark: Boolean,
    name: MutableState<String>,
    period: MutableState<String>,
    cfg: DeviceConfig,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    appLang: AppLanguage,
    showSaveDialog: MutableState<Boolean>,
    templateNameInput: MutableState<String>,
    saveStatus: MutableState<String>,
) {
    SecondaryButton(
        text = t(TrKey.SETTINGS_CANCEL),
        onClick = { setShowSaveDialog(showSaveDialog, false) },
        isDark = isDark,
        modifier = Modifier.weight(1f),
    )
    PrimaryButton(
        text = t(TrKey.COMMON_SAVE),
        onClick = {
            onSaveTemplate(
                cfg,
                appLang,
                templateNameInput,
                name,
                period,
                recType,
                startType,
                blinking,
                saveStatus,
                showSaveDialog,
            )
        },
        modifier = Modifier.weight(1f),
        enabled = getTemplateNameInput(templateNameInput).isNotBlank(),
    )
}

@Composable
private fun ColumnScope.saveTemplateContent(
    isDark: Boolean,
    templateNameInput: MutableState<String>,
    name: MutableState<String>,
    period: MutableState<String>,
    cfg: DeviceConfig,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    appLang: AppLanguage,
    showSaveDialog: MutableState<Boolean>,
    saveStatus: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
        Text(
            t(TrKey.CONFIG_SAVE_TEMPLATE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // The field shows the raw input. The placeholder appears only while the input is empty.
        DsCompactOutlinedField(
            value = getTemplateNameInput(templateNameInput),
            onValueChange = { onTemplateNameChanged(templateNameInput, it) },
            isDark = isDark,
            placeholder = t(TrKey.CONFIG_TEMPLATE_NAME_EXAMPLE),
            modifier = Modifier.fillMaxWidth(),
        )
        DialogButtonRow {
            dialogButtons(
                isDark,
                name,
                period,
                cfg,
                recType,
                startType,
                blinking,
                appLang,
                showSaveDialog,
                templateNameInput,
                saveStatus,
            )
        }
    }
}

// Cancel / write buttons of the interval-changed confirmation dialog.
@Composable
private fun RowScope.intervalChangeDialogButtons(
    isDark: Boolean,
    saveScope: CoroutineScope,
    manager: DeviceGateway,
    appLang: AppLanguage,
    cfg: DeviceConfig,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    readOnlyFromEcl: Boolean,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    periodOptions: List<Int>,
) {
    // Cancel writes nothing and keeps the edited period in the form, so pressing Save again brings
    // the same confirmation back.
    SecondaryButton(
        text = t(TrKey.SETTINGS_CANCEL),
        onClick = {
            showIntervalChangeConfirm.value = false
        },
        isDark = isDark,
        modifier = Modifier.weight(1f),
    )
    // Write hides the dialog before starting the clear-and-write coroutine. While isSavingConfig
    // is true, the button is disabled.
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
                hasStartDelay = hasStartDelay,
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

@Composable
private fun ColumnScope.intervalChangeDialogContent(
    isDark: Boolean,
    saveScope: CoroutineScope,
    manager: DeviceGateway,
    appLang: AppLanguage,
    cfg: DeviceConfig,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    readOnlyFromEcl: Boolean,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    periodOptions: List<Int>,
): Unit {
    // The title and explanation come from translation keys. The dialog itself adds no numbers or
    // device details.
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
                hasStartDelay = hasStartDelay,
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

private fun onDeviceTimeSynced(appLang: AppLanguage, ok: Boolean) {
    // The sync result is reported only as a toast. saveStatus and the form fields are left
    // unchanged.
    if (ok) ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_TIME_SYNCED_OK))
    else ActionToastController.showError(I18n.string(appLang, TrKey.SETTINGS_TIME_SYNC_FAILED))
}

private fun onSyncDeviceTimeConfirmed(
    manager: DeviceGateway,
    saveScope: CoroutineScope,
    showClockSkewDialog: MutableState<Boolean>,
    appLang: AppLanguage,
    ): Unit {
    // The dialog is closed before the sync is requested, so the user is back on the form while it
    // runs. Save must be pressed again afterwards.
    showClockSkewDialog.value = false
    // The callback reports success or failure through onDeviceTimeSynced. The config is not
    // written from here.
    manager.instrument.setDeviceTime { ok ->
        onDeviceTimeSynced(appLang = appLang, ok = ok)
    }
    // The re-read is launched separately from the setDeviceTime callback. The next skew check uses
    // whatever deviceTime holds when Save is pressed again.
    saveScope.launch {
        setDeviceTimeAndSave(manager = manager)
    }
}

/**
 * Re-reads the logger's clock after the sync, so the card keeps the synced time and the next save's
 * skew check sees it. The config itself is not written here.
 */
private suspend fun setDeviceTimeAndSave(manager: DeviceGateway) {
    manager.instrument.getDeviceTime()
}

// Items of the template dropdown: a placeholder when no templates are saved,
// then one entry per saved template that applies it to the form state.
@Composable
private fun ColumnScope.templateDropdownItems(
    savedTemplates: MutableState<List<Pair<String, File>>>,
    isDark: Boolean,
    templateExpanded: MutableState<Boolean>,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    appLang: AppLanguage,
    periodOptions: List<Int>,
    saveStatus: MutableState<String>
) {
    Column(
        modifier             = Modifier.padding(DsMenuDefaults.contentPadding),
        verticalArrangement  = Arrangement.spacedBy(2.dp),
        horizontalAlignment  = Alignment.Start,
    ) {
        // An empty list shows one hint item, and clicking it only closes the menu. The forEach
        // below then adds nothing.
        if (savedTemplates.value.isEmpty()) {
            DropdownMenuItem(
                text         = { NoTemplatesHint(isDark) },
                onClick      = { templateExpanded.value = false },
                contentPadding = DsMenuDefaults.itemPadding,
            )
        }
        savedTemplates.value.forEach { (tplName, file) ->
            val displayName = LoggerTemplate.load(file)?.name?.takeIf { it.isNotBlank() } ?: tplName
            DropdownMenuItem(
                text         = { templateNameText(isDark, displayName) },
                onClick      = {
                    LoggerTemplate.load(file)?.let {
                        applyTemplate(
                            periodOptions,
                            appLang,
                            name,
                            period,
                            periodCustom,
                            recType,
                            startType,
                            blinking,
                            saveStatus,
                            it,
                        )
                    }
                    templateExpanded.value = false
                },
                trailingIcon = {
                    DeleteTemplateButton(isDark, file, appLang, displayName, savedTemplates, saveStatus)
                },
                contentPadding = DsMenuDefaults.itemPadding,
            )
        }
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.templateDropdownBox(
    savedTemplates: MutableState<List<Pair<String, File>>>,
    isDark: Boolean,
    templateExpanded: MutableState<Boolean>,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    appLang: AppLanguage,
    periodOptions: List<Int>,
    saveStatus: MutableState<String>
) {
    // Убираем символ ▾ из строки перевода
    val menuTitle = t(TrKey.CONFIG_TEMPLATE_DROPDOWN).replace("▾", "").trim()
    // onClick does nothing by itself. Opening and closing come from the enclosing
    // ExposedDropdownMenuBox through menuAnchor, which calls onTemplateListExpand.
    CompactPrimaryButton(
        text        = menuTitle,
        onClick     = {},
        modifier    = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        showChevron = true,
        expanded    = templateExpanded.value,
    )
    // The width is held between 280 and 360 dp, so short names do not shrink the menu and long
    // names are cut with an ellipsis.
    DsExposedDropdownMenu(
        expanded         = templateExpanded.value,
        onDismissRequest = { templateExpanded.value = false },
        isDark           = isDark,
        modifier         = Modifier.widthIn(min = 280.dp, max = 360.dp),
    ) {
        templateDropdownItems(
            savedTemplates = savedTemplates,
            isDark = isDark,
            templateExpanded = templateExpanded,
            name = name,
            period = period,
            periodCustom = periodCustom,
            recType = recType,
            startType = startType,
            blinking = blinking,
            appLang = appLang,
            periodOptions = periodOptions,
            saveStatus = saveStatus,
        )
    }
}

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
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    saveStatus: MutableState<String>,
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

    // The spacers give fixed gaps between sections: 12 dp after the name and after the interval
    // row, 8 dp after the start type, and 10 dp before the delay and schedule blocks.
    Spacer(Modifier.height(12.dp))

    // ── Row: Recording interval | Record type ──────────────────────
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The open state of the menu is local to this composition and is not shared with the card,
        // so nothing outside this row can open or close the period menu.
        var periodExpanded by remember { mutableStateOf(false) }
        // The displayed period falls back to cfg's low 16 bits when the text is not a number. For
        // example, an empty custom field reads as the device period for the label and the "···"
        // item.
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
            // A read-only card shows the same text as the editable field, but without a menu and
            // with changes ignored.
            if (readOnlyFromEcl) {
                DsCompactOutlinedField(
                    value = if (periodCustom.value) period.value else devicePeriodStr(periodVal, appLang),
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
                    // Typing is accepted only in custom mode and passes through deviceFilterInt
                    // with range 1..65535 and the previous text. An empty custom field is marked
                    // as an error, because it reads as 0.
                    DsCompactOutlinedField(
                        value = if (periodCustom.value) period.value else devicePeriodStr(periodVal, appLang),
                        onValueChange = { newVal ->
                            if (periodCustom.value) period.value = deviceFilterInt(newVal, 1, 65535, period.value)
                        },
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth().menuAnchor().graphicsLayer {
                            // The layer clips to a 12 dp rounded shape. The same clip is used on
                            // all three dropdown fields in this block.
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
                    // Picking a preset leaves custom mode and stores the number of seconds as
                    // text, so 300 is stored as "300" and shown through devicePeriodStr.
                    ExposedDropdownMenu(expanded = periodExpanded, onDismissRequest = { periodExpanded = false }) {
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
                        // "···" switches to custom mode. Since periodCustom has just been set to
                        // true, the field is seeded with periodVal, the period shown before, so
                        // the user edits from the current value.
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

        // The record type and start type menus keep their own local expanded flags, just like the
        // period menu.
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
                    // The field is read-only with a no-op change handler. The record type changes
                    // only through the menu items below.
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
                        // Lists every RecordType entry but UNKNOWN in declaration order, so adding an
                        // enum entry adds a menu item.
                        DeviceConfig.RecordType.entries.filter { it != DeviceConfig.RecordType.UNKNOWN }.forEach { rt ->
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
        // Read-only mode shows the start type as plain text, and the menu with its date re-init is
        // not composed at all.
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
                    // Every StartType entry but UNKNOWN is offered, including the current one.
                    // Re-selecting the current type still re-runs the date/time re-init below.
                    DeviceConfig.StartType.entries.filter { it != DeviceConfig.StartType.UNKNOWN }.forEach { st ->
                        DropdownMenuItem(
                            text = { Text(localizedTitle(st)) },
                            onClick = {
                                startType.value = st
                                stExpanded = false
                                // Re-init start/stop date/time fields for the selected start mode.
                                if (st == DeviceConfig.StartType.TIME) applyScheduleDatesIfNeeded(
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
        // Blinking is offered for every start type. The checkbox is disabled, but still shown, on
        // a read-only card.
        DeviceDsCheckRow(
            checked = blinking.value,
            label = t(TrKey.CONFIG_BLINKING_10S),
            onCheckedChange = { blinking.value = it },
            isDark = isDark,
            infoPopup = t(TrKey.CONFIG_BLINKING_TOOLTIP),
            enabled = !readOnlyFromEcl
        )
        // The daily-cycle checkbox is shown only for a TIME start. Its value is kept when hidden,
        // but commitConfigToDevice and buildFormSnapshot combine it with TIME, so it is not
        // written as set for other starts.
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

    // The start delay is shown only for a BUTTON start on a device with the feature. Input passes
    // through deviceFilterInt with range 0..0xFFFF, and each edit clears the status line silently.
    if (hasStartDelay && startType.value == DeviceConfig.StartType.BUTTON) {
        Spacer(Modifier.height(10.dp))
        LabeledField(
            label = t(TrKey.CONFIG_START_DELAY_MIN),
            value = startDelayMin.value,
            onValueChange = {
                startDelayMin.value = deviceFilterInt(it, 0, 0xFFFF, startDelayMin.value)
                saveStatus.value = ""
            },
            isDark = isDark,
            placeholder = "0",
            readOnly = readOnlyFromEcl
        )
    }

    // ── Schedule (start-time mode only) ────────────────────────────
    if (startType.value == DeviceConfig.StartType.TIME) {
        // The start and stop blocks are shown only for a TIME start. Typed text passes the date
        // and time filters but no range check, so only validateConfigBeforeWrite catches a start
        // in the past or a stop before the start.
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A click on the date or time opens the matching picker. The pickers apply the minimum
            // bounds computed in DeviceConfigCard.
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

/** Применяет выбранную дату из пикера запуска (начало в 00:00 в зоне устройства). */
private fun onAlarmDateSelected(
    zoneCfg: ZoneId,
    alarmDate: MutableState<String>,
    showAlarmDatePicker: MutableState<Boolean>,
    selected: LocalDate
) {
    // zoneCfg is the caller's system default zone. Only the date part of the formatted midnight
    // instant ends up in the field, and the time field is left alone.
    val inst = selected.atStartOfDay(zoneCfg).toInstant()
    alarmDate.value = fmtInputDate(inst)
    showAlarmDatePicker.value = false
}

private fun onStopDateSelected(
    zoneCfg: ZoneId,
    stopDate: MutableState<String>,
    showStopDatePicker: MutableState<Boolean>,
    selected: LocalDate
) {
    // This works the same way as the start date: the picked day at midnight is formatted, and the
    // picker flag is cleared after the field is updated.
    val inst = selected.atStartOfDay(zoneCfg).toInstant()
    stopDate.value = fmtInputDate(inst)
    showStopDatePicker.value = false
}

private fun onAlarmTimeSelected(alarmTime: MutableState<String>, showAlarmTimePicker: MutableState<Boolean>, t: LocalTime) {
    // The wheel's LocalTime goes through fmtInputTimeFromLocalTime, while the date field is left
    // unchanged. Re-picking the date later does not re-check this time against the new day.
    alarmTime.value = fmtInputTimeFromLocalTime(t)
    showAlarmTimePicker.value = false
}

private fun onStopTimeSelected(stopTime: MutableState<String>, showStopTimePicker: MutableState<Boolean>, t: LocalTime) {
    stopTime.value = fmtInputTimeFromLocalTime(t)
    showStopTimePicker.value = false
}

/**
 * Thin read and write helpers. Each one touches exactly one state's value, with no conversion or
 * validation.
 */
private fun readOfflineDev(offlineDev: State<Device?>): Device? = offlineDev.value

private fun readDeviceTime(deviceTime: State<Instant?>): Instant? = deviceTime.value

private fun readUiRev(uiRev: State<Long>): Long = uiRev.value

private fun readMassWriteUi(massWriteUi: State<MassConfigWriteUiState>) = massWriteUi.value

private fun readName(name: MutableState<String>): String = name.value

private fun writeName(name: MutableState<String>, v: String) {
    name.value = v
}

private fun readPeriod(period: MutableState<String>): String = period.value

private fun writePeriod(period: MutableState<String>, v: String) {
    period.value = v
}

private fun readRecType(recType: MutableState<DeviceConfig.RecordType>): DeviceConfig.RecordType = recType.value

private fun writeRecType(recType: MutableState<DeviceConfig.RecordType>, v: DeviceConfig.RecordType) {
    recType.value = v
}

private fun readStartType(startType: MutableState<DeviceConfig.StartType>): DeviceConfig.StartType = startType.value

private fun writeStartType(startType: MutableState<DeviceConfig.StartType>, v: DeviceConfig.StartType) {
    startType.value = v
}

private fun readBlinking(blinking: MutableState<Boolean>): Boolean = blinking.value

private fun writeBlinking(blinking: MutableState<Boolean>, v: Boolean) {
    blinking.value = v
}

private fun readScheduled(scheduled: MutableState<Boolean>): Boolean = scheduled.value

private fun writeScheduled(scheduled: MutableState<Boolean>, v: Boolean) {
    scheduled.value = v
}

private fun readAlarmDate(alarmDate: MutableState<String>): String = alarmDate.value

private fun writeAlarmDate(alarmDate: MutableState<String>, v: String) {
    alarmDate.value = v
}

private fun readAlarmTime(alarmTime: MutableState<String>): String = alarmTime.value

private fun writeAlarmTime(alarmTime: MutableState<String>, v: String) {
    alarmTime.value = v
}

private fun readStopDate(stopDate: MutableState<String>): String = stopDate.value

private fun writeStopDate(stopDate: MutableState<String>, v: String) {
    stopDate.value = v
}

private fun readStopTime(stopTime: MutableState<String>): String = stopTime.value

private fun writeStopTime(stopTime: MutableState<String>, v: String) {
    stopTime.value = v
}

private fun readShowAlarmDatePicker(showAlarmDatePicker: MutableState<Boolean>): Boolean =
    showAlarmDatePicker.value

private fun writeShowAlarmDatePicker(showAlarmDatePicker: MutableState<Boolean>, v: Boolean) {
    showAlarmDatePicker.value = v
}

private fun readShowStopDatePicker(showStopDatePicker: MutableState<Boolean>): Boolean =
    showStopDatePicker.value

private fun writeShowStopDatePicker(showStopDatePicker: MutableState<Boolean>, v: Boolean) {
    showStopDatePicker.value = v
}

private fun readShowAlarmTimePicker(showAlarmTimePicker: MutableState<Boolean>): Boolean =
    showAlarmTimePicker.value

private fun writeShowAlarmTimePicker(showAlarmTimePicker: MutableState<Boolean>, v: Boolean) {
    showAlarmTimePicker.value = v
}

private fun readShowStopTimePicker(showStopTimePicker: MutableState<Boolean>): Boolean =
    showStopTimePicker.value

private fun writeShowStopTimePicker(showStopTimePicker: MutableState<Boolean>, v: Boolean) {
    showStopTimePicker.value = v
}

private fun readPeriodCustom(periodCustom: MutableState<Boolean>): Boolean = periodCustom.value

private fun writePeriodCustom(periodCustom: MutableState<Boolean>, v: Boolean) {
    periodCustom.value = v
}

private fun readStartDelayMin(startDelayMin: MutableState<String>): String = startDelayMin.value

private fun writeStartDelayMin(startDelayMin: MutableState<String>, v: String) {
    startDelayMin.value = v
}

private fun syncFieldsFromDeviceConfig(
    periodOptions: List<Int>,
    readOnlyFromEcl: Boolean,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    source: DeviceConfig
) {
    // The name is clamped just as in the initial remember, so every reseed shows the length the
    // device can store.
    writeName(name, DeviceConfig.clampToDeviceNameLimit(source.name))
    // Период берётся из младших 16 бит.
    val p = source.period and 0xFFFF
    writePeriod(period, p.toString())
    // The same 16-bit value feeds both the text and the custom flag. For example, 0x1003C gives
    // "60" with the flag cleared, and 45 gives "45" with custom mode on.
    writePeriodCustom(periodCustom, p !in periodOptions)
    writeRecType(recType, source.recordType)
    writeStartType(startType, source.startType)
    writeBlinking(blinking, source.isBlinking)
    writeScheduled(scheduled, source.isScheduled)
    writeAlarmDate(alarmDate, fmtInputDate(source.timeAlarm))
    writeAlarmTime(alarmTime, fmtInputTime(source.timeAlarm))
    writeStopDate(stopDate, fmtInputDate(source.timeRecStop))
    writeStopTime(stopTime, fmtInputTime(source.timeRecStop))
    // An absent start delay becomes an empty field. A present delay of 0 shows as "0".
    writeStartDelayMin(startDelayMin, source.startDelayMinutes?.toString().orEmpty())
    // The check uses the source's start type, not the form's. Dates are bumped only when the card
    // is editable and the device itself is set to a TIME start.
    if (!readOnlyFromEcl && source.startType == DeviceConfig.StartType.TIME) {
        // The four strings just written are passed through bumpPastScheduleDateFields, and the
        // returned start and stop date/time pairs replace them.
        val (newStart, newStop) = bumpPastScheduleDateFields(
            readAlarmDate(alarmDate),
            readAlarmTime(alarmTime),
            readStopDate(stopDate),
            readStopTime(stopTime)
        )
        writeAlarmDate(alarmDate, newStart.first)
        writeAlarmTime(alarmTime, newStart.second)
        writeStopDate(stopDate, newStop.first)
        writeStopTime(stopTime, newStop.second)
    }
}

private fun applyScheduleDatesIfNeeded(
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>
) {
    // Unlike the tail of syncFieldsFromDeviceConfig, this helper checks neither the start type nor
    // read-only mode. Its callers check TIME and read-only before calling it.
    val (newStart, newStop) = bumpPastScheduleDateFields(
        readAlarmDate(alarmDate),
        readAlarmTime(alarmTime),
        readStopDate(stopDate),
        readStopTime(stopTime)
    )
    writeAlarmDate(alarmDate, newStart.first)
    writeAlarmTime(alarmTime, newStart.second)
    writeStopDate(stopDate, newStop.first)
    writeStopTime(stopTime, newStop.second)
}

private fun readSaveStatus(saveStatus: MutableState<String>): String = saveStatus.value

private fun writeSaveStatus(saveStatus: MutableState<String>, v: String) {
    saveStatus.value = v
}

private fun setSaveStatus(
    saveStatus: MutableState<String>,
    msg: String
) {
    // The value is always stored. The toast appears only for non-blank text, so clearing with ""
    // is silent.
    writeSaveStatus(saveStatus, msg)
    if (msg.isNotBlank()) {
        ActionToastController.show(msg)
    }
}

private fun readTemplateExpanded(templateExpanded: MutableState<Boolean>): Boolean = templateExpanded.value

private fun writeTemplateExpanded(templateExpanded: MutableState<Boolean>, v: Boolean) {
    templateExpanded.value = v
}

private fun readIsSavingConfig(isSavingConfig: MutableState<Boolean>): Boolean = isSavingConfig.value

private fun setSavingConfig(isSavingConfig: MutableState<Boolean>, v: Boolean) {
    isSavingConfig.value = v
}

private fun getShowSaveDialog(showSaveDialog: MutableState<Boolean>): Boolean = showSaveDialog.value
private fun setShowSaveDialog(showSaveDialog: MutableState<Boolean>, v: Boolean) {
    showSaveDialog.value = v
}

private fun getTemplateNameInput(templateNameInput: MutableState<String>): String = templateNameInput.value
private fun setTemplateNameInput(templateNameInput: MutableState<String>, v: String) {
    templateNameInput.value = v
}

private fun getShowIntervalChangeConfirm(showIntervalChangeConfirm: MutableState<Boolean>): Boolean =
    showIntervalChangeConfirm.value

private fun setShowIntervalChangeConfirm(showIntervalChangeConfirm: MutableState<Boolean>, v: Boolean) {
    showIntervalChangeConfirm.value = v
}

private fun getShowClockSkewDialog(showClockSkewDialog: MutableState<Boolean>): Boolean = showClockSkewDialog.value
private fun setShowClockSkewDialog(showClockSkewDialog: MutableState<Boolean>, v: Boolean) {
    showClockSkewDialog.value = v
}

private fun buildFormSnapshot(
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    period: MutableState<String>,
    recType: MutableState<RecordType>,
    startType: MutableState<StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
): MassConfigTemplateSnapshot {
    // This is the period reduction used elsewhere: a non-numeric field falls back to cfg's low
    // bits, and the result is masked. For example, "600" gives periodLow 600.
    val p = readPeriod(period).toIntOrNull() ?: (cfg.period and 0xFFFF)
    val periodLow = p and 0xFFFF
    // The daily cycle is sent only for a TIME start, whatever the checkbox holds.
    val wantSched = readScheduled(scheduled) && readStartType(startType) == StartType.TIME
    // Start and stop instants are included only for a TIME start. An unparsable field gives null,
    // since the snapshot skips validation.
    val tAlarm = if (readStartType(startType) == StartType.TIME) {
        parseDateTimeForDeviceFields(readAlarmDate(alarmDate), readAlarmTime(alarmTime))
    } else {
        null
    }
    val tStop = if (readStartType(startType) == StartType.TIME) {
        parseDateTimeForDeviceFields(readStopDate(stopDate), readStopTime(stopTime))
    } else {
        null
    }
    // The delay is included only for a BUTTON start on a device with the feature. A blank or
    // non-numeric field gives null instead of 0.
    val delay = if (hasStartDelay && readStartType(startType) == StartType.BUTTON) {
        readStartDelayMin(startDelayMin).trim().toIntOrNull()
    } else {
        null
    }
    // Hazard values come from cfg, not the form, and only when cfg.hasHazard is set. Otherwise all
    // four snapshot fields are null.
    val haz = if (cfg.hasHazard) {
        Triple(cfg.hazardLvlLo, cfg.hazardLvlHi, Pair(cfg.hazardTimeLo, cfg.hazardTimeHi))
    } else {
        null
    }
    // The device name is not part of the snapshot. The mass-write button passes name.value to
    // openSetup separately.
    return MassConfigTemplateSnapshot(
        periodLow = periodLow,
        recordType = readRecType(recType),
        startType = readStartType(startType),
        isBlinking = readBlinking(blinking),
        isScheduled = wantSched,
        timeAlarm = tAlarm,
        timeRecStop = tStop,
        startDelayMinutes = delay,
        hazardLvlLo = haz?.first,
        hazardLvlHi = haz?.second,
        hazardTimeLo = haz?.third?.first,
        hazardTimeHi = haz?.third?.second,
    )
}

private fun applyTemplate(
    periodOptions: List<Int>,
    appLang: AppLanguage,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<RecordType>,
    startType: MutableState<StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    tmpl: LoggerTemplate,
) {
    var nameWasTrimmed = false
    // A template with a blank name leaves the current name unchanged, and nameWasTrimmed stays
    // false.
    if (tmpl.name.isNotBlank()) {
        // nameWasTrimmed is set only when clamping changed the text. A name within the limit
        // applies unchanged and reports the plain applied message.
        val capped = clampToDeviceNameLimit(tmpl.name)
        writeName(name, capped)
        nameWasTrimmed = capped != tmpl.name
    }
    // The period is written as stored, but the custom flag is computed from its low 16 bits, just
    // as in applyPreviousConfig.
    writePeriod(period, tmpl.period.toString())
    writePeriodCustom(periodCustom, (tmpl.period and 0xFFFF) !in periodOptions)
    // An enum name that no longer exists, or that is empty, makes valueOf throw. runCatching then
    // keeps the form's current record or start type instead of failing.
    writeRecType(recType, runCatching { RecordType.valueOf(tmpl.recordType) }.getOrDefault(readRecType(recType)))
    writeStartType(startType, runCatching { StartType.valueOf(tmpl.startType) }.getOrDefault(readStartType(startType)))
    writeBlinking(blinking, tmpl.isBlinking)
    // The confirmation is toasted. Schedule, daily-cycle and delay fields are not part of a
    // template and keep their values.
    setSaveStatus(
        saveStatus,
        if (nameWasTrimmed) {
            I18n.string(appLang, TrKey.CONFIG_TEMPLATE_APPLIED_SHORTENED)
        } else {
            I18n.string(appLang, TrKey.CONFIG_TEMPLATE_APPLIED)
        },
    )
}

/**
 * Returns the first failing check's message, or null when the form may be written. The checks run
 * in a fixed order: write permission, name length, the TIME schedule and then the BUTTON delay.
 */
private fun validateConfigBeforeWrite(
    manager: DeviceGateway,
    appLang: AppLanguage,
    hasStartDelay: Boolean,
    name: MutableState<String>,
    startType: MutableState<StartType>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    deviceTime: State<Instant?>,
    startDelayMin: MutableState<String>,
): String? {
    if (!manager.instrument.isConfigWriteAllowed) {
        return I18n.string(appLang, TrKey.CONFIG_WRITE_BLOCKED_HASH)
    }
    // The same fit check disables Save and shows the name-too-long banner in the body, so reaching
    // this line needs a name changed after the button was enabled.
    if (!deviceNameFitsInDeviceBuffer(readName(name))) {
        return I18n.string(appLang, TrKey.CONFIG_NAME_TOO_LONG)
    }
    if (readStartType(startType) == StartType.TIME) {
        val start = parseDateTimeForDeviceFields(readAlarmDate(alarmDate), readAlarmTime(alarmTime))
        val stop = parseDateTimeForDeviceFields(readStopDate(stopDate), readStopTime(stopTime))
        // Both start and stop must parse before any time comparison. An empty stop with a valid
        // start is reported as a date/time error.
        if (start == null || stop == null) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_DATETIME)
        }
        // Start is compared with the logger clock, not the PC clock. Without a clock reading, a
        // timed start cannot be validated at all.
        val now = readDeviceTime(deviceTime)
        if (now == null) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_NEED_DEVICE_TIME)
        }
        // For example, with the device at 10:00, a start at 09:59 is rejected, while 10:00 itself
        // passes, because only a strictly earlier start fails.
        if (start.isBefore(now)) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_START_PAST)
        }
        // A stop equal to the start is rejected. The stop must be strictly later.
        if (!stop.isAfter(start)) {
            return I18n.string(appLang, TrKey.CONFIG_VALIDATE_STOP_AFTER_START)
        }
    }
    if (hasStartDelay && readStartType(startType) == StartType.BUTTON) {
        // A blank field reads as null and is rejected. The message is formatted with 0xFFFF as its
        // argument.
        val m = readStartDelayMin(startDelayMin).trim().toIntOrNull()
        if (m == null || !isValidStartDelayMinutes(m)) {
            return I18n.string(
                appLang,
                TrKey.CONFIG_VALIDATE_START_DELAY_FMT,
                0xFFFF,
            )
        }
    }
    return null
}

private fun commitConfigToDevice(
    manager: DeviceGateway,
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    appLang: AppLanguage,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<RecordType>,
    startType: MutableState<StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
    periodOptions: List<Int>,
    readOnlyFromEcl: Boolean,
    periodCustom: MutableState<Boolean>,
) {
    // The live config object is changed in place. When no device is connected, the card's cfg is
    // used, and that is the object the fields below are written into.
    val live = manager.device?.config ?: cfg
    live.name = clampToDeviceNameLimit(readName(name))
    val p = readPeriod(period).toIntOrNull() ?: (live.period and 0xFFFF)
    // For example, if live.period is 0x1003C and the field holds "30", pv is 30 and the period
    // becomes 0x1001E.
    val pv = (p and 0xFFFF)
    // Бит 0x10000 сохраняется, меняются только младшие 16 бит периода.
    live.period = (live.period and 0x10000) or pv
    live.recordType = readRecType(recType)
    live.startType = readStartType(startType)
    live.isBlinking = readBlinking(blinking)
    // The daily cycle is stored only for a TIME start. Any other start type clears it, whatever
    // the checkbox holds.
    live.isScheduled = readScheduled(scheduled) && readStartType(startType) == StartType.TIME
    if (readStartType(startType) == StartType.TIME) {
        // An unparsable start or stop returns before writeConfig, leaving saveStatus and
        // isSavingConfig to the caller. Fields already assigned to live above stay changed.
        val tAlarm = parseDateTimeForDeviceFields(readAlarmDate(alarmDate), readAlarmTime(alarmTime)) ?: return
        val tStop = parseDateTimeForDeviceFields(readStopDate(stopDate), readStopTime(stopTime)) ?: return
        live.timeAlarm = tAlarm
        live.timeRecStop = tStop
        // Начало цикла совпадает со временем старта.
        live.timeCycleStart = tAlarm
    }
    // A blank or non-numeric delay is written as 0. For other start types, or devices without the
    // feature, the stored delay is left unchanged.
    if (hasStartDelay && readStartType(startType) == StartType.BUTTON) {
        live.startDelayMinutes = readStartDelayMin(startDelayMin).trim().toIntOrNull() ?: 0
    }
    // writeConfig returns a Boolean and is called without suspending. On the direct path it runs
    // in the click handler, and on the confirmed-period path inside the saveScope coroutine.
    val ok = manager.instrument.writeConfig()
    val endMsg = if (ok) {
        I18n.string(appLang, TrKey.COMMON_SAVED_OK)
    } else {
        // The failure message comes from the instrument's last write error when it has one, and
        // from the generic key otherwise.
        manager.instrument.lastConfigWriteError ?: I18n.string(appLang, TrKey.CONFIG_WRITE_ERROR)
    }
    setSaveStatus(saveStatus, endMsg)
    // Success also records the values for "use previous device", adds an audit entry with the
    // device name or "?", and reseeds the form from live. That reseed can move past schedule dates
    // forward.
    if (ok) {
        val lowPeriod = live.period and 0xFFFF
        LastConfigStore.save(readName(name), lowPeriod, readRecType(recType), readStartType(startType), readBlinking(blinking))
        AuditLogger.log(
            AuditAction.CONFIG_WRITE,
            "${I18n.string(appLang, TrKey.CONFIG_AUDIT_DEVICE_LABEL)}: ${manager.device?.name ?: "?"}, " +
                "${I18n.string(appLang, TrKey.CONFIG_AUDIT_NAME_LABEL)}: ${readName(name)}, " +
                "${I18n.string(appLang, TrKey.CONFIG_AUDIT_INTERVAL_LABEL)}: $lowPeriod ${I18n.string(appLang, TrKey.DATA_SEC_SHORT)}",
        )
        syncFieldsFromDeviceConfig(
            periodOptions,
            readOnlyFromEcl,
            name,
            period,
            periodCustom,
            recType,
            startType,
            blinking,
            scheduled,
            alarmDate,
            alarmTime,
            stopDate,
            stopTime,
            startDelayMin,
            live,
        )
    }
}

/**
 * Each save from the Save button or the skew dialog goes through these gates in order. Each gate
 * either sets a status, opens a dialog or writes. clockSkewDialogPassed is true only when the skew
 * dialog's "leave as is" calls back in.
 */
private fun proceedWithSave(
    massWriteActive: Boolean,
    appLang: AppLanguage,
    cfg: DeviceConfig,
    saveStatus: MutableState<String>,
    startType: MutableState<StartType>,
    deviceTime: State<Instant?>,
    showClockSkewDialog: MutableState<Boolean>,
    manager: DeviceGateway,
    hasStartDelay: Boolean,
    name: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    period: MutableState<String>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    recType: MutableState<RecordType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    periodOptions: List<Int>,
    readOnlyFromEcl: Boolean,
    periodCustom: MutableState<Boolean>,
    clockSkewDialogPassed: Boolean = false,
) {
    // A mass write in progress blocks the save before any other check, with a toasted busy
    // message.
    if (massWriteActive) {
        setSaveStatus(saveStatus, I18n.string(appLang, TrKey.MASS_CONFIG_BLOCKED_BUSY))
        return
    }
    // Часы прибора расходятся с системными более чем на 2 минуты — сначала показать диалог.
    if (readStartType(startType) == StartType.TIME && !clockSkewDialogPassed) {
        // Without a device clock reading, the skew check is skipped. Validation then rejects the
        // timed start because the device time is missing.
        val devTime = readDeviceTime(deviceTime)
        if (devTime != null) {
            val diffSec = kotlin.math.abs(
                Duration.between(devTime, Instant.now()).seconds
            )
            // The comparison is strict. A skew of exactly 120 s saves without the dialog, while
            // 121 s opens it and stops this save.
            if (diffSec > RECORDER_PC_CLOCK_SKEW_WARN_SEC) {
                setShowClockSkewDialog(showClockSkewDialog, true)
                return
            }
        }
    }
    // A validation error is toasted and the save stops. The period check and the write happen only
    // when every check passes.
    validateConfigBeforeWrite(
        manager,
        appLang,
        hasStartDelay,
        name,
        startType,
        alarmDate,
        alarmTime,
        stopDate,
        stopTime,
        deviceTime,
        startDelayMin,
    )?.let { err ->
        setSaveStatus(saveStatus, err)
        return
    }
    // Change is measured against cfg, not the live config. For example, cfg 0x1003C with the field
    // at "60" is unchanged, while "30" opens the confirmation, and that path also clears sessions.
    val newP = readPeriod(period).toIntOrNull() ?: (cfg.period and 0xFFFF)
    val newLow = newP and 0xFFFF
    val periodChanged = newLow != (cfg.period and 0xFFFF)
    if (periodChanged) {
        setShowIntervalChangeConfirm(showIntervalChangeConfirm, true)
        return
    }
    // The flag is set and cleared around a synchronous commit. The finally block clears it even if
    // the commit returns early or throws.
    setSavingConfig(isSavingConfig, true)
    try {
        commitConfigToDevice(
            manager,
            cfg,
            hasStartDelay,
            appLang,
            name,
            period,
            recType,
            startType,
            blinking,
            scheduled,
            alarmDate,
            alarmTime,
            stopDate,
            stopTime,
            startDelayMin,
            saveStatus,
            periodOptions,
            readOnlyFromEcl,
            periodCustom,
        )
    } finally {
        setSavingConfig(isSavingConfig, false)
    }
}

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
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    appLang: AppLanguage,
    periodOptions: List<Int>,
    saveStatus: MutableState<String>,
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
    deviceTime: State<Instant?>,
    offlineDev: State<Device?>,
    isSavingConfig: MutableState<Boolean>,
    showClockSkewDialog: MutableState<Boolean>,
    showIntervalChangeConfirm: MutableState<Boolean>,
) {
    // ── Заголовок и шаблоны ──────────
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title row puts the section title on the left and the template actions on the right
        // with SpaceBetween.
        Text(
            text = t(TrKey.CONFIG_SECTION_TITLE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // A read-only card has no template actions, since both saving and applying a template
        // would change read-only fields.
        if (!readOnlyFromEcl) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CompactSecondaryButton(
                    t(TrKey.CONFIG_SAVE_TEMPLATE),
                    onClick = { onTemplateSaveClick(name, templateNameInput, showSaveDialog) },
                    isDark = isDark
                )
                // The template list is read from LoggerTemplate only on first composition. It
                // reaches the menu only through this state, which onTemplateListExpand and
                // templateDropdownBox also receive.
                val savedTemplates = remember { mutableStateOf(LoggerTemplate.listTemplates()) }
                // The box's expanded flag is the card-level templateExpanded, so closing the menu
                // from an item click and from onTemplateListExpand change the same state.
                androidx.compose.material3.ExposedDropdownMenuBox(
                    expanded = templateExpanded.value,
                    onExpandedChange = { onTemplateListExpand(savedTemplates, templateExpanded, it) },
                ) {
                    templateDropdownBox(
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
    // The divider separates the title row from the banner and the fields, with 12 dp of vertical
    // padding.
    AppDivider(isDark = isDark, modifier = Modifier.padding(vertical = 12.dp))
    
    // Warning Banner if locked
    if (isLocked) {
        // The banner depends only on the leading "#" of cfg.name. Edits to the name field do not
        // show or hide it.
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
        Spacer(Modifier.height(10.dp))
    }
    
    // Every editable field sits in one inner container, and the buttons below sit outside it.
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        DeviceConfigCardFields(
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
    
    // A read-only card gets no buttons at all. Only the fields and any banners are shown.
    if (!readOnlyFromEcl) {
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
            // Save needs a connected device. An offline device shown from the list cannot be
            // written even on an editable card, and a name too long for the device buffer keeps it
            // disabled.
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
            
            // Reset is disabled during a mass write. The previous-config and save-to-file buttons
            // have no such condition.
            SecondaryButton(
                text = t(TrKey.COMMON_RESET),
                onClick = {
                    applyConfig(cfg, periodOptions, name, period, recType, startType,
                        blinking, scheduled, periodCustom, alarmDate, alarmTime,
                        stopDate, stopTime, startDelayMin, saveStatus)
                },
                isDark = isDark,
                enabled = !massWriteActive
            )

            // The previous-config button appears only once LastConfigStore has data, which
            // commitConfigToDevice saves after each successful write.
            if (com.garvimex.device.LastConfigStore.hasData) {
                SecondaryButton(
                    text = t(TrKey.CONFIG_USE_PREVIOUS_DEVICE),
                    onClick = {
                        applyPreviousConfig(appLang, periodOptions, name, period, periodCustom, recType, startType, blinking, saveStatus)
                    },
                    isDark = isDark
                )
            }

            SecondaryButton(
                text = t(TrKey.CONFIG_SAVE_TO_FILE),
                onClick = {
                    val devForSave = manager.device ?: offlineDev.value
                    if (devForSave != null) {
                        // The suggested file name uses the serial number, for example
                        // config-1234.ecl for serial 1234. Without any device, nothing happens.
                        val sn = devForSave.serialNumber.toString()
                        val file = com.garvimex.pickSaveEclFile("config-$sn.ecl")
                        // A null file ends the click with no status change.
                        if (file != null) {
                            // The outcome comes back through the callback and is shown in
                            // saveStatus by onSaveMessage.
                            manager.ecl.saveEclConfigWhenReady(file, { ok, msg ->
                                onSaveMessage(saveStatus, ok, msg)
                            })
                        }
                    }
                },
                isDark = isDark
            )
            }

            // ── Кнопка массовой конфигурации ───────────────────
            if (showMassWriteBtn) {
                // The mass-write button sends a snapshot of the current form, including unsaved
                // edits, together with the name field. Nothing is written to the connected device
                // here.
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
    // Save stays disabled while the name does not fit the device's buffer; this says why.
    if (!readOnlyFromEcl && !DeviceConfig.deviceNameFitsInDeviceBuffer(name.value)) {
        Spacer(Modifier.height(10.dp))
        SaveStatusBanner(t(TrKey.CONFIG_NAME_TOO_LONG), isDark)
    }
    // The last save, template or file result stays under the buttons as well as in the toast.
    if (readSaveStatus(saveStatus).isNotBlank()) {
        Spacer(Modifier.height(10.dp))
        SaveStatusBanner(readSaveStatus(saveStatus), isDark)
    }
}
