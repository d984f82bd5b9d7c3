/*
 * Builds the report preparation panel in Compose. The user chooses channels, derived dew point and
 * absolute humidity columns, per-channel threshold filters, sessions, a time interval, the report
 * text fields and the report sections, then starts a PDF, HTML, XLS or CSV export. Two public
 * ReportPreparePanel overloads arrange the same private blocks in different layouts: one takes
 * channels as name/unit pairs and shows numbered groups, and the other is a ColumnScope extension
 * that takes ChannelData and wraps each block in InnerContainer. The caller owns the report
 * values, and most edits go back through the on… callbacks. Purely visual state stays local in
 * remember: dropdown expansion, picker visibility, pending picked dates and the "custom" preset
 * override inside timeRangeOptions.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.device.data.ChannelData
import com.garvimex.device.data.SensorKind
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.MaskedReportDateTimeField
import com.garvimex.reports.ReportRangeDatePickerDialog
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.reports.parseReportIntervalWire
import com.garvimex.reports.reportWireFromDateAndTime
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppSlate
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import kotlin.math.max

/**
 * Overload that takes channels as name/unit pairs. With embeddedInSection it renders the numbered
 * groups (channels with derived columns and thresholds, time and session filters, report text,
 * report sections) in a plain Column. Otherwise it renders only a heading inside an AppCard. In
 * both layouts the export block is appended when showExportSection is true. The content lambda
 * below is shared by both containers, so the two layouts differ only in the embedded branch and in
 * the wrapper.
 */
@Composable
fun ReportPreparePanel(
    isDark: Boolean,
    embeddedInSection: Boolean = false,
    compactExportButtons: Boolean = false,
    showExportSection: Boolean = true,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    channels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    onChannelSelected: (List<Boolean>) -> Unit,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    availableTimeFrom: String,
    availableTimeTo: String,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
    status: String,
    onGenerate: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    deviceHasHazard: Boolean = false,
    onApplyFiltersFromDevice: () -> Unit = {},
    showMetadataTemplates: Boolean = true,
    onStatusMessage: (String) -> Unit = {},
    exportSectionModifier: Modifier = Modifier,
) {
    // With no channels there is nothing to deselect, so export is not blocked.
    val anyChannelSelected = channels.isEmpty() || channelSelected.take(channels.size).any { it }
    // anyChannelSelected reads only the first channels.size selection entries, so extra trailing
    // entries cannot unblock export. For two channels and [false, false, true], take(2) gives
    // [false, false] and export stays disabled. canExport is the same value, kept separate because
    // ReportExportSection takes one flag for its warning and another for enabling its buttons.
    val canExport = anyChannelSelected

    // Typed as a ColumnScope lambda so the same children can be placed in the plain Column or in
    // AppCard. Both branches at the end of this function pass it as content.
    val content: @Composable ColumnScope.() -> Unit = {
            if (embeddedInSection) {
                // Gets the anyChannelSelected computed above, so the red notice under the channel
                // list and the disabled export buttons come from the same value.
                ChannelSelectionSection(
                    isDark = isDark,
                    anyChannelSelected = anyChannelSelected,
                    canShowDerivedHygro = canShowDerivedHygro,
                    channels = channels,
                    channelFilters = channelFilters,
                    channelSelected = channelSelected,
                    onChannelSelected = onChannelSelected,

                    dewPointInfo = dewPointInfo,
                    includeDerivedDewPoint = includeDerivedDewPoint,
                    onIncludeDerivedDewPoint = onIncludeDerivedDewPoint,
                    includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
                    onIncludeDerivedAbsoluteHumidity = onIncludeDerivedAbsoluteHumidity,
                    deviceHasHazard = deviceHasHazard,
                    onApplyFiltersFromDevice = onApplyFiltersFromDevice,
                )

                // The numbered headings in this branch are literal strings, not t(TrKey…) lookups,
                // so they do not change with the translated labels used by the inner blocks.
                Text("2. Фильтры экспорта", fontWeight = FontWeight.SemiBold)
                // timeRangeOptions keeps its own preset override and picker flags in remember.
                // This panel passes only the bound strings and their setters.
                timeRangeOptions(
                    isDark = isDark,
                    timeFilterEnabled = timeFilterEnabled,
                    onTimeFilterEnabledChange = onTimeFilterEnabled,
                    timeFrom = timeFrom,
                    onTimeFrom = onTimeFrom,
                    timeTo = timeTo,
                    onTimeTo = onTimeTo,
                    availableTimeFrom = availableTimeFrom,
                    availableTimeTo = availableTimeTo,
                )

                // Only counts reach the sessions block here. The choosing itself happens in
                // whatever onPickSessions opens.
                SessionsSection(
                    isDark = isDark,
                    selectedSessionCount = selectedSessionCount,
                    totalSessionCount = totalSessionCount,
                    onPickSessions = onPickSessions,
                )

                Text("3. Текст отчета", fontWeight = FontWeight.SemiBold)
                // This overload shows the template toolbar by default (showMetadataTemplates
                // defaults to true), while the ColumnScope overload defaults it to false.
                ReportMetadataSection(
                    isDark = isDark,
                    showTemplates = showMetadataTemplates,
                    docName = docName,
                    onDocName = onDocName,
                    objName = objName,
                    onObjName = onObjName,
                    orgName = orgName,
                    onOrgName = onOrgName,
                    executor = executor,
                    onExecutor = onExecutor,
                    onStatusMessage = onStatusMessage,
                )

                Text("4. Состав отчета", fontWeight = FontWeight.SemiBold)
                // The four include flags are shown as checkboxes in a fixed order: summary, chart,
                // data table, violations.
                ReportSectionToggles(
                    isDark = isDark,
                    includeSummary = includeSummary,
                    onIncludeSummary = onIncludeSummary,
                    includeChart = includeChart,
                    onIncludeChart = onIncludeChart,
                    includeTable = includeTable,
                    onIncludeTable = onIncludeTable,
                    includeViolations = includeViolations,
                    onIncludeViolations = onIncludeViolations,
                )
            } else {
                // Non-embedded mode shows only this heading before the export block. Channel,
                // filter, metadata and section controls are not rendered in that mode.
                Text(
                    "Подготовка отчета",
                    color = AppSlate(isDark),
                    fontWeight = FontWeight.SemiBold,
            )
        }

        if (showExportSection) {
            // exportSectionModifier is applied only to the export block's Column, not to the whole
            // panel.
            ReportExportSection(
                isDark = isDark,
                anyChannelSelected = anyChannelSelected,
                canExport = canExport,
                compactExportButtons = compactExportButtons,
                onGenerate = onGenerate,
                onExportCsv = onExportCsv,
                onExportPdf = onExportPdf,
                onExportXls = onExportXls,
                modifier = exportSectionModifier,
            )
        }
    }

    // Embedded mode uses a bare Column so the panel sits inside the host section without a card of
    // its own.
    if (embeddedInSection) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    } else {
        // Standalone mode wraps the same content in an AppCard that fills the width.
        AppCard(
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            content = content,
        )
    }
}

