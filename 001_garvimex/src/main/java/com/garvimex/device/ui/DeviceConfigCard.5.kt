package com.garvimex.device.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.device.DeviceConfig
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu

@Composable
private fun ExposedDropdownMenuBoxScope.RecordTypeField(
    isDark: Boolean,
    recType: MutableState<DeviceConfig.RecordType>,
    recExpanded: MutableState<Boolean>,
) {
    // The field is read-only and anchored as PrimaryNotEditable, so tapping it opens the menu
    // instead of taking typed text. The record type changes only through a menu item.
    DsCompactOutlinedField(
        value = localizedTitle(recType.readRecType()),
        onValueChange = { recTypeFieldChanged(it) },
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
        // UNKNOWN is left out of the menu, so a user can only pick a concrete record type. A state
        // already holding UNKNOWN still shows its title in the field above until a real type is
        // chosen.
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

/**
 * The text is discarded because the start value is set only through menu selection.
 */
private fun startRowFieldChanged(it: String) = Unit
/**
 * Whatever expanded value the dropdown box requests is stored unchanged.
 */
private fun onStartExpandedChanged(stExpanded: MutableState<Boolean>, it: Boolean) {
    stExpanded.writeStExpanded(it)
}
private fun startFieldChanged(it: String) = Unit
private fun selectStartType(
    st: DeviceConfig.StartType,
    startType: MutableState<DeviceConfig.StartType>,
    stExpanded: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
) {
    startType.writeStartType(st)
    stExpanded.writeStExpanded(false)
    // Only the TIME start type fills in the alarm and stop date and time fields. Other start types
    // leave those fields as they are. The choice is stored and the menu closed first, whatever the
    // schedule step does.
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
    ExposedDropdownMenuDefaults.TrailingIcon(stExpanded.readStExpanded())
}
