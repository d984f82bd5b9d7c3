package com.garvimex.ui.report

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvimex.TrKey
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.t
import com.garvimex.theme.DS
import java.time.Instant

private fun ignoreTextInput(it: String) = Unit

private fun ignorePresetTextInput(it: String) = Unit

private fun onChannelInReportChange(
    channelSelected: MutableList<Boolean>,
    idx: Int,
    channelFilters: MutableList<ChannelFilter>,
    checked: Boolean,
) {
    channelSelected[idx] = checked
    if (!checked) {
        // The filter list may be shorter than the selection list, and a channel without a filter
        // has nothing to disable.
        val filter = channelFilters.getOrNull(idx) ?: return
        // A channel left out of the report keeps no active filter
        if (filter.enabled) {
            channelFilters[idx] = filter.copy(enabled = false)
        }
    }
}

private fun onChannelFilterEnabledChange(
    channelInReport: Boolean,
    channelFilters: MutableList<ChannelFilter>,
    idx: Int,
    filter: ChannelFilter,
    checked: Boolean,
) {
    // Filters can be switched only for channels in the report, so an excluded channel never
    // regains an active filter.
    if (!channelInReport) return
    channelFilters[idx] = filter.copy(enabled = checked)
}

private fun onChannelFilterMaxChange(
    channelFilters: MutableList<ChannelFilter>,
    idx: Int,
    filter: ChannelFilter,
    it: String,
) {
    // The bound is stored as typed text with no parsing or range check here, so min may exceed
    // max.
    channelFilters[idx] = filter.copy(max = it)
}

private fun onChannelFilterMinChange(
    channelFilters: MutableList<ChannelFilter>,
    idx: Int,
    filter: ChannelFilter,
    it: String,
) {
    channelFilters[idx] = filter.copy(min = it)
}

private fun onPresetExpandedChange(presetExpanded: MutableState<Boolean>, it: Boolean) {
    presetExpanded.value = it
}

private fun applyWholeRangePreset(
    onFromChange: (String) -> Unit,
    availableFrom: String,
    onToChange: (String) -> Unit,
    availableTo: String,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>,
) {
    presetModeOverride.value = null
    // The whole range passes the available bounds on as strings unchanged, while the hour presets
    // format Instants.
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
    presetModeOverride.value = null
    val endTime = availableTo
    val startTime = availableFrom
    // If either bound of the available data is unknown, the interval stays as it was, but the
    // override is still cleared and the list still closes.
    if (startTime != null && endTime != null) {
        // Start is the later of the data start and one hour (3600 s) before the data end. With
        // data from 10:00 to 10:40 the interval becomes 10:00–10:40, not 09:40–10:40.
        val start = maxOf(startTime.epochSecond, endTime.epochSecond - 3600L)
        onFromChange(formatReportIntervalInput(Instant.ofEpochSecond(start)))
        onToChange(formatReportIntervalInput(endTime))
    }
    presetExpanded.value = false
}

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
        // 10_800 s is 3 hours, clamped to the data start like the one-hour preset.
        val start = maxOf(startTime.epochSecond, endTime.epochSecond - 10_800L)
        onFromChange(formatReportIntervalInput(Instant.ofEpochSecond(start)))
        onToChange(formatReportIntervalInput(endTime))
    }
    presetExpanded.value = false
}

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
        // 21_600 s is 6 hours, clamped to the data start like the one-hour preset.
        val start = maxOf(startTime.epochSecond, endTime.epochSecond - 21_600L)
        onFromChange(formatReportIntervalInput(Instant.ofEpochSecond(start)))
        onToChange(formatReportIntervalInput(endTime))
    }
    presetExpanded.value = false
}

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
