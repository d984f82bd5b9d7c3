package com.garvimex.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvimex.reports.reportWireFromDateAndTime
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

@Composable
private fun PresetTrailingIcon(presetExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = readPresetExpanded(presetExpanded))
}

/**
 * Builds the preset menu: four fixed presets plus a manual entry. Each onClick is remembered
 * against the values it captures, so the same lambda is reused across recompositions until one of
 * those values changes.
 */
@Composable
private fun ColumnScope.PresetMenuItems(
    presetModeOverride: MutableState<String?>,
    onTimeFrom: (String) -> Unit,
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    availableTimeTo: String,
    availableTo: Instant,
    availableFrom: Instant,
    isDark: Boolean,
    presetExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { PresetLabel0(isDark) },
        onClick = remember(presetModeOverride, onTimeFrom, availableTimeFrom, onTimeTo, availableTimeTo) {
            {
                // This first preset hands over availableTimeFrom and availableTimeTo as the
                // strings they already are. The other presets get the Instant bounds instead.
                applyPresetFirst(
                    onTimeFrom,
                    availableTimeFrom,
                    onTimeTo,
                    availableTimeTo,
                    presetModeOverride,
                    presetExpanded,
                )
            }
        },
    )
    // Presets two to four take the same Instant bounds and differ only in the apply function they
    // call.
    DropdownMenuItem(
        text = { PresetLabel2(isDark) },
        onClick = remember(presetModeOverride, availableTo, availableFrom, onTimeFrom, onTimeTo) {
            {
                applyPresetSecond(
                    availableTo,
                    availableFrom,
                    onTimeFrom,
                    onTimeTo,
                    presetModeOverride,
                    presetExpanded,
                )
            }
        },
    )
    DropdownMenuItem(
        text = { PresetLabel4(isDark) },
        onClick = remember(presetModeOverride, availableTo, availableFrom, onTimeFrom, onTimeTo) {
            {
                applyPresetThird(
                    availableTo,
                    availableFrom,
                    onTimeFrom,
                    onTimeTo,
                    presetModeOverride,
                    presetExpanded,
                )
            }
        },
    )
    DropdownMenuItem(
        text = { PresetLabel6(isDark) },
        onClick = remember(presetModeOverride, availableTo, availableFrom, onTimeFrom, onTimeTo) {
            {
                applyPresetFourth(
                    availableTo,
                    availableFrom,
                    onTimeFrom,
                    onTimeTo,
                    presetModeOverride,
                    presetExpanded,
                )
            }
        },
    )
    // Switches to manual interval entry and closes the menu.
    DropdownMenuItem(
        text = { PresetLabel8(isDark) },
        onClick = remember(presetModeOverride) {
            {
                setPresetModeOverride(presetModeOverride, "custom")
                setPresetExpanded(presetExpanded, false)
            }
        },
    )
}

// Keeps the picked start date and moves on to the start time picker.
private fun onFromDatePicked(
    pendingPickFromDate: MutableState<LocalDate?>,
    showPickFromDate: MutableState<Boolean>,
    showPickFromTime: MutableState<Boolean>,
    d: LocalDate,
) {
    setPendingPickFromDate(pendingPickFromDate, d)
    setShowPickFromDate(showPickFromDate, false)
    // The date is held in pending state because the time picker needs it later to build the full
    // value.
    setShowPickFromTime(showPickFromTime, true)
}

/**
 * Second step of picking the start: joins the date picked earlier with time t into one wire
 * string.
 */
private fun onFromTimePicked(
    d: LocalDate,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    // The value goes through onTimeFromCustom along with presetModeOverride rather than straight
    // to onTimeFrom.
    onTimeFromCustom(onTimeFrom, presetModeOverride, reportWireFromDateAndTime(d, t))
    // Runs only after the value is built from d.
    dismissFromTimePick(showPickFromTime, pendingPickFromDate)
}

// Keeps the picked end date and moves on to the end time picker.
private fun onToDatePicked(
    pendingPickToDate: MutableState<LocalDate?>,
    showPickToDate: MutableState<Boolean>,
    showPickToTime: MutableState<Boolean>,
    d: LocalDate,
) {
    setPendingPickToDate(pendingPickToDate, d)
    setShowPickToDate(showPickToDate, false)
    setShowPickToTime(showPickToTime, true)
}

/**
 * Second step of picking the end, mirroring onFromTimePicked.
 */
private fun onToTimePicked(
    d: LocalDate,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    onTimeToCustom(onTimeTo, presetModeOverride, reportWireFromDateAndTime(d, t))
    dismissToTimePick(showPickToTime, pendingPickToDate)
}
