package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.LoggerTemplate
import com.garvimex.t
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import java.io.File

// Items of the template dropdown: a placeholder when no templates are saved,
// then one entry per saved template that applies it to the form state.
@Composable
private fun ColumnScope.templateDropdownItems(
    savedTemplates: MutableState<List<Pair<String, File>>>,
    isDark: Boolean,
    templateExpanded: MutableState<Boolean>,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    showBlinking: MutableState<Boolean>,
    appLang: AppLanguage,
    periodOptions: List<String>,
    saveStatus: MutableState<String>
) {
    Column(
        modifier             = Modifier.padding(DsMenuDefaults.contentPadding),
        verticalArrangement  = Arrangement.spacedBy(2.dp),
        horizontalAlignment  = Alignment.Start,
    ) {
        // The placeholder only shows when the list is empty, and clicking it just closes the menu.
        if (savedTemplates.value.isEmpty()) {
            DropdownMenuItem(
                text         = { noTemplatesLabel(isDark) },
                onClick      = { templateExpanded.value = false },
                contentPadding = DsMenuDefaults.itemPadding,
            )
        }
        savedTemplates.value.forEach { (tplName, file) ->
            val displayName = LoggerTemplate.load(file)?.name?.takeIf { it.isNotBlank() } ?: tplName
            DropdownMenuItem(
                text         = { templateLabel(isDark, displayName) },
                onClick      = {
                    LoggerTemplate.load(file)?.let {
                        // The file is read again on click rather than reusing the earlier load, so
                        // the applied values match the file as it is now. If that load returns
                        // null, nothing is applied, but the menu still closes.
                        applyTemplate(
                            periodOptions,
                            appLang,
                            name,
                            period,
                            periodCustom,
                            recType,
                            startType,
                            showBlinking,
                            saveStatus,
                            it,
                        )
                    }
                    templateExpanded.value = false
                },
                trailingIcon = {
                    templateTrailingIcon(isDark, file, appLang, displayName, savedTemplates, saveStatus)
                },
                contentPadding = DsMenuDefaults.itemPadding,
            )
        }
    }
}

/**
 * The anchor button and template menu both share templateExpanded. Any item click or a dismissal
 * sets it to false.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.templateDropdownBox(
    savedTemplates: MutableState<List<Pair<String, File>>>,
    isDark: Boolean,
    templateExpanded: MutableState<Boolean>,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    showBlinking: MutableState<Boolean>,
    appLang: AppLanguage,
    periodOptions: List<String>,
    saveStatus: MutableState<String>
) {
    // Убираем символ ▾ из строки перевода
    val menuTitle = t(TrKey.CONFIG_TEMPLATE_DROPDOWN).replace("▾", "").trim()
    // The button's own onClick does nothing. The menuAnchor modifier hands clicks to the enclosing
    // ExposedDropdownMenuBox, and the expanded flag only drives the chevron.
    CompactPrimaryButton(
        text        = menuTitle,
        onClick     = {},
        modifier    = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        showChevron = true,
        expanded    = templateExpanded.value,
    )
    // Menu width is held between 280 and 360 dp so long template names neither shrink nor stretch
    // it unbounded.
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
            showBlinking = showBlinking,
            appLang = appLang,
            periodOptions = periodOptions,
            saveStatus = saveStatus,
        )
    }
}
