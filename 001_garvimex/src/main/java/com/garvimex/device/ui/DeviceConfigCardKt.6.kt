package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfig.Companion.clampToDeviceNameLimit
import com.garvimex.device.DeviceConfig.Companion.deviceNameFitsInDeviceBuffer
import com.garvimex.device.DeviceConfig.Companion.isValidStartDelayMinutes
import com.garvimex.device.DeviceConfig.RecordType
import com.garvimex.device.DeviceConfig.StartType
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import java.time.Duration
import java.time.Instant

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
    hasStartDelayMinutes: Boolean,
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
    // Non-numeric period input falls back to the current low 16 bits of cfg.period, e.g. "abc"
    // gives cfg.period and 0xFFFF.
    val p = getPeriod(period).toIntOrNull() ?: (cfg.period and 0xFFFF)
    val periodLow = p and 0xFFFF
    // Scheduling is kept only for a TIME start. Any other start type forces it off.
    val wantSched = getScheduled(scheduled) && getStartType(startType) == StartType.TIME
    val tAlarm = if (getStartType(startType) == StartType.TIME) {
        parseDateTimeForDeviceFields(getAlarmDate(alarmDate), getAlarmTime(alarmTime))
    } else {
        null
    }
    val tStop = if (getStartType(startType) == StartType.TIME) {
        parseDateTimeForDeviceFields(getStopDate(stopDate), getStopTime(stopTime))
    } else {
        null
    }
    // The delay is recorded only for a BUTTON start on devices that support it. Unparsable text
    // gives null, not 0.
    val delay = if (hasStartDelayMinutes && getStartType(startType) == StartType.BUTTON) {
        getStartDelayMin(startDelayMin).trim().toIntOrNull()
    } else {
        null
    }
    val hasHz = cfg.hasHazard
    // All four hazard fields are null together when the config has no hazard settings.
    val haz = if (hasHz) {
        Triple(cfg.hazardLvlLo, cfg.hazardLvlHi, Pair(cfg.hazardTimeLo, cfg.hazardTimeHi))
    } else {
        null
    }
    return MassConfigTemplateSnapshot(
        period = periodLow,
        recordType = getRecordType(recType),
        startType = getStartType(startType),
        blinking = getBlinking(blinking),
        scheduled = wantSched,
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
    AppLang: AppLanguage,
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
    // A blank template name leaves the current name untouched and never reports shortening.
    if (tmpl.name.isNotBlank()) {
        val capped = clampToDeviceNameLimit(tmpl.name)
        setName(name, capped)
        // True only when clamping actually cut the template name, which selects the "shortened"
        // status message.
        nameWasTrimmed = capped != tmpl.name
    }
    setPeriod(period, tmpl.period.toString())
    // The custom-period flag is set when the template's low 16 bits match none of the preset
    // options.
    setPeriodCustom(periodCustom, (tmpl.period and 0xFFFF) !in periodOptions)
    // An unknown enum name makes valueOf throw, and the current selection is kept instead.
    setRecordType(recType, runCatching { RecordType.valueOf(tmpl.recordType) }.getOrDefault(getRecordType(recType)))
    setStartType(startType, runCatching { StartType.valueOf(tmpl.startType) }.getOrDefault(getStartType(startType)))
    setBlinking(blinking, tmpl.isBlinking)
    setSaveStatus(
        saveStatus,
        if (nameWasTrimmed) {
            I18n.string(AppLang, TrKey.CONFIG_TEMPLATE_APPLIED_SHORTENED)
        } else {
            I18n.string(AppLang, TrKey.CONFIG_TEMPLATE_APPLIED)
        },
    )
}

private fun validateConfigBeforeWrite(
    manager: DeviceGateway,
    AppLang: AppLanguage,
    hasStartDelayMinutes: Boolean,
    name: MutableState<String>,
    startType: MutableState<StartType>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    deviceTime: State<Instant?>,
    startDelayMin: MutableState<String>,
): String? {
    // Checks run in order and the first failure's message is returned. null means the config may
    // be written.
    if (!manager.instrument.isConfigWriteAllowed) {
        return I18n.string(AppLang, TrKey.CONFIG_WRITE_BLOCKED_HASH)
    }
    if (!deviceNameFitsInDeviceBuffer(getName(name))) {
        return I18n.string(AppLang, TrKey.CONFIG_NAME_TOO_LONG)
    }
    if (getStartType(startType) == StartType.TIME) {
        val t = parseDateTimeForDeviceFields(getAlarmDate(alarmDate), getAlarmTime(alarmTime))
        val st = parseDateTimeForDeviceFields(getStopDate(stopDate), getStopTime(stopTime))
        if (t == null || st == null) {
            return I18n.string(AppLang, TrKey.CONFIG_VALIDATE_DATETIME)
        }
        val now = getDeviceTime(deviceTime)
        if (now == null) {
            return I18n.string(AppLang, TrKey.CONFIG_VALIDATE_NEED_DEVICE_TIME)
        }
        // A start equal to the device time is accepted. The stop must be strictly later than the
        // start.
        if (t.isBefore(now)) {
            return I18n.string(AppLang, TrKey.CONFIG_VALIDATE_START_PAST)
        }
        if (!st.isAfter(t)) {
            return I18n.string(AppLang, TrKey.CONFIG_VALIDATE_STOP_AFTER_START)
        }
    }
    if (hasStartDelayMinutes && getStartType(startType) == StartType.BUTTON) {
        val m = getStartDelayMin(startDelayMin).trim().toIntOrNull()
        if (m == null || !isValidStartDelayMinutes(m)) {
            return I18n.string(
                AppLang,
                TrKey.CONFIG_VALIDATE_START_DELAY_FMT,
                60,
            )
        }
    }
    return null
}

