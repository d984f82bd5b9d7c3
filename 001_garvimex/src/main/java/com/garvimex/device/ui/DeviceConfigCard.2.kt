package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LoggerTemplate
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.CoroutineScope

// Clock-skew warning: lets the user keep the device clock and save anyway, or sync it with the PC.
@Composable
private fun ColumnScope.skewDialogContent(
    isDark: Boolean, skewSec: Long, massWriteActive: Boolean,
    appLang: AppLanguage,
    startTypeState: MutableState<Int>, deviceTimeState: State<String?>,
    manager: DeviceGateway, nameState: MutableState<String>,
    alarmDateState: MutableState<Long?>, alarmTimeState: MutableState<String?>,
    stopDateState: MutableState<Long?>, stopTimeState: MutableState<String?>,
    hasStartDelay: Boolean, startDelayMinState: MutableState<Int?>,
    periodState: MutableState<Int?>, cfg: DeviceConfig,
    recTypeState: MutableState<Int?>, blinkingState: MutableState<Boolean>,
    scheduledState: MutableState<Boolean>, periodCustomState: MutableState<String?>,
    readOnlyFromEcl: Boolean,
    saveScope: CoroutineScope, showClockSkewDialogState: MutableState<Boolean>,
    saveStatusState: MutableState<String?>,
    showIntervalChangeConfirmState: MutableState<Boolean>,
    isSavingConfigState: MutableState<Boolean>,
    periodOptions: List<Pair<Int?, String>>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(t(TrKey.CONFIG_CLOCK_SKEW_TITLE), color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        // skewSec is the clock difference in seconds, passed straight into the format string as a
        // Long.
        Text(t(TrKey.CONFIG_CLOCK_SKEW_TEXT_FMT, skewSec), color = DS.textSub(isDark), style = MaterialTheme.typography.bodySmall)
        // Both buttons use weight 1f, so they split the row width evenly whatever their label
        // lengths.
        DialogButtonRow {
            // Leave as is hides the dialog first, then saves with skipSkewCheck = true, because
            // the user has already seen this skew and chosen to keep the device clock.
            SecondaryButton(
                text = t(TrKey.CONFIG_LEAVE_AS_IS),
                onClick = {
                    setShowClockSkewDialog(showClockSkewDialogState, false)
                    proceedWithSave(
                        massWriteActive = massWriteActive,
                        appLang = appLang,
                        cfg = cfg,
                        saveStatusState = saveStatusState,
                        startTypeState = startTypeState,
                        deviceTimeState = deviceTimeState,
                        showClockSkewDialogState = showClockSkewDialogState,
                        manager = manager,
                        hasStartDelay = hasStartDelay,
                        nameState = nameState,
                        alarmDateState = alarmDateState,
                        alarmTimeState = alarmTimeState,
                        stopDateState = stopDateState,
                        stopTimeState = stopTimeState,
                        startDelayMinState = startDelayMinState,
                        periodState = periodState,
                        showIntervalChangeConfirmState = showIntervalChangeConfirmState,
                        isSavingConfigState = isSavingConfigState,
                        recTypeState = recTypeState,
                        blinkingState = blinkingState,
                        scheduledState = scheduledState,
                        periodOptions = periodOptions,
                        readOnlyFromEcl = readOnlyFromEcl,
                        periodCustomState = periodCustomState,
                        skipSkewCheck = true,
                    )
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
            )
            // Sync passes the dialog state and scope to syncPcTime and does not save here, so
            // after syncing the config save has to be started again.
            PrimaryButton(
                text = t(TrKey.SETTINGS_TIME_SYNC_PC),
                onClick = { syncPcTime(manager = manager, saveScope = saveScope, showClockSkewDialogState = showClockSkewDialogState, appLang = appLang) },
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
    // A blank device name is replaced by an empty string, so the template name field never starts
    // out holding only whitespace.
    setTemplateNameInput(templateNameInputState, nameValue(nameState).ifBlank { "" })
    setShowSaveDialog(showSaveDialogState, true)
}

private fun onTemplateListExpand(
    savedTemplates: MutableState<List<com.garvimex.device.LoggerTemplate>>,
    templateExpandedState: MutableState<Boolean>,
    expanded: Boolean,
) {
    // The template list is reloaded on every expand or collapse, so templates saved since the last
    // open show up without any other refresh.
    savedTemplates.value = LoggerTemplate.listTemplates()
    setTemplateExpanded(templateExpandedState, expanded)
}

@Composable
private fun templateNameText(isDark: Boolean, displayName: String) {
    // Names are kept to one line with an ellipsis, so a long template name cannot make its row
    // taller.
    Text(displayName, color = DS.textPrimary(isDark), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
}
