/*
 * Lets the user save the four report header fields (document name, object, organization, executor)
 * as a named template, then re-apply or delete saved templates from a dropdown. The Save button
 * prefills a name and opens a dialog. The dialog cleans that name, builds the template through
 * ReportMetadataTemplate.fromFields, saves it, writes an audit entry and reports a status message.
 * The dropdown re-reads the saved list every time it opens or closes and loads each entry. Picking
 * an entry pushes its fields back through the callbacks, and the delete icon removes the file,
 * reloads the list, audits and reports.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.painterResource

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.LocalAppLanguage
import com.garvimex.t
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.reports.ReportMetadataTemplate
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_close

/**
 * Панель кнопок Save / Template для шапки отчёта.
 * Выпадающий список шаблонов с применением, удалением и аудитом.
 */
@Composable
fun ReportMetadataTemplateToolbar(
    isDark: Boolean,
    docName: String,
    objName: String,
    orgName: String,
    executor: String,
    onDocName: (String) -> Unit,
    onObjName: (String) -> Unit,
    onOrgName: (String) -> Unit,
    onExecutor: (String) -> Unit,
    onStatusMessage: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Click handlers below build their text with I18n.string and this captured language rather
    // than calling t().
    val appLang = LocalAppLanguage.current
    var showTemplateDropdown by remember { mutableStateOf(false) }
    var showSaveDialog by remember { mutableStateOf(false) }
    // The Save button fills this in before the dialog opens, and it is cleared only after a
    // successful save. Cancel or dismiss keep the typed text, but the next press of Save
    // overwrites it.
    var templateNameInput by remember { mutableStateOf("") }

    // Логика применения шаблона
    fun applyTemplate(tmpl: ReportMetadataTemplate) {
        // The parent owns the header values, so applying a template only forwards each field
        // through its callback. The status message is sent last, after all four fields are set.
        onDocName(tmpl.docName)
        onObjName(tmpl.objectName)
        onOrgName(tmpl.organization)
        onExecutor(tmpl.executor)
        onStatusMessage(I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_APPLIED))
    }

    // Диалог: сохранить шаблон
    if (showSaveDialog) {
        // Dismissing or cancelling only hides the dialog; nothing is saved or logged.
        Dialog(onDismissRequest = { showSaveDialog = false }) {
            AppDialogCard(isDark = isDark) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Dimens.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        t(TrKey.REPORT_SAVE_METADATA_TEMPLATE),
                        style = MaterialTheme.typography.titleSmall, color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The field is bound to templateNameInput. The Save button below stays
                    // disabled while this text is blank.
                    DsCompactOutlinedField(
                        value = templateNameInput,
                        onValueChange = { templateNameInput = it },
                        placeholder = t(TrKey.REPORT_METADATA_TEMPLATE_NAME_EXAMPLE),
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    DialogButtonRow {
                        SecondaryButton(
                            t(TrKey.SETTINGS_CANCEL),
                            onClick = { showSaveDialog = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        // The name is trimmed, each of \ / : * ? " < > | becomes "_", and the
                        // result is cut to 64 characters. For example, " Site A/B: 2 " becomes
                        // "Site A_B_ 2". The cleaned name is what save receives and what the audit
                        // and status messages show. The template label keeps the trimmed text as
                        // typed. The saved fields are the header values current when the button is
                        // pressed.
                        PrimaryButton(
                            t(TrKey.COMMON_SAVE),
                            onClick = {
                                val raw = templateNameInput.trim()
                                val safeName = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(64)
                                    .ifEmpty { "report_${System.currentTimeMillis()}" }
                                val tmpl = ReportMetadataTemplate.fromFields(
                                    docName, objName, orgName, executor,
                                    label = templateNameInput.trim(),
                                )
                                ReportMetadataTemplate.save(tmpl, safeName)
                                AuditLogger.log(
                                    AuditAction.TEMPLATE_SAVE,
                                    "${I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_AUDIT_LABEL)}: $safeName",
                                )
                                onStatusMessage(
                                    I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_SAVED_FMT, safeName),
                                )
                                showSaveDialog = false
                                templateNameInput = ""
                            },
                            modifier = Modifier.weight(1f),
                            enabled = templateNameInput.isNotBlank(),
                        )
                    }
                }
            }
        }
    }

    // Both buttons take weight(1f), so they split the row's width equally.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name is prefilled from the organization, or from the document name if the
        // organization is blank. For example, orgName " " and docName "Act 5" give "Act 5". If
        // both are blank, the field starts empty rather than holding whitespace.
        CompactSecondaryButton(
            text = t(TrKey.REPORT_SAVE_METADATA_TEMPLATE),
            onClick = {
                val defaultName = orgName.ifBlank { docName }
                templateNameInput = if (defaultName.isNotBlank()) defaultName else ""
                showSaveDialog = true
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            singleLine = true,
        )

        // This list is read once when first composed and is not refreshed on later recompositions.
        // It is reloaded only when the menu's expanded state changes or an entry is deleted. Each
        // element is destructured below into a base name and a file.
        var savedTemplates by remember { mutableStateOf(ReportMetadataTemplate.listTemplates()) }
        // Reloading the list before toggling picks up templates saved since the last reload,
        // including one just saved from the dialog.
        ExposedDropdownMenuBox(
            expanded = showTemplateDropdown,
            onExpandedChange = {
                savedTemplates = ReportMetadataTemplate.listTemplates()
                showTemplateDropdown = it
            },
            modifier = Modifier.weight(1f),
        ) {
            // The label drops the "▾" character from the translated text and trims it. onClick is
            // empty because the menuAnchor modifier lets ExposedDropdownMenuBox handle taps on
            // this button and toggle the menu.
            CompactPrimaryButton(
                text = t(TrKey.REPORT_METADATA_TEMPLATE_DROPDOWN).replace("▾", "").trim(),
                onClick = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
                singleLine = true,
                expanded = showTemplateDropdown,
            )
            // The menu width is kept between 280 and 360 dp, and long names are cut off with an
            // ellipsis.
            DsExposedDropdownMenu(
                expanded = showTemplateDropdown,
                onDismissRequest = { showTemplateDropdown = false },
                isDark = isDark,
                modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
            ) {
                Column(
                    modifier = Modifier.padding(DsMenuDefaults.contentPadding),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // With no saved templates, a single muted placeholder entry is shown, and
                    // clicking it just closes the menu.
                    if (savedTemplates.isEmpty()) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    t(TrKey.REPORT_NO_METADATA_TEMPLATES),
                                    style = MaterialTheme.typography.bodyMedium, color = DS.textMuted(isDark),
                                )
                            },
                            onClick = { showTemplateDropdown = false },
                            contentPadding = DsMenuDefaults.itemPadding,
                        )
                    }
                    // Each entry's file is loaded here during composition, so recomposing the menu
                    // content reads every file again.
                    savedTemplates.forEach { (baseName, file) ->
                        val tmpl = ReportMetadataTemplate.load(file)
                        // When loading fails and returns null, the entry shows its base name
                        // instead of a display name.
                        val displayName = tmpl?.displayName(baseName) ?: baseName
                        // Clicking an entry whose template could not be loaded closes the menu
                        // without changing any field.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    displayName,
                                    style = MaterialTheme.typography.bodyMedium, color = DS.textPrimary(isDark),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            onClick = {
                                if (tmpl != null) applyTemplate(tmpl)
                                showTemplateDropdown = false
                            },
                            contentPadding = DsMenuDefaults.itemPadding,
                            trailingIcon = {
                                // Кнопка удаления
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .background(DS.dangerFill(isDark), Radius.microShape)
                                        .clickable {
                                            // The list is re-read after the delete so the entry
                                            // disappears from the menu. The audit and status
                                            // messages use the displayName captured before the
                                            // file was removed.
                                            file.delete()
                                            savedTemplates = ReportMetadataTemplate.listTemplates()
                                            AuditLogger.log(
                                                AuditAction.TEMPLATE_DELETE,
                                                "${I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_AUDIT_LABEL)}: $displayName",
                                            )
                                            onStatusMessage(
                                                I18n.string(appLang, TrKey.REPORT_METADATA_TEMPLATE_DELETED_FMT, displayName),
                                            )
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The icon has no content description, so its meaning comes
                                    // only from the danger colours of the box around it.
                                    Icon(
                                        painterResource(Res.drawable.ic_close),
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                        tint = DS.dangerFg(isDark),
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
