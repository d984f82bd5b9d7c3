package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.InterfaceSettings
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/** The settings page: category list on the left, the chosen category's header and content on the right. */
@Composable
fun SettingsScreen(isDark: Boolean) {
    var selected by remember { mutableStateOf(SettingsCategory.Interface) }
    Row(Modifier.fillMaxSize().padding(16.dp)) {
        SettingsCategoryNav(selected = selected, onSelect = { selected = it }, isDark = isDark)
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsCategoryHeader(selected, isDark)
            when (selected) {
                SettingsCategory.Interface -> InterfaceSettingsSection(isDark)
                SettingsCategory.Updates -> SettingsUpdatesSection(isDark)
                else -> SettingsEmptyState(t(TrKey.SETTINGS_EMPTY), isDark)
            }
        }
    }
}

@Composable
private fun InterfaceSettingsSection(isDark: Boolean) {
    val uiMode by InterfaceSettings.uiMode.collectAsState()
    val dark by InterfaceSettings.isDark.collectAsState()
    val language by InterfaceSettings.language.collectAsState()
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (UiModePrefs.isDesktopUiModeSupported()) {
                ChoiceRow(
                    t(TrKey.SETTINGS_UI_MODE),
                    listOf(UiMode.SIMPLE to t(TrKey.SETTINGS_UI_MODE_SIMPLE), UiMode.PRO to "PRO"),
                    uiMode, InterfaceSettings::setUiMode, isDark,
                )
            }
            ChoiceRow(
                t(TrKey.SETTINGS_APPEARANCE),
                listOf(false to t(TrKey.SETTINGS_APPEARANCE_LIGHT), true to t(TrKey.SETTINGS_APPEARANCE_DARK)),
                dark, InterfaceSettings::setDark, isDark,
            )
            // Each language is named in itself, so it can be found whatever the current one is.
            ChoiceRow(
                t(TrKey.SETTINGS_LANGUAGE),
                listOf(AppLanguage.RU to "Русский", AppLanguage.EN to "English"),
                language, InterfaceSettings::setLanguage, isDark,
            )
        }
    }
}

/** A label and one button per option; the chosen option is the primary one. */
@Composable
private fun <T> ChoiceRow(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    isDark: Boolean,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(label, Modifier.weight(1f), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodyMedium)
        options.forEach { (value, text) ->
            if (value == selected) PrimaryButton(text = text, onClick = {})
            else SecondaryButton(text = text, onClick = { onSelect(value) }, isDark = isDark)
        }
    }
}