// Section 1 of the top-level panel: the channel list, the derived dew point and absolute humidity
// rows (only when the channels allow them) and the threshold filters.
@Composable
private fun ColumnScope.ChannelSelectionSection(
    isDark: Boolean,
    anyChannelSelected: Boolean,
    canShowDerivedHygro: Boolean,
    channels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    onChannelSelected: (List<Boolean>) -> Unit,
    dewPointInfo: String,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    deviceHasHazard: Boolean,
    onApplyFiltersFromDevice: () -> Unit,
) {
    // ChannelSelectionColumn adds its own translated channel heading, so this numbered title is
    // followed by a second, smaller one.
    Text("1. Каналы", fontWeight = FontWeight.SemiBold)
    ChannelSelectionColumn(
        isDark = isDark,
        channels = channels,
        channelSelected = channelSelected,
        onChannelSelected = onChannelSelected,
        channelFilters = channelFilters,
        anyChannelSelected = anyChannelSelected,
    )
    // The caller decides whether the derived hygrometric rows appear. The ColumnScope overload
    // works this out itself from the channel kinds.
    if (canShowDerivedHygro) {
        Spacer(Modifier.height(8.dp))
        DewPointAndHumidityRows(
            isDark = isDark,
            includeDerivedDewPoint = includeDerivedDewPoint,
            onIncludeDerivedDewPoint = onIncludeDerivedDewPoint,
            dewPointInfo = dewPointInfo,
            includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
            onIncludeDerivedAbsoluteHumidity = onIncludeDerivedAbsoluteHumidity,
        )
    }
    Spacer(Modifier.height(8.dp))
    // The threshold block is shown even with no channels; in that case it renders only a hint to
    // load data.
    HazardThresholdsSection(
        channels = channels,
        isDark = isDark,
        deviceHasHazard = deviceHasHazard,
        onApplyFiltersFromDevice = onApplyFiltersFromDevice,
        channelFilters = channelFilters,
        channelSelected = channelSelected,
    )
}

/**
 * Reads expansion through readPresetExpanded, so the icon flips whenever presetExpanded.value
 * changes.
 */
@Composable
private fun PresetTrailingIcon(presetExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = readPresetExpanded(presetExpanded))
}

/**
 * Menu content for a period preset dropdown. The whole, 1h, 3h and 6h items clear the override so
 * the shown mode can be derived from the new bounds. The custom item sets the override to "custom"
 * and leaves the bounds as they are. Each onClick lambda is remembered with the values it reads as
 * keys, so it is rebuilt when the bounds or callbacks change.
 */
