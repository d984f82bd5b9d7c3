package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.masswrite.MassConfigWriteUiState
import com.garvimex.theme.ActionToastController
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Применяет выбранную дату из пикера запуска (начало в 00:00 в зоне устройства). */
private fun onAlarmDateSelected(
    zoneCfg: ZoneId,
    alarmDate: MutableState<String>,
    showAlarmDatePicker: MutableState<Boolean>,
    selected: LocalDate
) {
    // The picked date becomes midnight in the device's zone, not the phone's; the time part comes
    // separately from the time picker.
    val inst = selected.atStartOfDay(zoneCfg).toInstant()
    alarmDate.value = fmtInputDate(inst)
    // The picker is closed only after the new value has been stored.
    showAlarmDatePicker.value = false
}

private fun onStopDateSelected(
    zoneCfg: ZoneId,
    stopDate: MutableState<String>,
    showStopDatePicker: MutableState<Boolean>,
    selected: LocalDate
) {
    // Same conversion as the start date: midnight of the picked day in the device's zone.
    val inst = selected.atStartOfDay(zoneCfg).toInstant()
    stopDate.value = fmtInputDate(inst)
    showStopDatePicker.value = false
}

private fun onAlarmTimeSelected(alarmTime: MutableState<String>, showAlarmTimePicker: MutableState<Boolean>, t: LocalTime) {
    // Only the time string changes here; the date field for the same moment is left as it is.
    alarmTime.value = fmtInputTimeFromLocalTime(t)
    showAlarmTimePicker.value = false
}

private fun onStopTimeSelected(stopTime: MutableState<String>, showStopTimePicker: MutableState<Boolean>, t: LocalTime) {
    stopTime.value = fmtInputTimeFromLocalTime(t)
    showStopTimePicker.value = false
}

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
    // The name is clamped to the device name limit, so an over-long stored name is shortened
    // before it reaches the field.
    writeName(name, DeviceConfig.clampToDeviceNameLimit(source.name))
    // Период берётся из младших 16 бит.
    val p = source.period and 0xFFFF
    writePeriod(period, p.toString())
    // The period counts as custom when the masked value is not one of the preset options, e.g.
    // 0x1003C becomes 60 before this check.
    writePeriodCustom(periodCustom, p !in periodOptions)
    writeRecType(recType, source.recordType)
    writeStartType(startType, source.startType)
    writeBlinking(blinking, source.isBlinking)
    writeScheduled(scheduled, source.isScheduled)
    // Start date and time both come from timeAlarm, split into two separate input fields.
    writeAlarmDate(alarmDate, fmtInputDate(source.timeAlarm))
    writeAlarmTime(alarmTime, fmtInputTime(source.timeAlarm))
    // Stop date and time both come from timeRecStop.
    writeStopDate(stopDate, fmtInputDate(source.timeRecStop))
    writeStopTime(stopTime, fmtInputTime(source.timeRecStop))
    // The start delay is stored as text because the field is edited as a string.
    writeStartDelayMin(startDelayMin, source.startDelayMinutes.toString())
    // Past start/stop dates are moved forward only for an editable config using timed start; a
    // read-only config from Ecl keeps the stored values as shown.
    if (!readOnlyFromEcl && source.startType == DeviceConfig.StartType.TIME) {
        // This reads back the four fields just written above, so those writes must come first.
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
    // All four fields are always written back, even if nothing had to move.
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
    writeSaveStatus(saveStatus, msg)
    // A blank message only clears the status and shows no toast.
    if (msg.isNotBlank()) {
        ActionToastController.show(msg)
    }
}

private fun readTemplateExpanded(templateExpanded: MutableState<Boolean>): Boolean = templateExpanded.value

private fun writeTemplateExpanded(templateExpanded: MutableState<Boolean>, v: Boolean) {
    templateExpanded.value = v
}

private fun readIsSavingConfig(isSavingConfig: MutableState<Boolean>): Boolean = isSavingConfig.value
