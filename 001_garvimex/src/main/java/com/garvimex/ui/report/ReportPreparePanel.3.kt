package com.garvimex.ui.report

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsTextFieldVariant
import java.time.Instant
import kotlin.math.max

private fun fromStartPicked(
    availableTimeFrom: String,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String>
) = onTimeFromCustom(onTimeFrom, presetModeOverride, availableTimeFrom)

/**
 * Despite the name, this sets the start (onTimeFrom) to the end of the available range.
 */
private fun fromEndPicked(
    availableTimeTo: String,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String>
) = onTimeFromCustom(onTimeFrom, presetModeOverride, availableTimeTo)

private fun toStartPicked(
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String>
) = onTimeToCustom(onTimeTo, presetModeOverride, availableTimeFrom)

private fun toEndPicked(
    availableTimeTo: String,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String>
) = onTimeToCustom(onTimeTo, presetModeOverride, availableTimeTo)

/** Start no earlier than [availableFrom] and no earlier than [availableTo] minus [windowSec]; null if either bound is missing. */
private fun clampedStart(availableFrom: Instant?, availableTo: Instant?, windowSec: Long): Instant? {
    val start = availableFrom ?: return null
    val end = availableTo ?: return null
    // With availableFrom at epoch 1000, availableTo at 5000 and a 3600 s window, this gives
    // max(1000, 1400) = 1400. A window wider than the range falls back to availableFrom.
    val targetEpoch = max(start.epochSecond, end.epochSecond - windowSec)
    return Instant.ofEpochSecond(targetEpoch)
}

internal fun onTimeFromCustom(
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String>,
    formatted: String
) {
    // The mode is switched to "custom" before the callback, so anything reading presetModeOverride
    // during it already sees "custom".
    presetModeOverride.value = "custom"
    onTimeFrom(formatted)
}

internal fun onTimeToCustom(
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String>,
    formatted: String
) {
    presetModeOverride.value = "custom"
    onTimeTo(formatted)
}

@Composable
private fun ExposedDropdownMenuBoxScope.reportPresetDropdown(
    presetLabel: String,
    isDark: Boolean,
    expanded: MutableState<Boolean>,
    presetModeOverride: MutableState<String>,
    onTimeFrom: (String) -> Unit,
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    availableTimeTo: String,
    availableTo: Instant?,
    availableFrom: Instant?
) {
    // Read-only with a no-op onValueChange, so the text only follows presetLabel. Tapping the
    // anchor just toggles the menu.
    DsCompactOutlinedField(
        value = presetLabel,
        onValueChange = {},
        isDark = isDark,
        labelTypography = MaterialTheme.typography.bodySmall,
        variant = DsTextFieldVariant.Threshold,
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        readOnly = true,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
        }
    )
    DsExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
        isDark = isDark
    ) {
        fillReportPresetMenuItems(
            presetModeOverride = presetModeOverride,
            onTimeFrom = onTimeFrom,
            availableTimeFrom = availableTimeFrom,
            onTimeTo = onTimeTo,
            availableTimeTo = availableTimeTo,
            availableTo = availableTo,
            availableFrom = availableFrom,
            isDark = isDark,
            expanded = expanded
        )
    }
}