@Composable
private fun ColumnScope.PresetMenuItems(
    presetModeOverride: MutableState<String?>,
    onTimeFrom: (String) -> Unit,
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    availableTimeTo: String,
    availableTo: Instant?,
    availableFrom: Instant?,
    isDark: Boolean,
    presetExpanded: MutableState<Boolean>,
) {
    // "Whole period" copies the available bound strings as they are, not reformatted Instants. A
    // later comparison that parses both sides then matches them second for second.
    DropdownMenuItem(
        text = { WholePeriodLabel(isDark) },
        onClick = remember(presetModeOverride, onTimeFrom, availableTimeFrom, onTimeTo, availableTimeTo) {
            {
                applyWholeRangePreset(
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
    // The 1h, 3h and 6h items differ only in the window length used by their apply function. Each
    // counts back from availableTo.
    DropdownMenuItem(
        text = { OneHourPeriodLabel(isDark) },
        onClick = remember(presetModeOverride, availableTo, availableFrom, onTimeFrom, onTimeTo) {
            {
                applyLastHourPreset(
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
        text = { ThreeHourPeriodLabel(isDark) },
        onClick = remember(presetModeOverride, availableTo, availableFrom, onTimeFrom, onTimeTo) {
            {
                applyLast3HoursPreset(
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
        text = { SixHourPeriodLabel(isDark) },
        onClick = remember(presetModeOverride, availableTo, availableFrom, onTimeFrom, onTimeTo) {
            {
                applyLast6HoursPreset(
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
        text = { CustomPeriodLabel(isDark) },
        onClick = remember(presetModeOverride) {
            {
                // The "custom" override keeps the current bounds and only switches the mode, so
                // the user can edit the fields from where they are.
                setPresetModeOverride(presetModeOverride, "custom")
                onPresetExpandedChange(presetExpanded, false)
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
    // The date is stored before the dialogs are swapped, so the time picker that opens next
    // already has the day it combines the time with.
    setPendingPickFromDate(pendingPickFromDate, d)
    setShowPickFromDate(showPickFromDate, false)
    setShowPickFromTime(showPickFromTime, true)
}

/**
 * Final step of the start picker flow. It combines the pending date with the picked time into the
 * wire string, reports it as a custom start, then closes the time picker and clears the pending
 * date.
 */
private fun onFromTimePicked(
    d: LocalDate,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    // The value is reported before the dismiss step clears the pending date. The date itself comes
    // from parameter d, so clearing it afterwards loses nothing.
    onTimeFromCustom(onTimeFrom, presetModeOverride, reportWireFromDateAndTime(d, t))
    dismissFromTimePick(showPickFromTime, pendingPickFromDate)
}

// Keeps the picked end date and moves on to the end time picker.
private fun onToDatePicked(
    pendingPickToDate: MutableState<LocalDate?>,
    showPickToDate: MutableState<Boolean>,
    showPickToTime: MutableState<Boolean>,
    d: LocalDate,
) {
    // Same order as the start flow: keep the date, close the date dialog, open the time dialog.
    setPendingPickToDate(pendingPickToDate, d)
    setShowPickToDate(showPickToDate, false)
    setShowPickToTime(showPickToTime, true)
}

/**
 * End-side twin of onFromTimePicked. It reports the combined date and time as a custom end, then
 * clears the end picker state.
 */
private fun onToTimePicked(
    d: LocalDate,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    // Marking the value as custom means a later mode check will not relabel it as a preset.
    onTimeToCustom(onTimeTo, presetModeOverride, reportWireFromDateAndTime(d, t))
    dismissToTimePick(showPickToTime, pendingPickToDate)
}

/**
 * Sets the start to the first available instant and pins custom mode.
 */
private fun fromStartPicked(
    availableTimeFrom: String,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String?>
) = onTimeFromCustom(onTimeFrom, presetModeOverride, availableTimeFrom)

/**
 * Sets the start to the last available instant, which makes start equal to the available end and
 * gives a zero-length interval unless the end is moved.
 */
private fun fromEndPicked(
    availableTimeTo: String,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String?>
) = onTimeFromCustom(onTimeFrom, presetModeOverride, availableTimeTo)

/**
 * Sets the end to the first available instant, the counterpart of fromEndPicked.
 */
private fun toStartPicked(
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>
) = onTimeToCustom(onTimeTo, presetModeOverride, availableTimeFrom)

/**
 * Sets the end to the last available instant and pins custom mode.
 */
private fun toEndPicked(
    availableTimeTo: String,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>
) = onTimeToCustom(onTimeTo, presetModeOverride, availableTimeTo)

/** Start no earlier than [availableFrom] and no earlier than [availableTo] minus [windowSec]; null if either bound is missing. */
private fun clampedStart(availableFrom: Instant?, availableTo: Instant?, windowSec: Long): Instant? {
    // Works in whole epoch seconds, so any sub-second part of either bound is dropped. With data
    // from 10:00:00 to 11:30:00, a 3600 s window gives max(10:00, 10:30) = 10:30. A 10800 s window
    // gives max(10:00, 08:30) = 10:00, so the start never moves before the data.
    val start = availableFrom ?: return null
    val end = availableTo ?: return null
    val targetEpoch = max(start.epochSecond, end.epochSecond - windowSec)
    return Instant.ofEpochSecond(targetEpoch)
}

/**
 * Any direct edit of the start goes through here. It sets the override to "custom" before the
 * value is reported, so the mode stays custom even if the typed value happens to equal a preset
 * window.
 */
internal fun onTimeFromCustom(
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    formatted: String
) {
    presetModeOverride.value = "custom"
    onTimeFrom(formatted)
}

/**
 * End-side twin of onTimeFromCustom, with the same rule: any manual end value pins custom mode.
 */
internal fun onTimeToCustom(
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    formatted: String
) {
    presetModeOverride.value = "custom"
    onTimeTo(formatted)
}

/**
 * Preset selector built from a read-only outlined field used as the menu anchor
 * (PrimaryNotEditable, enabled) and a DsExposedDropdownMenu of PresetMenuItems. The caller passes
 * presetLabel as text that is already resolved; this function does not derive it. The expanded
 * state is shared: tapping outside sets it to false, and each menu item closes it after applying
 * its choice.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.reportPresetDropdown(
    presetLabel: String,
    isDark: Boolean,
    expanded: MutableState<Boolean>,
    presetModeOverride: MutableState<String?>,
    onTimeFrom: (String) -> Unit,
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    availableTimeTo: String,
    availableTo: Instant?,
    availableFrom: Instant?
) {
    // onValueChange is empty because the field only displays the current preset. Choices come only
    // from the menu items.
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
    // The whole expanded MutableState goes to the items as well, so they can close the menu
    // themselves after applying a preset.
    DsExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
        isDark = isDark
    ) {
        // The available bounds go in twice: as strings for "whole period" and as parsed Instants
        // for the windowed presets.
        PresetMenuItems(
            presetModeOverride = presetModeOverride,
            onTimeFrom = onTimeFrom,
            availableTimeFrom = availableTimeFrom,
            onTimeTo = onTimeTo,
            availableTimeTo = availableTimeTo,
            availableTo = availableTo,
            availableFrom = availableFrom,
            isDark = isDark,
            presetExpanded = expanded
        )
    }
}

// Extra columns heading followed by two checkbox rows: derived dew point (with a hover info icon)
// and derived absolute humidity.
@Composable
fun ColumnScope.DewPointAndHumidityRows(
    isDark: Boolean,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    dewPointInfo: String,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
) {
    // Both rows feed their checkbox callbacks straight to the caller. No derived-column state is
    // kept here.
    Text(text = t(TrKey.REPORT_EXTRA_COLUMNS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        DsCheckbox(checked = includeDerivedDewPoint, onCheckedChange = onIncludeDerivedDewPoint, modifier = Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(t(TrKey.REPORT_DERIVED_TD_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
        Spacer(Modifier.width(4.dp))
        // HoverInfoIcon shows dewPointInfo. The ColumnScope overload defaults that text to an
        // empty string.
        HoverInfoIcon(text = dewPointInfo, isDark = isDark)
    }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        DsCheckbox(checked = includeDerivedAbsoluteHumidity, onCheckedChange = onIncludeDerivedAbsoluteHumidity, modifier = Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(t(TrKey.REPORT_DERIVED_AH_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
    }
}

// Session summary labels and the choose-sessions button of the report panel.
@Composable
private fun ColumnScope.SessionsSection(
    isDark: Boolean,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
) {
    // Caption and texts come from t(TrKey…); only the two counts come from the caller.
    val sessionsCaption = t(TrKey.REPORT_SESSIONS_IN_REPORT)
    Text(
        sessionsCaption,
        style = MaterialTheme.typography.labelSmall,
        color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // Zero selected means no session restriction, so it is shown as "all sessions" rather than "0
    // selected". With 3 chosen, the DATA_SELECTED_COUNT text is formatted with 3.
    val sessionsSelectedText =
        if (selectedSessionCount == 0) t(TrKey.REPORT_ALL_SESSIONS)
        else t(TrKey.DATA_SELECTED_COUNT, selectedSessionCount)
    // A total of zero is read as "list not loaded", so an empty session list and an unloaded one
    // show the same hint. With 12 sessions the hint is REPORT_AVAILABLE_FMT formatted with 12.
    val sessionsHint =
        if (totalSessionCount > 0) t(TrKey.REPORT_AVAILABLE_FMT, totalSessionCount)
        else t(TrKey.REPORT_SESSION_LIST_NOT_LOADED)
    Text(
        sessionsSelectedText,
        style = MaterialTheme.typography.bodySmall,
        color = if (isDark) Color.White else DS.textPrimaryLight,
    )
    Text(
        sessionsHint,
        style = MaterialTheme.typography.labelSmall,
        color = DS.textMuted(isDark),
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
    )
    // The button only triggers onPickSessions. Session selection is changed outside this block.
    SecondaryButton(
        text = t(TrKey.REPORT_CHOOSE_SESSIONS),
        onClick = onPickSessions,
        isDark = isDark,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * ColumnScope overload that takes ChannelData and session lists. It renders, in order: header,
 * metadata, section toggles, channel list (only with channels), derived columns (only for fitting
 * channel kinds), thresholds, sessions, time range and export. Each block is wrapped in
 * InnerContainer and separated by fixed spacers. Whether export is enabled comes from
 * reportExportEnabled, not from the channel selection.
 */
@Composable
fun ColumnScope.ReportPreparePanel(
    showHeader: Boolean = true,
    showExportSection: Boolean = true,
    embeddedInSection: Boolean = false,
    singleButtonExport: Boolean = false,
    showMetadataTemplates: Boolean = false,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    channels: List<ChannelData>,
    channelSelected: List<Boolean>,
    onChannelSelected: (List<Boolean>) -> Unit,
    channelFilters: List<ChannelFilter>,
    onChannelFilters: (List<ChannelFilter>) -> Unit,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    sessions: List<SessionInfo>,
    selectedSessionIndices: Set<Int>,
    onSelectedSessionIndices: (Set<Int>) -> Unit,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    onStatusMessage: (String) -> Unit = {},
    availableTimeFrom: String,
    availableTimeTo: String,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    onGenerate: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    onExportCsv: () -> Unit,
    /** Доступность кнопок экспорта. */
    reportExportEnabled: Boolean = true,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    /** Узкий sheet — компактные кнопки экспорта. */
    compactExportButtons: Boolean = false,
    exportSectionVisible: Boolean = true,
    exportSectionModifier: Modifier = Modifier,
    /** Применяет фильтры из прибора. */
    onApplyFiltersFromDevice: () -> Unit = {},
    /** Открывает выбор сессий. */
    onOpenRemoteSessions: (() -> Unit)? = null,
    /** Предупреждения по выбранным данным. */
    reportWarnings: List<String> = emptyList(),
    /** Текст пояснения об информации о точке росы. */
    dewPointInfo: String = "",
) {
    // === Заголовок панели ===
    if (!embeddedInSection) {
        // The title is shown only when the panel is not embedded in a host section.
        Text(
            t(TrKey.REPORT_PREPARE_TITLE),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = if (isDark) Color.White else DS.textPrimaryLight,
            modifier = Modifier.padding(bottom = 10.dp),
            letterSpacing = 0.5.sp,
        )
    }

    // Metadata comes first here, while in the pair-based overload it is group 3. Templates are off
    // by default in this overload.
    ReportMetadataSection(
        isDark = isDark,
        showTemplates = showMetadataTemplates,
        docName = docName,
        onDocName = onDocName,
        objName = objName,
        onObjName = onObjName,
        orgName = orgName,
        onOrgName = onOrgName,
        executor = executor,
        onExecutor = onExecutor,
        onStatusMessage = onStatusMessage,
    )

    Spacer(Modifier.height(10.dp))

    // === Секция: Что включить в отчёт ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        ReportSectionToggles(
            isDark = isDark,
            includeSummary = includeSummary,
            onIncludeSummary = onIncludeSummary,
            includeChart = includeChart,
            onIncludeChart = onIncludeChart,
            includeTable = includeTable,
            onIncludeTable = onIncludeTable,
            includeViolations = includeViolations,
            onIncludeViolations = onIncludeViolations,
        )
    }

    Spacer(Modifier.height(10.dp))

    // === Секция 2: Каналы ===
    if (channels.isNotEmpty()) {
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // ChannelData is reduced to name/unit pairs for the shared column. Here
            // anyChannelSelected is any() over the whole selection list, with no take() to the
            // channel count.
            ChannelSelectionColumn(
                isDark = isDark,
                channels = channels.map { it.name to it.unit },
                anyChannelSelected = channelSelected.any { it },
                channelSelected = channelSelected,
                onChannelSelected = onChannelSelected,
                channelFilters = channelFilters,
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    // === Секция 3: Расчётные параметры ===
    val canShowDerivedHygro = channels.any { it.isTrh || it.isCombo || it.kind == SensorKind.NEOX_AQS }
    if (canShowDerivedHygro) {
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            DewPointAndHumidityRows(
                isDark = isDark,
                includeDerivedDewPoint = includeDerivedDewPoint,
                onIncludeDerivedDewPoint = onIncludeDerivedDewPoint,
                dewPointInfo = dewPointInfo,
                includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
                onIncludeDerivedAbsoluteHumidity = onIncludeDerivedAbsoluteHumidity,
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    // === Секция: Отображение на графике (фильтр по пределам) ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        // The load-from-device button is offered when any channel's underlying channel reports
        // hasHazard.
        HazardThresholdsSection(
            channels = channels.map { it.name to it.unit },
            isDark = isDark,
            deviceHasHazard = channels.any { it.channel.hasHazard },
            onApplyFiltersFromDevice = onApplyFiltersFromDevice,
            channelFilters = channelFilters,
            channelSelected = channelSelected,
        )
    }
    Spacer(Modifier.height(10.dp))

    // === Секция 4: Сессии ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        // Counts come from the lists: the size of the selected index set and the number of
        // sessions. When onOpenRemoteSessions is null the button stays enabled but clicking it
        // does nothing.
        SessionsSection(
            isDark = isDark,
            selectedSessionCount = selectedSessionIndices.size,
            totalSessionCount = sessions.size,
            onPickSessions = {
                if (onOpenRemoteSessions != null) onOpenRemoteSessions()
            },
        )
    }

    Spacer(Modifier.height(10.dp))

    // === Секция 5: Временной диапазон ===
    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        // Arguments are named, so their order differs from the pair-based overload without any
        // effect.
        timeRangeOptions(
            timeFilterEnabled = timeFilterEnabled,
            isDark = isDark,
            availableTimeFrom = availableTimeFrom,
            availableTimeTo = availableTimeTo,
            timeFrom = timeFrom,
            timeTo = timeTo,
            onTimeFrom = onTimeFrom,
            onTimeTo = onTimeTo,
            onTimeFilterEnabledChange = onTimeFilterEnabled,
        )
    }

    Spacer(Modifier.height(12.dp))

    // When export is shown there is 12 dp of space from above plus 14 dp here. Outside embedded
    // mode a faint divider and another 10 dp follow.
    if (showExportSection) {
        Spacer(Modifier.height(14.dp))
        if (!embeddedInSection) {
            HorizontalDivider(
                color = DS.border(isDark).copy(alpha = 0.45f),
            )
            Spacer(Modifier.height(10.dp))
        }
        // Both flags come from reportExportEnabled, so the red no-channel notice appears exactly
        // when the buttons are disabled, whatever the actual channel selection is.
        ReportExportSection(
            isDark = isDark,
            anyChannelSelected = reportExportEnabled,
            canExport = reportExportEnabled,
            compactExportButtons = compactExportButtons,
            onGenerate = onGenerate,
            onExportCsv = onExportCsv,
            onExportPdf = onExportPdf,
            onExportXls = onExportXls,
            modifier = exportSectionModifier,
        )
    }
}

// Metadata block shared by both panels: the template toolbar (when showTemplates) and the four
// identity fields.
@Composable
private fun ReportMetadataSection(
    isDark: Boolean,
    showTemplates: Boolean,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    onStatusMessage: (String) -> Unit,
) {
    // The template toolbar gets every field value and setter, so applying a template can overwrite
    // all four fields through the usual callbacks.
    if (showTemplates) {
        ReportMetadataTemplateToolbar(
            isDark = isDark,
            docName = docName,
            objName = objName,
            orgName = orgName,
            executor = executor,
            onDocName = onDocName,
            onObjName = onObjName,
            onOrgName = onOrgName,
            onExecutor = onExecutor,
            onStatusMessage = onStatusMessage,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }

    // defaultAuditOperator() is called once on first composition and cached for the life of this
    // block, then passed to the identity fields as executorResetFio.
    val fio = remember { defaultAuditOperator() }
    ReportMetadataIdentityFields(
        isDark = isDark,
        docName = docName,
        onDocName = onDocName,
        objName = objName,
        onObjName = onObjName,
        orgName = orgName,
        onOrgName = onOrgName,
        executor = executor,
        onExecutor = onExecutor,
        executorResetFio = fio,
    )
}

// Export block shared by both panels: heading, the no-channel warning and the PDF/HTML/XLS/CSV
// buttons.
@Composable
private fun ReportExportSection(
    isDark: Boolean,
    anyChannelSelected: Boolean,
    canExport: Boolean,
    compactExportButtons: Boolean,
    onGenerate: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies to this Column only. The HTML button calls onGenerate, while
    // the PDF, XLS and CSV buttons call their own callbacks.
    Column(modifier = modifier) {
        Text(
            t(TrKey.REPORT_EXPORT_SECTION),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = DS.textMuted(isDark),
        )
        // The warning follows anyChannelSelected and canExport disables every export button
        // below. Export is therefore either fully available or fully blocked, never per format.
        if (!anyChannelSelected) {
            Spacer(Modifier.height(6.dp))
            Text(
                t(TrKey.REPORT_NO_CHANNEL_SELECTED),
                style = MaterialTheme.typography.labelSmall,
                color = DS.red600,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Compact mode arranges the four buttons as a 2×2 grid; the wide layout stacks PDF and
        // HTML full width with XLS and CSV side by side.
        if (compactExportButtons) {
            // Ряды кнопок по центру, ширина блока не больше 440 dp.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // widthIn(max = 440.dp) caps the grid on wide screens while the surrounding Box
                // keeps it centred.
                Column(
                    modifier = Modifier.widthIn(max = 440.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) on both buttons of a row splits the width evenly after the 6
                        // dp gap.
                        PrimaryButton(
                            text = t(TrKey.REPORT_GENERATE_PDF),
                            onClick = onExportPdf,
                            enabled = canExport,
                            modifier = Modifier.weight(1f),
                        )
                        // Compact mode shows the literal "HTML" where the wide layout uses the
                        // translated REPORT_GENERATE_HTML text; both call onGenerate.
                        SecondaryButton(
                            text = "HTML",
                            onClick = onGenerate,
                            enabled = canExport,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SecondaryButton(
                            text = "XLS",
                            onClick = onExportXls,
                            enabled = canExport,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            text = "CSV",
                            onClick = onExportCsv,
                            enabled = canExport,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        } else {
            // Wide layout uses 8 dp spacing against 6 dp in compact mode.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton(
                    text = t(TrKey.REPORT_GENERATE_PDF),
                    onClick = onExportPdf,
                    enabled = canExport,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Full-width secondary button under the primary PDF button. It is disabled
                // together with all the others by canExport.
                SecondaryButton(
                    text = t(TrKey.REPORT_GENERATE_HTML),
                    onClick = onGenerate,
                    enabled = canExport,
                    isDark = isDark,
                    modifier = Modifier.fillMaxWidth(),
                )
                // XLS and CSV share one row with equal weights.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(
                        text = "XLS",
                        onClick = onExportXls,
                        enabled = canExport,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                    SecondaryButton(
                        text = "CSV",
                        onClick = onExportCsv,
                        enabled = canExport,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

private fun ignoreTextInput(text: String) = Unit

private fun ignorePresetTextInput(text: String) = Unit

/**
 * Works on mutable copies supplied by the caller. Checking a channel only sets its flag.
 * Unchecking also disables that channel's filter when one exists at the same index. Example:
 * unchecking index 1 with filters [on, on] leaves [on, off], while with filters [on] there is
 * nothing at index 1 and only the selection changes.
 */
private fun onChannelInReportChange(
    channelSelected: MutableList<Boolean>,
    idx: Int,
    channelFilters: MutableList<ChannelFilter>,
    checked: Boolean,
) {
    channelSelected[idx] = checked
    if (!checked) {
        // Returns early when the filter list is shorter than the channel index, so selection and
        // filter lists need not have equal length.
        val filter = channelFilters.getOrNull(idx) ?: return
        // A channel left out of the report keeps no active filter
        if (filter.enabled) {
            channelFilters[idx] = filter.copy(enabled = false)
        }
    }
}

/**
 * Ignores changes for channels left out of the report, in line with the disabled threshold
 * checkbox shown for them.
 */
private fun onChannelFilterEnabledChange(
    channelInReport: Boolean,
    channelFilters: MutableList<ChannelFilter>,
    idx: Int,
    filter: ChannelFilter,
    checked: Boolean,
) {
    if (!channelInReport) return
    channelFilters[idx] = filter.copy(enabled = checked)
}

/**
 * Stores the raw text without parsing, so empty or partly typed numbers are kept as entered.
 */
private fun onChannelFilterMaxChange(
    channelFilters: MutableList<ChannelFilter>,
    idx: Int,
    filter: ChannelFilter,
    maxText: String,
) {
    channelFilters[idx] = filter.copy(maxStr = maxText)
}

/**
 * Same rule as the max field: only the text changes; enabled and max stay as they were on the
 * given filter.
 */
private fun onChannelFilterMinChange(
    channelFilters: MutableList<ChannelFilter>,
    idx: Int,
    filter: ChannelFilter,
    minText: String,
) {
    channelFilters[idx] = filter.copy(minStr = minText)
}

/**
 * Sets presetExpanded.value directly; used when a menu item closes the dropdown.
 */
private fun onPresetExpandedChange(presetExpanded: MutableState<Boolean>, expanded: Boolean) {
    presetExpanded.value = expanded
}

/**
 * Clears the override, copies both available strings into the bounds and closes the menu. The
 * start is set before the end.
 */
private fun applyWholeRangePreset(
    onFromChange: (String) -> Unit,
    availableFrom: String,
    onToChange: (String) -> Unit,
    availableTo: String,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>,
) {
    presetModeOverride.value = null
    onFromChange(availableFrom)
    onToChange(availableTo)
    presetExpanded.value = false
}

// Presets count back from the end of the available data, clamped to its start.
private fun applyLastHourPreset(
    availableTo: Instant?,
    availableFrom: Instant?,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>,
) {
    // The override is cleared before anything else, so even when a bound is missing and nothing is
    // applied, a "custom" override is gone and the menu still closes.
    presetModeOverride.value = null
    val endTime = availableTo
    val startTime = availableFrom
    if (startTime != null && endTime != null) {
        // Window of 3600 s clamped to the data start. With data from 08:00 to 08:20, 08:20 minus 1
        // h is 07:20, so the start becomes 08:00 and the result equals the whole range.
        val start = maxOf(startTime.epochSecond, endTime.epochSecond - 3600L)
        onFromChange(formatReportIntervalInput(Instant.ofEpochSecond(start)))
        onToChange(formatReportIntervalInput(endTime))
    }
    presetExpanded.value = false
}

/**
 * Three-hour variant: 10_800 s is 3 × 3600, with the same clamping and null handling as the
 * one-hour preset.
 */
private fun applyLast3HoursPreset(
    availableTo: Instant?,
    availableFrom: Instant?,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>,
) {
    presetModeOverride.value = null
    val endTime = availableTo
    val startTime = availableFrom
    if (startTime != null && endTime != null) {
        val start = maxOf(startTime.epochSecond, endTime.epochSecond - 10_800L)
        onFromChange(formatReportIntervalInput(Instant.ofEpochSecond(start)))
        onToChange(formatReportIntervalInput(endTime))
    }
    presetExpanded.value = false
}

/**
 * Six-hour variant: 21_600 s is 6 × 3600. The end is always the available end, formatted through
 * formatReportIntervalInput.
 */
private fun applyLast6HoursPreset(
    availableTo: Instant?,
    availableFrom: Instant?,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>,
) {
    presetModeOverride.value = null
    val endTime = availableTo
    val startTime = availableFrom
    if (startTime != null && endTime != null) {
        val start = maxOf(startTime.epochSecond, endTime.epochSecond - 21_600L)
        onFromChange(formatReportIntervalInput(Instant.ofEpochSecond(start)))
        onToChange(formatReportIntervalInput(endTime))
    }
    presetExpanded.value = false
}

/**
 * The five period labels share colour and style and differ only in their translation key.
 */
@Composable
private fun WholePeriodLabel(isDark: Boolean) {
    Text(
        text = t(TrKey.REPORT_PERIOD_WHOLE),
        color = DS.textPrimary(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun OneHourPeriodLabel(isDark: Boolean) {
    Text(
        text = t(TrKey.REPORT_PERIOD_1H),
        color = DS.textPrimary(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ThreeHourPeriodLabel(isDark: Boolean) {
    Text(
        text = t(TrKey.REPORT_PERIOD_3H),
        color = DS.textPrimary(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SixHourPeriodLabel(isDark: Boolean) {
    Text(
        text = t(TrKey.REPORT_PERIOD_6H),
        color = DS.textPrimary(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun CustomPeriodLabel(isDark: Boolean) {
    Text(
        text = t(TrKey.REPORT_PERIOD_CUSTOM),
        color = DS.textPrimary(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Thin getters and setters over MutableState. They are used by the picker flow helpers above and
 * change nothing beyond the single value.
 */
private fun readPendingPickToDate(pendingPickToDate: MutableState<LocalDate?>): LocalDate? = pendingPickToDate.value

private fun setPendingPickToDate(pendingPickToDate: MutableState<LocalDate?>, v: LocalDate?) {
    pendingPickToDate.value = v
}

private fun readPresetExpanded(presetExpanded: MutableState<Boolean>): Boolean = presetExpanded.value

private fun setPresetModeOverride(presetModeOverride: MutableState<String?>, v: String?) {
    presetModeOverride.value = v
}

private fun setPendingPickFromDate(pendingPickFromDate: MutableState<LocalDate?>, v: LocalDate?) {
    pendingPickFromDate.value = v
}

private fun setShowPickFromDate(showPickFromDate: MutableState<Boolean>, v: Boolean) {
    showPickFromDate.value = v
}

private fun setShowPickFromTime(showPickFromTime: MutableState<Boolean>, v: Boolean) {
    showPickFromTime.value = v
}

private fun setShowPickToDate(showPickToDate: MutableState<Boolean>, v: Boolean) {
    showPickToDate.value = v
}

private fun setShowPickToTime(showPickToTime: MutableState<Boolean>, v: Boolean) {
    showPickToTime.value = v
}

/**
 * Closing the time picker also clears the pending date, so a later reopening starts from the date
 * dialog instead of reusing an old day.
 */
private fun dismissFromTimePick(
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
) {
    setShowPickFromTime(showPickFromTime, false)
    setPendingPickFromDate(pendingPickFromDate, null)
}

/**
 * End-side twin of dismissFromTimePick.
 */
private fun dismissToTimePick(
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
) {
    setShowPickToTime(showPickToTime, false)
    setPendingPickToDate(pendingPickToDate, null)
}

/**
 * Builds the four section toggles from one list, so adding a section means adding one row entry
 * and its pair of parameters.
 */
@Composable
private fun ColumnScope.ReportSectionToggles(
    isDark: Boolean,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
) {
    val txtSecondary = DS.textMuted(isDark)
    Text(
        t(TrKey.REPORT_SECTIONS),
        style = MaterialTheme.typography.labelSmall,
        color = txtSecondary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // Each entry pairs a translated label with its current value and its callback. Order in this
    // list is the display order.
    val rows = listOf(
        t(TrKey.REPORT_SECTION_SUMMARY) to (includeSummary to onIncludeSummary),
        t(TrKey.REPORT_SECTION_CHART) to (includeChart to onIncludeChart),
        t(TrKey.REPORT_SECTION_DATA_TABLE) to (includeTable to onIncludeTable),
        t(TrKey.REPORT_SECTION_VIOLATIONS) to (includeViolations to onIncludeViolations),
    )
    // The nested pairs are taken apart into label, value and callback. The checkbox forwards the
    // new value without changing it.
    for ((label, valueAndCb) in rows) {
        val (v, onCb) = valueAndCb
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsCheckbox(checked = v, onCheckedChange = onCb, modifier = Modifier.size(20.dp), isDark = isDark)
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White else DS.textPrimaryLight,
            )
        }
    }
}

// Channel list of the report panel: a heading, one row per channel with a
// checkbox and its unit, and a red notice when no channel is selected.
@Composable
private fun ColumnScope.ChannelSelectionColumn(
    isDark: Boolean,
    channels: List<Pair<String, String>>,
    channelSelected: List<Boolean>,
    onChannelSelected: (List<Boolean>) -> Unit,
    channelFilters: List<*>,
    anyChannelSelected: Boolean,
) {
    Text(
        text = t(TrKey.REPORT_CHANNELS),
        style = MaterialTheme.typography.labelSmall,
        color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )

    // Rows follow channel order. A selection list shorter than the channel list makes the missing
    // channels appear checked.
    channels.forEachIndexed { idx, (chName, unit) ->
        // Channels without a stored selection count as selected
        val sel = channelSelected.getOrElse(idx) { true }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
        ) {
            // Keyed on the selection list, index, filters and callback so the lambda is rebuilt
            // whenever any of them change; without the keys a remembered lambda would keep
            // passing the lists from an earlier composition. The new selection is reported back.
            val onCheckedChange = remember(channelSelected, idx, channelFilters, onChannelSelected) {
                { checked: Boolean ->
                    val next = channelSelected.toMutableList()
                    // A fresh copy of the selection is changed and reported, so the caller's list
                    // is never changed in place. Unchecking also disables that channel's filter
                    // through onChannelInReportChange, and only the new selection goes to
                    // onChannelSelected.
                    onChannelInReportChange(next, idx, channelFilters as MutableList<ChannelFilter>, checked)
                    onChannelSelected(next)
                }
            }
            // The checkbox shows sel, which uses the true default for missing entries, not the raw
            // list value.
            DsCheckbox(
                checked = sel,
                onCheckedChange = onCheckedChange,
                modifier = Modifier.size(20.dp),
                isDark = isDark,
            )
            Spacer(Modifier.width(6.dp))
            // Label format here is "name (unit)", while the threshold rows use "name, unit".
            Text(
                text = "$chName ($unit)",
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White else DS.textPrimaryLight,
            )
        }
    }

    // The notice follows the flag supplied by the caller and is not worked out again from
    // channelSelected here.
    if (!anyChannelSelected) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = t(TrKey.REPORT_NO_CHANNEL_SELECTED),
            style = MaterialTheme.typography.labelSmall,
            color = DS.red600,
        )
    }
}

// Lays out the hazard-threshold title, the optional apply button,
// and the per-channel rows with their min and max threshold fields.
@Composable
private fun ColumnScope.HazardThresholdsSection(
    channels: List<Pair<String, String>>,
    isDark: Boolean,
    deviceHasHazard: Boolean,
    onApplyFiltersFromDevice: () -> Unit,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
) {
    // Title row with the optional device button pushed to the far end by SpaceBetween.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t(TrKey.HAZARD_THRESHOLDS_TITLE),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
        )
        // The device button needs both a hazard-capable device and at least one channel, since its
        // filters are matched to channels by index.
        if (deviceHasHazard && channels.isNotEmpty()) {
            TextButton(onClick = onApplyFiltersFromDevice) {
                Text(t(TrKey.BUTTON_LOAD_FROM_DEVICE), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
    Spacer(Modifier.height(4.dp))
    // With no channels only a dimmed hint is shown and no threshold rows are built.
    if (channels.isEmpty()) {
        Text(
            t(TrKey.REPORT_LOAD_DATA_FOR_FILTERS),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark).copy(alpha = 0.6f),
        )
    } else {
        // Filters are matched to channels by index. A channel with no filter at its index gets no
        // row at all.
        channels.forEachIndexed { idx, (chName, unit) ->
            val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
            // A missing selection entry counts as included, matching the default used by
            // ChannelSelectionColumn.
            val channelInReport = channelSelected.getOrElse(idx) { true }
            // The threshold is active only when the channel is in the report and its filter is
            // enabled. A filter stored as enabled on an excluded channel shows unchecked with its
            // fields hidden.
            val thresholdEnabled = channelInReport && filter.enabled
            // Excluded channels stay visible but are drawn at half opacity.
            Column(
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .then(if (!channelInReport) Modifier.alpha(0.5f) else Modifier),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while the channel is excluded, and the handler also ignores changes
                    // in that state.
                    DsCheckbox(
                        checked = thresholdEnabled,
                        onCheckedChange = {
                            onChannelFilterEnabledChange(channelInReport, channelFilters as MutableList<ChannelFilter>, idx, filter, it)
                        },
                        modifier = Modifier.size(20.dp),
                        enabled = channelInReport,
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "$chName, $unit",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (isDark) Color.White else DS.textPrimaryLight,
                            fontWeight = FontWeight.Medium,
                        )
                        // The extra hint under the name appears only for excluded channels.
                        if (!channelInReport) {
                            Text(
                                t(TrKey.REPORT_THRESHOLD_NEEDS_CHANNEL),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                            )
                        }
                    }
                }
                // Min and max fields appear only while the threshold is active; hiding them keeps
                // the stored strings.
                if (thresholdEnabled) {
                    Spacer(Modifier.height(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                t(TrKey.COMMON_MINIMUM),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                t(TrKey.REPORT_BELOW_VIOLATION),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark).copy(alpha = 0.65f),
                            )
                            // The field shows filter.minStr and sends each keystroke to
                            // onChannelFilterMinChange as raw text.
                            DsCompactOutlinedField(
                                value = filter.minStr,
                                onValueChange = { onChannelFilterMinChange(channelFilters as MutableList<ChannelFilter>, idx, filter, it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(
                                    color = DS.textPrimary(isDark),
                                ),
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                t(TrKey.COMMON_MAXIMUM),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                t(TrKey.REPORT_ABOVE_VIOLATION),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark).copy(alpha = 0.65f),
                            )
                            // The max field mirrors the min field, writing to maxStr.
                            DsCompactOutlinedField(
                                value = filter.maxStr,
                                onValueChange = { onChannelFilterMaxChange(channelFilters as MutableList<ChannelFilter>, idx, filter, it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(
                                    color = DS.textPrimary(isDark),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Time filter block of the report panel: the interval checkbox, the period preset
// selector, the date and time pickers and the start and end range fields.
@Composable
@Suppress("KotlinConstantConditions", "UNCHECKED_CAST")
private fun ColumnScope.timeRangeOptions(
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
        // The checkbox value and its change go straight to the caller; the interval controls below
        // depend only on this flag.
        DsCheckbox(
            checked = timeFilterEnabled,
            onCheckedChange = onTimeFilterEnabledChange,
            modifier = Modifier.size(20.dp),
            isDark = isDark
        )
        Spacer(Modifier.width(6.dp))
        Text(text = t(TrKey.REPORT_SET_INTERVAL), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
    // Disabled state shows only the whole-recording hint. All state remembered inside the enabled
    // branch leaves composition with it, so the preset override and picker flags start fresh when
    // the filter is turned on again.
    if (!timeFilterEnabled) {
        Spacer(Modifier.height(4.dp))
        Text(text = t(TrKey.REPORT_WHOLE_RECORDING_PERIOD), color = DS.textMuted(isDark).copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
    }
    if (timeFilterEnabled) {
        // All four bounds are parsed strictly; each later step guards against null, so text that
        // cannot be parsed simply turns off presets, pickers and buttons that depend on it.
        val availableFromInstant = parseReportIntervalInputStrict(availableTimeFrom)
        val availableToInstant = parseReportIntervalInputStrict(availableTimeTo)
        val fromInstant = parseReportIntervalInputStrict(timeFrom)
        val toInstant = parseReportIntervalInputStrict(timeTo)
        // Windowed preset starts are computed up front so the current bounds can be compared with
        // each of them.
        val oneHourStart = clampedStart(availableFromInstant, availableToInstant, 60L * 60L)
        val threeHoursStart = clampedStart(availableFromInstant, availableToInstant, 3L * 60L * 60L)
        val sixHoursStart = clampedStart(availableFromInstant, availableToInstant, 6L * 60L * 60L)
        val availableStart = availableFromInstant
        val availableEnd = availableToInstant
        // Checks run in order, and the first match wins at whole-second precision. With data from
        // 10:00 to 10:40, the 1 h start clamps to 10:00, so bounds 10:00–10:40 match both "all"
        // and "1h"; "all" is chosen because it is tested first.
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
        // Keyed on the available bounds, so loading a different data range drops any "custom"
        // override.
        var presetModeOverride by remember(availableTimeFrom, availableTimeTo) { mutableStateOf<String?>(null) }
        // Only a "custom" override wins over detection. After picking 1h, 3h, 6h or whole, the
        // label is whatever detection finds for the new bounds.
        val periodMode = when {
            presetModeOverride == "custom" -> "custom"
            else -> autoPeriod
        }

        // When either available bound fails to parse, the raw strings are shown instead of
        // reformatted instants.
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
        // Expansion is remembered without keys, so it survives changes of the bounds.
        var periodExpanded by remember { mutableStateOf(false) }
        // Maps the mode to its translated label; anything that is not a known preset, including
        // "custom", shows the custom label.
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
        // onExpandedChange toggles the menu when the anchor field is tapped.
        ExposedDropdownMenuBox(
            expanded = periodExpanded,
            onExpandedChange = { periodExpanded = it },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Read-only single-line field; the empty onValueChange makes the menu the only way to
            // change the period.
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
                    .padding(all = 4.dp),
            )
            ExposedDropdownMenu(
                expanded = periodExpanded,
                onDismissRequest = { periodExpanded = false },
            ) {
                // The bounds change only when both the clamped start and the available end exist.
                // The override and menu closing happen either way.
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
                // Same as the one-hour item with a 3 × 3600 s window.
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
                // Same as the one-hour item with a 6 × 3600 s window.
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
                // Copies the available strings as they are, so detection parses the same text on
                // both sides and reports "all".
                DropdownMenuItem(
                    text = { Text(t(TrKey.REPORT_PERIOD_WHOLE), color = DS.textPrimary(isDark)) },
                    onClick = {
                        onTimeFrom(availableTimeFrom)
                        onTimeTo(availableTimeTo)
                        presetModeOverride = "all"
                        periodExpanded = false
                    },
                )
                // Switches to manual entry without touching either bound.
                DropdownMenuItem(
                    text = { Text(t(TrKey.REPORT_PERIOD_CUSTOM), color = DS.textPrimary(isDark)) },
                    onClick = {
                        presetModeOverride = "custom"
                        periodExpanded = false
                    },
                )
            }
        }
        // Manual entry: date and time dialogs, masked text fields and min/max shortcut buttons for
        // both bounds.
        if (periodMode == "custom") {
            // Picked dates and times are read in the system default time zone, and the confirm
            // handlers use the same zone.
            val zone = ZoneId.systemDefault()
            // Start picker flags are also keyed on timeTo, and end picker flags on timeFrom.
            // Moving the opposite bound changes this picker's limits, so an open dialog is reset
            // rather than kept with outdated limits.
            var showFromDatePicker by remember(availableTimeFrom, availableTimeTo, timeTo) { mutableStateOf(false) }
            var showFromTimePicker by remember(availableTimeFrom, availableTimeTo, timeTo) { mutableStateOf(false) }
            var pendingFrom by remember(availableTimeFrom, availableTimeTo) { mutableStateOf<LocalDate?>(null) }
            var showToDatePicker by remember(availableTimeFrom, availableTimeTo, timeFrom) { mutableStateOf(false) }
            var showToTimePicker by remember(availableTimeFrom, availableTimeTo, timeFrom) { mutableStateOf(false) }
            var pendingTo by remember(availableTimeFrom, availableTimeTo) { mutableStateOf<LocalDate?>(null) }
            // The start picker may not go past the current end. With data up to 18:00 and timeTo
            // at 15:00, the maximum is 15:00; if timeTo does not parse, it is 18:00.
            val fromPickerMax = if (availableFromInstant != null && availableToInstant != null) {
                val t = parseReportIntervalWire(timeTo)
                if (t != null) minOf(availableToInstant, t) else availableToInstant
            } else {
                null
            }
            // The end picker may not go before the current start, mirroring fromPickerMax, with a
            // fallback to the available start.
            val toPickerMin = if (availableFromInstant != null && availableToInstant != null) {
                val f = parseReportIntervalWire(timeFrom)
                if (f != null) maxOf(availableFromInstant, f) else availableFromInstant
            } else {
                null
            }
            // Picking is disabled when the range is inverted, for example when timeTo lies before
            // the available start and fromPickerMax ends up earlier than availableFromInstant.
            val canPickFromSpecific = availableFromInstant != null && availableToInstant != null &&
                fromPickerMax != null && !availableFromInstant.isAfter(fromPickerMax)
            val canPickToSpecific = availableFromInstant != null && availableToInstant != null &&
                toPickerMin != null && !toPickerMin.isAfter(availableToInstant)
            // The date dialog is limited to the available start and fromPickerMax. It opens on the
            // current start, or on the available start when timeFrom does not parse.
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
            // Time of day for the picked start date. The day runs from local midnight to 1 ms
            // before the next midnight and is cut to [available start, fromPickerMax]. lo/hi swap
            // the ends if they cross, so the wheel never gets min > max. Example: data from 14:30
            // on that day and max the next morning gives a 14:30 to 23:59:59 wheel.
            if (showFromTimePicker && pendingFrom != null && availableFromInstant != null && fromPickerMax != null) {
                val day = pendingFrom!!
                val dayStart = day.atStartOfDay(zone).toInstant()
                val dayEnd = day.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000).toInstant()
                val clampMin = maxOf(availableFromInstant, dayStart)
                val clampMax = minOf(fromPickerMax, dayEnd)
                val lo = minOf(clampMin, clampMax)
                val hi = maxOf(clampMin, clampMax)
                val minTime = lo.atZone(zone).toLocalTime()
                val maxTime = hi.atZone(zone).toLocalTime()
                // The wheel starts at the time of day of the current start, even if that start
                // falls on another day; otherwise it starts at the lower limit.
                val initialTime = parseReportIntervalWire(timeFrom)?.atZone(zone)?.toLocalTime() ?: minTime
                // On confirm the day and time are combined in the system zone, formatted and
                // reported as the start, custom mode is pinned, and the flow state is cleared.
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
            // End date dialog limited to toPickerMin and the available end. It opens on the
            // current end, or on toPickerMin when timeTo does not parse.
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
            // Same day clamping as the start time picker, with [toPickerMin, available end] as the
            // outer limits.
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
                val initialTime = parseReportIntervalWire(timeTo)?.atZone(zone)?.toLocalTime() ?: minTime
                // Confirm writes the end, pins custom mode and clears the end picker flow state.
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
            // The shortcut buttons need both available bounds to parse; the date icons use the
            // stricter canPick checks.
            val fieldsEnabled = availableFromInstant != null && availableToInstant != null
            Spacer(Modifier.height(8.dp))
            // Typed text goes to the caller unparsed and pins custom mode; the date icon opens the
            // start date dialog when picking is allowed.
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
                // Start shortcuts: Min sets the start to the available start, and Max sets it to
                // the available end, which gives a zero-length interval.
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
            // End field mirrors the start field, opening the end date dialog and reporting through
            // onTimeTo.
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
                // End shortcuts: Min sets the end to the available start, and Max sets it to the
                // available end; both pin custom mode.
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

// Forwards the panel's state and callbacks to ReportPreparePanel unchanged.
@Composable
private fun ReportPreparePanelForwarder(
    isDark: Boolean,
    embeddedInSection: Boolean,
    compactExportButtons: Boolean,
    showExportSection: Boolean,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    channels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    onChannelSelected: (List<Boolean>) -> Unit,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    availableTimeFrom: String,
    availableTimeTo: String,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
    status: String,
    onGenerate: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    deviceHasHazard: Boolean,
    onApplyFiltersFromDevice: () -> Unit,
    showMetadataTemplates: Boolean,
    onStatusMessage: (String) -> Unit,
    exportSectionModifier: Modifier
) = ReportPreparePanel(isDark,
    embeddedInSection,
    compactExportButtons,
    showExportSection,
    docName,
    onDocName,
    objName,
    onObjName,
    orgName,
    onOrgName,
    executor,
    onExecutor,
    channels,
    channelFilters,
    channelSelected,
    onChannelSelected,
    timeFilterEnabled,
    onTimeFilterEnabled,
    timeFrom,
    onTimeFrom,
    timeTo,
    onTimeTo,
    availableTimeFrom,
    availableTimeTo,
    includeSummary,
    onIncludeSummary,
    includeChart,
    onIncludeChart,
    includeTable,
    onIncludeTable,
    includeViolations,
    onIncludeViolations,
    canShowDerivedHygro,
    dewPointInfo,
    includeDerivedDewPoint,
    onIncludeDerivedDewPoint,
    includeDerivedAbsoluteHumidity,
    onIncludeDerivedAbsoluteHumidity,
    selectedSessionCount,
    totalSessionCount,
    onPickSessions,
    status,
    onGenerate,
    onExportCsv,
    onExportPdf,
    onExportXls,
    deviceHasHazard,
    onApplyFiltersFromDevice,
    showMetadataTemplates,
    onStatusMessage,
    exportSectionModifier)