private fun commitConfigToDevice(
    manager: DeviceGateway,
    cfg: DeviceConfig,
    hasStartDelayMinutes: Boolean,
    AppLang: AppLanguage,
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
    // Edits the connected device's config object in place when there is one. Otherwise cfg itself
    // is changed.
    val live = manager.device?.config ?: cfg
    live.name = clampToDeviceNameLimit(getName(name))
    val p = getPeriod(period).toIntOrNull() ?: (live.period and 0xFFFF)
    val pv = (p and 0xFFFF)
    // Бит 0x10000 сохраняется, меняются только младшие 16 бит периода.
    live.period = (live.period and 0x10000) or pv
    live.recordType = getRecordType(recType)
    live.startType = getStartType(startType)
    live.blinking = getBlinking(blinking)
    live.scheduled = getScheduled(scheduled) && getStartType(startType) == StartType.TIME
    if (getStartType(startType) == StartType.TIME) {
        // If either time fails to parse, this returns without writing or setting a status, but the
        // name, period and other fields already assigned to live stay changed.
        val tAlarm = parseDateTimeForDeviceFields(getAlarmDate(alarmDate), getAlarmTime(alarmTime)) ?: return
        val tStop = parseDateTimeForDeviceFields(getStopDate(stopDate), getStopTime(stopTime)) ?: return
        live.timeAlarm = tAlarm
        live.timeRecStop = tStop
        // Начало цикла совпадает со временем старта.
        live.timeCycleStart = tAlarm
    }
    if (hasStartDelayMinutes && getStartType(startType) == StartType.BUTTON) {
        // Empty or non-numeric input becomes 0. proceedWithSave has already rejected such input
        // through validateConfigBeforeWrite.
        live.startDelayMinutes = getStartDelayMin(startDelayMin).trim().toIntOrNull() ?: 0
    }
    val ok = manager.instrument.writeConfig()
    val endMsg = if (ok) {
        I18n.string(AppLang, TrKey.COMMON_SAVED_OK)
    } else {
        manager.instrument.lastConfigWriteError ?: I18n.string(AppLang, TrKey.CONFIG_WRITE_ERROR)
    }
    setSaveStatus(saveStatus, endMsg)
    // Last-config storage, the audit entry and the resync of form fields happen only after a
    // successful write. On failure the form keeps what the user typed.
    if (ok) {
        // Read back from live so the stored and logged interval is exactly what was written,
        // without bit 0x10000.
        val lowPeriod = live.period and 0xFFFF
        LastConfigStore.save(getName(name), lowPeriod, getRecordType(recType), getStartType(startType), getBlinking(blinking))
        AuditLogger.log(
            AuditAction.CONFIG_WRITE,
            "${I18n.string(AppLang, TrKey.CONFIG_AUDIT_DEVICE_LABEL)}: ${manager.device?.name ?: "?"}, " +
                "${I18n.string(AppLang, TrKey.CONFIG_AUDIT_NAME_LABEL)}: ${getName(name)}, " +
                "${I18n.string(AppLang, TrKey.CONFIG_AUDIT_INTERVAL_LABEL)}: $lowPeriod ${I18n.string(AppLang, TrKey.DATA_SEC_SHORT)}",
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

private fun proceedWithSave(
    massWriteActive: Boolean,
    AppLang: AppLanguage,
    cfg: DeviceConfig,
    saveStatus: MutableState<String>,
    startType: MutableState<StartType>,
    deviceTime: State<Instant?>,
    showClockSkewDialog: MutableState<Boolean>,
    manager: DeviceGateway,
    hasStartDelayMinutes: Boolean,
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
    clockSkewDialogPassed: Boolean,
) {
    // A running mass write blocks a single-device save before any checks or dialogs.
    if (massWriteActive) {
        setSaveStatus(saveStatus, I18n.string(AppLang, TrKey.MASS_CONFIG_BLOCKED_BUSY))
        return
    }
    // Часы прибора расходятся с системными более чем на 2 минуты — сначала показать диалог.
    if (getStartType(startType) == StartType.TIME && !clockSkewDialogPassed) {
        val devTime = getDeviceTime(deviceTime)
        if (devTime != null) {
            // The absolute value makes the device clock running ahead or behind count the same. An
            // unknown device time skips this check, and validateConfigBeforeWrite then rejects a
            // TIME start without it.
            val diffSec = kotlin.math.abs(
                Duration.between(devTime, Instant.now()).seconds
            )
            if (diffSec > 120) {
                setShowClockSkewDialog(showClockSkewDialog, true)
                return
            }
        }
    }
    validateConfigBeforeWrite(
        manager,
        AppLang,
        hasStartDelayMinutes,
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
    val newP = getPeriod(period).toIntOrNull() ?: (cfg.period and 0xFFFF)
    val newLow = newP and 0xFFFF
    // Only the low 16 bits are compared, so bit 0x10000 never counts as a change. A changed
    // interval returns here without writing and leaves isSavingConfig false.
    val periodChanged = newLow != (cfg.period and 0xFFFF)
    if (periodChanged) {
        setShowIntervalChangeConfirm(showIntervalChangeConfirm, true)
        return
    }
    setSavingConfig(isSavingConfig, true)
    // finally clears the saving flag even if the write throws, so the UI cannot stay stuck in the
    // saving state.
    try {
        commitConfigToDevice(
            manager,
            cfg,
            hasStartDelayMinutes,
            AppLang,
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
