package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

// Save-template dialog: the name field, the save and cancel buttons, and the
// save action.

private fun onTemplateNameChanged(
    templateNameInput: MutableState<String>,
    it: String
) {
    setTemplateName(templateNameInput, it)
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
        readTemplateName(templateNameInput)
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .take(64)
            .ifEmpty { "template_${System.currentTimeMillis()}" }
    // periodSec falls back to the device's current period when the field doesn't parse, and is
    // masked to 0..65535 either way. For example, "70000" is stored as 4464 and "-1" as 65535. The
    // hazard levels and times come from cfg, not from the edited fields.
    val template =
        LoggerTemplate(
            name = readName(name),
            periodSec = (readPeriod(period).toIntOrNull() ?: (cfg.period and 0xFFFF)) and 0xFFFF,
            recType = readRecType(recType).name,
            startType = readStartType(startType).name,
            alarmOnStartEnabled = readBlinking(blinking),
            hazardLvlLo = cfg.hazardLvlLo,
            hazardLvlHi = cfg.hazardLvlHi,
            hazardTimeLo = cfg.hazardTimeLo,
            hazardTimeHi = cfg.hazardTimeHi,
        )
    // The sanitized name n is the save key, while the template's own name field holds the edited
    // device name. If save throws, the audit, status and dialog close below never run, so the
    // dialog stays open with its input.
    LoggerTemplate.save(template, n)
    // The audit entry is written only after save has returned.
    AuditLogger.log(
        AuditAction.TEMPLATE_SAVE,
        "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: $n",
    )
    // The status message shows the sanitized name, which can differ from what was typed.
    setSaveStatus(saveStatus, I18n.string(appLang, TrKey.CONFIG_TEMPLATE_SAVED_FMT, n))
    setShowSaveDialog(showSaveDialog, false)
    // The input is cleared after closing, so the next dialog opens empty.
    setTemplateName(templateNameInput, "")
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
    // Cancel only hides the dialog and leaves the typed name in templateNameInput.
    SecondaryButton(
        label = t(TrKey.SETTINGS_CANCEL),
        onClick = { setShowSaveDialog(showSaveDialog, false) },
        isDark = isDark,
        modifier = Modifier.weight(1f),
    )
    // The button is disabled for blank input, so onSaveTemplate is reached from here only with at
    // least one non-space character.
    PrimaryButton(
        label = t(TrKey.COMMON_SAVE),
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
        enabled = readTemplateName(templateNameInput).isNotBlank(),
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
        DsCompactOutlinedField(
            value = readTemplateName(templateNameInput),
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
