package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.reports.parseReportIntervalWire
import com.garvimex.reports.MaskedReportDateTimeField
import com.garvimex.reports.ReportRangeDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.SecondaryButton
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf

// Time filter block of the report panel: the interval checkbox, the period preset
// selector, the date and time pickers and the start and end range fields.
@Composable
@Suppress("KotlinConstantConditions", "UNCHECKED_CAST")
private fun ColumnScope.ReportPreparePanel(
    isDark: Boolean,
    availableTimeFrom: String, availableTimeTo: String,
    timeFrom: String, timeTo: String,
    onTimeFrom: (String) -> Unit,
    onTimeTo: (String) -> Unit,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabledChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DsCheckbox(
            checked = timeFilterEnabled,
            onCheckedChange = onTimeFilterEnabledChange,
            modifier = Modifier.size(20.dp),
            isDark = isDark
        )
        Spacer(Modifier.width(6.dp))
        Text(text = t(TrKey.REPORT_SET_INTERVAL), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
    // When the filter is off, a note says the whole recording period is used, and no range inputs
    // are shown.
    if (!timeFilterEnabled) {
        Spacer(Modifier.height(4.dp))
        Text(text = t(TrKey.REPORT_WHOLE_RECORDING_PERIOD), color = DS.textMuted(isDark).copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
    }
    if (timeFilterEnabled) {
        val availableFromInstant = parseReportIntervalInputStrict(availableTimeFrom)
        val availableToInstant = parseReportIntervalInputStrict(availableTimeTo)
        val fromInstant = parseReportIntervalInputStrict(timeFrom)
        val toInstant = parseReportIntervalInputStrict(timeTo)
        // Preset starts are computed from the available range in seconds, for example 3 * 60 * 60
        // = 10800 for three hours. A null result means no start could be derived.
        val oneHourStart = clampedStart(availableFromInstant, availableToInstant, 60L * 60L)
        val threeHoursStart = clampedStart(availableFromInstant, availableToInstant, 3L * 60L * 60L)
        val sixHoursStart = clampedStart(availableFromInstant, availableToInstant, 6L * 60L * 60L)
        val availableStart = availableFromInstant
        val availableEnd = availableToInstant
        // The first matching branch wins, so when two presets give the same start, "all" is chosen
        // over "1h", "1h" over "3h", and so on. Comparing epochSecond ignores any sub-second
        // difference between the parsed instants. If any needed value fails to parse, the result
        // is "custom".
        val autoPeriod = when {
            fromInstant != null && toInstant != null && availableStart != null && availableEnd != null &&
                fromInstant.epochSecond == availableStart.epochSecond &&
                toInstant.epochSecond == availableEnd.epochSecond -> "all"
            fromInstant != null && toInstant != null && oneHourStart != null && availableEnd != null &&
                fromInstant.epochSecond == oneHourStart.epochSecond &&
                toInstant.epochSecond == availableEnd.epochSecond -> "1h"
            fromInstant != null && toInstant != null && threeHoursStart != null && availableEnd != null &&
                fromInstant.epochSecond == threeHoursStart.epochSecond &&
                toInstant.epochSecond == availableEnd.epochSecond -> "3h"
            fromInstant != null && toInstant != null && sixHoursStart != null && availableEnd != null &&
                fromInstant.epochSecond == sixHoursStart.epochSecond &&
                toInstant.epochSecond == availableEnd.epochSecond -> "6h"
            else -> "custom"
        }
        // Only the value "custom" has an effect. Any other override falls through to autoPeriod,
        // so choosing a preset lets the mode follow the actual times. Choosing Custom keeps the
        // fields open even when the times still match a preset. The override resets to null
        // whenever the available range strings change.
        var presetModeOverride by remember(availableTimeFrom, availableTimeTo) { mutableStateOf<String?>(null) }
        val periodMode = when {
            presetModeOverride == "custom" -> "custom"
            else -> autoPeriod
        }

        // If either available bound fails to parse, the raw strings are shown as given.
        val availableRangeShort =
            if (availableFromInstant != null && availableToInstant != null) {
                "${formatReportIntervalInput(availableFromInstant)} — ${formatReportIntervalInput(availableToInstant)}"
            } else {
                "$availableTimeFrom — $availableTimeTo"
            }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "${t(TrKey.REPORT_AVAILABLE_RANGE_PREFIX)}$availableRangeShort",
            color = DS.textMuted(isDark).copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        var periodExpanded by remember { mutableStateOf(false) }
        val periodLabel = when (periodMode) {
            "1h" -> t(TrKey.REPORT_PERIOD_1H)
            "3h" -> t(TrKey.REPORT_PERIOD_3H)
            "6h" -> t(TrKey.REPORT_PERIOD_6H)
            "all" -> t(TrKey.REPORT_PERIOD_WHOLE)
            else -> t(TrKey.REPORT_PERIOD_CUSTOM)
        }
        Text(
            t(TrKey.REPORT_MEASUREMENT_PERIOD),
            modifier = Modifier.padding(bottom = 4.dp),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        ExposedDropdownMenuBox(
            expanded = periodExpanded,
            onExpandedChange = { periodExpanded = it },
            modifier = Modifier.fillMaxWidth(),
        ) {
            val fieldPaddingDp = 4f
            OutlinedTextField(
                value = periodLabel,
                onValueChange = {},
                readOnly = true,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded)
                },
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(
                    focusedBorderColor = DS.blue(isDark).copy(alpha = 0.7f),
                    unfocusedBorderColor = if (isDark) Color.White.copy(alpha = 0.22f) else Color.Black.copy(alpha = 0.16f),
                    focusedTextColor = DS.textPrimary(isDark),
                    unfocusedTextColor = DS.textPrimary(isDark),
                    cursorColor = DS.blue(isDark),
                    focusedContainerColor = if (isDark) Color.White.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.72f),
                    unfocusedContainerColor = if (isDark) Color.White.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.72f),
                ),
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth()
                    .padding(all = fieldPaddingDp.dp),
            )
            ExposedDropdownMenu(
                expanded = periodExpanded,
                onDismissRequest = { periodExpanded = false },
            ) {
                // If no start can be derived, the times are left unchanged, but the override still
                // leaves "custom". The mode then follows whatever autoPeriod finds.
                DropdownMenuItem(
                    text = { Text(t(TrKey.REPORT_PERIOD_1H), color = DS.textPrimary(isDark)) },
                    onClick = {
                        val start = clampedStart(availableFromInstant, availableToInstant, 60L * 60L)
                        if (start != null && availableToInstant != null) {
                            onTimeFrom(formatReportIntervalInput(start))
                            onTimeTo(formatReportIntervalInput(availableToInstant))
                        }
                        presetModeOverride = "1h"
                        periodExpanded = false
                    },
                )
                DropdownMenuItem(
                    text = { Text(t(TrKey.REPORT_PERIOD_3H), color = DS.textPrimary(isDark)) },
                    onClick = {
                        val start = clampedStart(availableFromInstant, availableToInstant, 3L * 60L * 60L)
                        if (start != null && availableToInstant != null) {
                            onTimeFrom(formatReportIntervalInput(start))
                            onTimeTo(formatReportIntervalInput(availableToInstant))
                        }
                        presetModeOverride = "3h"
                        periodExpanded = false
                    },
                )
                DropdownMenuItem(
                    text = { Text(t(TrKey.REPORT_PERIOD_6H), color = DS.textPrimary(isDark)) },
                    onClick = {
                        val start = clampedStart(availableFromInstant, availableToInstant, 6L * 60L * 60L)
                        if (start != null && availableToInstant != null) {
                            onTimeFrom(formatReportIntervalInput(start))
                            onTimeTo(formatReportIntervalInput(availableToInstant))
                        }
                        presetModeOverride = "6h"
                        periodExpanded = false
                    },
                )
                // This passes the raw available strings rather than reformatted instants.
                // autoPeriod still reports "all" when both strings parse to the available bounds.
                DropdownMenuItem(
                    text = { Text(t(TrKey.REPORT_PERIOD_WHOLE), color = DS.textPrimary(isDark)) },
                    onClick = {
                        onTimeFrom(availableTimeFrom)
                        onTimeTo(availableTimeTo)
                        presetModeOverride = "all"
                        periodExpanded = false
                    },
                )
                // Only the override changes here. The times stay as they were, and the custom
                // fields appear below.
                DropdownMenuItem(
                    text = { Text(t(TrKey.REPORT_PERIOD_CUSTOM), color = DS.textPrimary(isDark)) },
                    onClick = {
                        presetModeOverride = "custom"
                        periodExpanded = false
                    },
                )
            }
        }
        // The date pickers, the typed fields and the Min/Max buttons exist only in custom mode.
        if (periodMode == "custom") {
            val zone = ZoneId.systemDefault()
            // The From pickers are keyed on timeTo because fromPickerMax depends on it. Any change
            // to the end closes an open From dialog, so it never keeps a stale upper bound.
            var showFromDatePicker by remember(availableTimeFrom, availableTimeTo, timeTo) { mutableStateOf(false) }
            var showFromTimePicker by remember(availableTimeFrom, availableTimeTo, timeTo) { mutableStateOf(false) }
            // pendingFrom holds the date confirmed in the date dialog until the time dialog
            // confirms or dismisses. Either outcome clears it.
            var pendingFrom by remember(availableTimeFrom, availableTimeTo) { mutableStateOf<LocalDate?>(null) }
            // The To pickers are keyed on timeFrom for the same reason: toPickerMin depends on it.
            var showToDatePicker by remember(availableTimeFrom, availableTimeTo, timeFrom) { mutableStateOf(false) }
            var showToTimePicker by remember(availableTimeFrom, availableTimeTo, timeFrom) { mutableStateOf(false) }
            var pendingTo by remember(availableTimeFrom, availableTimeTo) { mutableStateOf<LocalDate?>(null) }
            // The start may not be picked later than the current end. For example, with the
            // available end at 18:00 and timeTo at 15:00, the From picker max is 15:00. If timeTo
            // does not parse, the available end is used.
            val fromPickerMax = if (availableFromInstant != null && availableToInstant != null) {
                val t = parseReportIntervalWire(timeTo)
                if (t != null) minOf(availableToInstant, t) else availableToInstant
            } else {
                null
            }
            // This mirrors fromPickerMax: the end may not be picked earlier than the current
            // start, and the available start is used if timeFrom does not parse.
            val toPickerMin = if (availableFromInstant != null && availableToInstant != null) {
                val f = parseReportIntervalWire(timeFrom)
                if (f != null) maxOf(availableFromInstant, f) else availableFromInstant
            } else {
                null
            }
            // This is false when the current end lies before the available start, which leaves the
            // From picker an empty range.
            val canPickFromSpecific = availableFromInstant != null && availableToInstant != null &&
                fromPickerMax != null && !availableFromInstant.isAfter(fromPickerMax)
            val canPickToSpecific = availableFromInstant != null && availableToInstant != null &&
                toPickerMin != null && !toPickerMin.isAfter(availableToInstant)
            // Confirming a date does not set the time directly. It stores the date and opens the
            // time wheel, so the start changes only after both steps.
            if (showFromDatePicker && availableFromInstant != null && fromPickerMax != null) {
                val initial = parseReportIntervalWire(timeFrom) ?: availableFromInstant
                ReportRangeDatePickerDialog(
                    initialInstant = initial,
                    minInstant = availableFromInstant,
                    maxInstant = fromPickerMax,
                    isDark = isDark,
                    onDismiss = { showFromDatePicker = false },
                    onConfirm = { date ->
                        pendingFrom = date
                        showFromDatePicker = false
                        showFromTimePicker = true
                    },
                )
            }
            // The time wheel is limited to where the chosen day overlaps the allowed instants. For
            // example, if the available start is 14:30 on that day and the max is on a later day,
            // the wheel spans 14:30:00 to 23:59:59.999.
            if (showFromTimePicker && pendingFrom != null && availableFromInstant != null && fromPickerMax != null) {
                val day = pendingFrom!!
                val dayStart = day.atStartOfDay(zone).toInstant()
                // This is the last millisecond of the day. It is derived from the next day's start
                // in the zone, so days made shorter or longer by offset changes are still bounded
                // correctly.
                val dayEnd = day.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000).toInstant()
                val clampMin = maxOf(availableFromInstant, dayStart)
                val clampMax = minOf(fromPickerMax, dayEnd)
                // lo and hi are ordered as instants even when clampMin falls after clampMax. That
                // happens when the allowed range does not overlap the chosen day.
                val lo = minOf(clampMin, clampMax)
                val hi = maxOf(clampMin, clampMax)
                val minTime = lo.atZone(zone).toLocalTime()
                val maxTime = hi.atZone(zone).toLocalTime()
                // The wheel starts at the current start's time of day, even if that start is on
                // another date. If timeFrom does not parse, it starts at the earliest allowed
                // time.
                val initialTime = parseReportIntervalWire(timeFrom)?.atZone(zone)?.toLocalTime() ?: minTime
                ReportTimeSecondsWheelDialog(
                    initialTime = initialTime,
                    minTime = minTime,
                    maxTime = maxTime,
                    isDark = isDark,
                    onDismiss = {
                        showFromTimePicker = false
                        pendingFrom = null
                    },
                    onConfirm = { time ->
                        val selected = day.atTime(time).atZone(ZoneId.systemDefault()).toInstant()
                        onTimeFrom(formatReportIntervalInput(selected))
                        presetModeOverride = "custom"
                        showFromTimePicker = false
                        pendingFrom = null
                    },
                )
            }
            // The To date dialog allows dates from the current start up to the available end.
            if (showToDatePicker && toPickerMin != null && availableToInstant != null) {
                val initial = parseReportIntervalWire(timeTo) ?: toPickerMin
                ReportRangeDatePickerDialog(
                    initialInstant = initial,
                    minInstant = toPickerMin,
                    maxInstant = availableToInstant,
                    isDark = isDark,
                    onDismiss = { showToDatePicker = false },
                    onConfirm = { date ->
                        pendingTo = date
                        showToDatePicker = false
                        showToTimePicker = true
                    },
                )
            }
            // This is the same day-clamping as the From time wheel, bounded below by toPickerMin
            // and above by the available end.
            if (showToTimePicker && pendingTo != null && toPickerMin != null && availableToInstant != null) {
                val day = pendingTo!!
                val dayStart = day.atStartOfDay(zone).toInstant()
                val dayEnd = day.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000).toInstant()
                val clampMin = maxOf(toPickerMin, dayStart)
                val clampMax = minOf(availableToInstant, dayEnd)
                val lo = minOf(clampMin, clampMax)
                val hi = maxOf(clampMin, clampMax)
                val minTime = lo.atZone(zone).toLocalTime()
                val maxTime = hi.atZone(zone).toLocalTime()
                // The wheel starts at the current end's time of day, or at the earliest allowed
                // time if timeTo does not parse.
                val initialTime = parseReportIntervalWire(timeTo)?.atZone(zone)?.toLocalTime() ?: minTime
                ReportTimeSecondsWheelDialog(
                    initialTime = initialTime,
                    minTime = minTime,
                    maxTime = maxTime,
                    isDark = isDark,
                    onDismiss = {
                        showToTimePicker = false
                        pendingTo = null
                    },
                    onConfirm = { time ->
                        val selected = day.atTime(time).atZone(ZoneId.systemDefault()).toInstant()
                        onTimeTo(formatReportIntervalInput(selected))
                        presetModeOverride = "custom"
                        showToTimePicker = false
                        pendingTo = null
                    },
                )
            }
            // This gates only the Min and Max buttons. The typed fields stay editable even when
            // the available range does not parse.
            val fieldsEnabled = availableFromInstant != null && availableToInstant != null
            Spacer(Modifier.height(8.dp))
            // Typing marks the mode as custom before forwarding the value. Otherwise a typed value
            // that happens to match a preset would switch the mode and hide these fields.
            MaskedReportDateTimeField(
                label = t(TrKey.REPORT_FROM_DATETIME_LABEL),
                value = timeFrom,
                onValueChange = { value ->
                    presetModeOverride = "custom"
                    onTimeFrom(value)
                },
                isDark = isDark,
                datePickerEnabled = canPickFromSpecific,
                onDateIconClick = { showFromDatePicker = true },
            )
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Min copies the raw available start string into the start field.
                SecondaryButton(
                    text = t(TrKey.REPORT_MIN_SHORT),
                    onClick = {
                        presetModeOverride = "custom"
                        onTimeFrom(availableTimeFrom)
                    },
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                    enabled = fieldsEnabled,
                )
                // Max copies the available end into the start field, which makes the start equal
                // to the available end.
                SecondaryButton(
                    text = t(TrKey.REPORT_MAX_SHORT),
                    onClick = {
                        presetModeOverride = "custom"
                        onTimeFrom(availableTimeTo)
                    },
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                    enabled = fieldsEnabled,
                )
            }
            Spacer(Modifier.height(8.dp))
            MaskedReportDateTimeField(
                label = t(TrKey.REPORT_TO_DATETIME_LABEL),
                value = timeTo,
                onValueChange = { value ->
                    presetModeOverride = "custom"
                    onTimeTo(value)
                },
                isDark = isDark,
                datePickerEnabled = canPickToSpecific,
                onDateIconClick = { showToDatePicker = true },
            )
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Min copies the available start into the end field.
                SecondaryButton(
                    text = t(TrKey.REPORT_MIN_SHORT),
                    onClick = {
                        presetModeOverride = "custom"
                        onTimeTo(availableTimeFrom)
                    },
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                    enabled = fieldsEnabled,
                )
                SecondaryButton(
                    text = t(TrKey.REPORT_MAX_SHORT),
                    onClick = {
                        presetModeOverride = "custom"
                        onTimeTo(availableTimeTo)
                    },
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                    enabled = fieldsEnabled,
                )
            }
        }
    }

}
