package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.device.LoggerTemplate
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_close
import java.io.File
import org.jetbrains.compose.resources.painterResource

@Composable
fun DeviceConfigCard(
    device: ConnectedDevice,
    onBack: () -> Unit,
    onClearError: () -> Unit,
    logger: AppLogger = NoOpLogger
) {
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
    savedTemplates: MutableState<List<LoggerTemplate>>,
    saveStatus: MutableState<String>
) {
    // The whole 28 dp box takes the click; the 14 dp icon inside only marks it.
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(DS.dangerFill(isDark), Radius.microShape)
            .clickable {
                // The file is deleted first so that the reload on the next line reads storage
                // after the file is gone.
                file.delete()
                // The list is re-read from storage rather than edited in place, so it shows
                // whatever listTemplates() returns after the delete.
                savedTemplates.value = LoggerTemplate.listTemplates()
                // The audit text is the localized label, then ": ", then the display name, all in
                // the language given by appLang.
                AuditLogger.log(
                    AuditAction.TEMPLATE_DELETE,
                    I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL) + ": " + displayName
                )
                // The status is set last, after the list and audit updates, and names the template
                // by displayName rather than by the file name.
                saveStatus.value = I18n.string(appLang, TrKey.CONFIG_TEMPLATE_DELETED_FMT, displayName)
            },
        contentAlignment = Alignment.Center
    ) {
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
