package com.garvimex.device.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.theme.AppDialogCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The flag is raised before launching, so the UI shows saving at once, before the coroutine
    // gets its first chance to run.
    setIsSavingConfig(isSavingConfig, true)
    saveScope.launch {
        try {
            // This blocking call runs inside the launched coroutine, on whatever dispatcher
            // saveScope supplies. A false result stops the save before any config is written.
            val cleared = manager.instrument.clearDeviceSessionsBlocking()
            if (!cleared) {
                // Показываем причину из состояния инструмента, иначе — общее сообщение.
                val lastConfigWriteError = manager.instrument.lastConfigWriteError
                val msg = lastConfigWriteError
                    ?: I18n.string(appLang, TrKey.CONFIG_CLEAR_SESSIONS_FAILED)
                setSaveStatus(saveStatus, msg)
                // Leaving here skips the config write, so a config is only written after a
                // successful clear. The finally block still clears the saving flag.
                return@launch
            }
            // The form states are passed as they are, so the write sees their values at this
            // moment, after clearing finished. Edits made during the clear are included.
            commitConfigToDevice(
                manager, cfg, hasStartDelay, appLang,
                name, period, recType, startType, blinking, scheduled,
                alarmDate, alarmTime, stopDate, stopTime, startDelayMin,
                saveStatus, periodOptions, readOnlyFromEcl, periodCustom,
            )
        } finally {
            // This runs on success, on the early return after a failed clear, on an exception and
            // on cancellation, so the saving flag is never left stuck at true.
            setIsSavingConfig(isSavingConfig, false)
        }
    }
}

/**
 * This themed wrapper passes the form states by reference, so changes made in the dialog affect
 * the caller's state directly.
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
        saveDialogContent(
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

/**
 * This only places the interval-change content inside an AppDialogCard themed by isDark. Every
 * state is passed through unchanged, so the content can start the save and change the confirm,
 * saving and status flags itself.
 */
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

/**
 * This places the clock-skew content in a themed dialog card. skewSec, massWriteActive and
 * deviceTime are passed only to that content, together with the same save states used for the
 * interval-change dialog.
 */
@Composable
private fun clockSkewDialogCard(
    isDark: Boolean,
    skewSec: Long,
    massWriteActive: Boolean,
    appLang: AppLanguage,
    startType: MutableState<DeviceConfig.StartType>,
    deviceTime: State<Long?>,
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
