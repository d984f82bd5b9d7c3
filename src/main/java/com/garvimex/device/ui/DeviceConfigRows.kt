/*
 * Compose rows for the device config card: a checkbox with a clickable label, and a titled pair of
 * date and time fields, each with a calendar icon button. The composables hold no state. Values
 * come in as strings, and every edit or click goes back out through the callbacks. The caller
 * therefore owns any input masking, the opening of pickers and the storing of results. One flag,
 * fieldsEnabled, makes both fields read-only and stops both picker buttons from taking clicks.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.HoverInfoIcon
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_calendar
import org.jetbrains.compose.resources.painterResource

/** A checkbox with its label (the label toggles it too) and an optional hover hint. */
@Composable
fun DeviceDsCheckRow(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    infoPopup: String? = null,
    enabled: Boolean = true,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DsCheckbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled, isDark = isDark)
        // The label has its own clickable that sends the negated checked value, so clicking the
        // text works like clicking the box. The same enabled flag is passed to both, so when it is
        // false neither one reacts.
        Text(
            label,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.clickable(enabled = enabled) { onCheckedChange(!checked) },
        )
        // The hint icon is added only when a text is given; null leaves just the box and the
        // label.
        if (infoPopup != null) HoverInfoIcon(infoPopup, isDark)
    }
}

/**
 * A titled pair of typed fields, date then time. Each field has a button that opens its picker;
 * the buttons are tagged "<title>-date" and "<title>-time".
 */
@Composable
fun DeviceDateTimeInputRow(
    title: String,
    dateValue: String,
    timeValue: String,
    onDateChange: (String) -> Unit,
    onTimeChange: (String) -> Unit,
    onDateClick: () -> Unit,
    onTimeClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    fieldsEnabled: Boolean = true,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both fields take weight 1f, so they split the row's width equally. When
            // fieldsEnabled is false the field becomes read-only, and its picker button no longer
            // takes clicks.
            DsCompactOutlinedField(
                value = dateValue,
                onValueChange = onDateChange,
                isDark = isDark,
                modifier = Modifier.weight(1f),
                placeholder = "dd.mm.yy",
                readOnly = !fieldsEnabled,
                textStyle = MaterialTheme.typography.bodySmall,
                trailingIcon = { PickerButton(fieldsEnabled, "$title-date", onDateClick, isDark) },
            )
            DsCompactOutlinedField(
                value = timeValue,
                onValueChange = onTimeChange,
                isDark = isDark,
                modifier = Modifier.weight(1f),
                placeholder = "hh:mm:ss",
                readOnly = !fieldsEnabled,
                textStyle = MaterialTheme.typography.bodySmall,
                trailingIcon = { PickerButton(fieldsEnabled, "$title-time", onTimeClick, isDark) },
            )
        }
    }
}

/**
 * A 16 dp calendar icon used as a field's trailing button. The testTag lets UI tests find it by
 * the tag the caller built from the title. Its contentDescription is null, so no label is given to
 * accessibility services.
 */
@Composable
private fun PickerButton(enabled: Boolean, tag: String, onClick: () -> Unit, isDark: Boolean) {
    Icon(
        painter = painterResource(Res.drawable.ic_calendar),
        contentDescription = null,
        tint = DS.textMuted(isDark),
        modifier = Modifier.size(16.dp).testTag(tag).clickable(enabled = enabled, onClick = onClick),
    )
}
