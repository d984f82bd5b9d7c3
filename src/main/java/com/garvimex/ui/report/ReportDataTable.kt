/*
 * Turns loaded session rows into a sortable table. prepareReportDataTable picks the ticked
 * channels, their enabled filters and raw indexes, and orders the rows. ReportDataTable draws a
 * header row of clickable columns over a lazy list of rows. The sort state is a key plus a
 * direction: nextReportTableSort cycles a column through ascending, descending and unsorted, and
 * the header marks the direction with an arrow. Cells look up values by raw channel index and are
 * drawn in danger colours when thresholdViolation gives a non-zero result for the channel's
 * filter.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.DeviceType
import com.garvimex.device.data.ChannelData
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.export.thresholdViolation
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.t
import com.garvimex.theme.DS
import java.util.Locale

/** Column the table is sorted by ("time", "session" or "ch<raw index>"); [direction] 1 = ascending, -1 = descending. */
data class ReportDataTableSortState(val key: String, val direction: Int)

/**
 * The direction is returned only when the state's key is this column; any other column reads as
 * unsorted (null).
 */
fun reportTableSortDirection(state: ReportDataTableSortState?, key: String): Int? =
    state?.takeIf { it.key == key }?.direction

/** A click on a column header: ascending, then descending, then back to the rows' own order. */
fun nextReportTableSort(state: ReportDataTableSortState?, key: String): ReportDataTableSortState? =
    when (reportTableSortDirection(state, key)) {
        // Example: null or another column gives ascending on key, ascending gives descending, and
        // descending gives null, which restores the rows' given order.
        null -> ReportDataTableSortState(key, 1)
        1 -> ReportDataTableSortState(key, -1)
        else -> null
    }

/**
 * The key must stay "ch" followed by an integer, because prepareReportDataTable strips "ch" and
 * parses the rest as the index into row values.
 */
fun channelSortKey(rawIndex: Int) = "ch$rawIndex"

/** The table's rows and shown channels; [thresholds] holds each shown channel's enabled filter or null. */
data class ReportDataTablePrepared(
    val rows: List<DataRow>,
    val channels: List<ChannelData>,
    val thresholds: List<ChannelFilter?>,
    val deviceType: DeviceType,
    val rawChannelIndexes: List<Int>,
)

/** Keeps the chosen channels with their enabled filters and sorts the rows. */
fun prepareReportDataTable(
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    data: DeviceData,
    cachedRows: List<DataRow>,
    appliedChannelFilters: List<ChannelFilter?>,
    reportTableSortState: ReportDataTableSortState?,
): ReportDataTablePrepared {
    /**
     * Positions missing from appliedChannelSelected count as ticked.
     */
    val shown = data.channels.indices.filter { appliedChannelSelected.getOrElse(it) { true } }
    /**
     * A missing raw index falls back to the channel's own ChannelInfo.rawIndex.
     */
    val raw = shown.map { channelRawIndexes.getOrElse(it) { _ -> data.channels[it].channel.rawIndex } }
    val comparator: Comparator<DataRow>? = reportTableSortState?.let { s ->
        val base: Comparator<DataRow> = when {
            // Ties within a session sort by time, so each session stays chronological; the
            // reversal below reverses that tie-break too.
            s.key == "session" -> compareBy<DataRow> { it.sessionIndex }.thenBy { it.time }
            s.key.startsWith("ch") -> {
                // The number after "ch" is used directly as the index into row values.
                val i = s.key.removePrefix("ch").toInt()
                // Rows without a value stay last in both directions.
                Comparator { a, b ->
                    val x = a.values.getOrNull(i); val y = b.values.getOrNull(i)
                    // The direction multiplies only the comparison of two present values, so it
                    // never moves a null. Example: descending on 1, null, 3 gives 3, 1, null.
                    when {
                        x == null && y == null -> 0
                        x == null -> 1
                        y == null -> -1
                        else -> s.direction * x.compareTo(y)
                    }
                }
            }
            else -> compareBy { it.time }
        }
        // Channel comparators already carry the direction, so only time and session orders are
        // reversed here; any other key sorts by time.
        if (s.direction < 0 && !s.key.startsWith("ch")) base.reversed() else base
    }
    /**
     * sortedWith is stable, so rows with equal keys keep their incoming order, and a null state
     * leaves the rows as given. thresholds keeps null for a channel whose filter is missing or
     * disabled.
     */
    return ReportDataTablePrepared(
        rows = comparator?.let { cachedRows.sortedWith(it) } ?: cachedRows,
        channels = shown.map { data.channels[it] },
        thresholds = shown.map { i -> appliedChannelFilters.getOrNull(i)?.takeIf { it.enabled } },
        deviceType = data.deviceType,
        rawChannelIndexes = raw,
    )
}

/**
 * The fixed widths of 150, 70 and 110 dp keep the header cells lined up with the cells of every
 * lazy row.
 */
@Composable
internal fun ReportDataTable(
    rows: List<DataRow>,
    channels: List<ChannelData>,
    thresholds: List<ChannelFilter?>,
    deviceType: DeviceType,
    rawChannelIndexes: List<Int>,
    reportTableSortDirection: (String) -> Int?,
    onToggleSort: (String) -> Unit,
    // Every logger type shows the same columns here; the flag is the caller's.
    isEclerkM2Pt: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Values are formatted with this many decimals in the ROOT locale, so the separator is always
    // a point. Example: 2 decimals turn 21.456 into "21.46".
    val decimals = DisplayUnitsPrefs.valueDecimals()
    val textColor = if (isDark) Color.White else DS.textPrimaryLight
    val style = MaterialTheme.typography.bodySmall

    @Composable
    fun headerCell(title: String, key: String, width: Dp) {
        // Only the column that matches the sort state gets an arrow.
        val arrow = when (reportTableSortDirection(key)) { 1 -> " ▲"; -1 -> " ▼"; else -> "" }
        Text(
            title + arrow, style = style, fontWeight = FontWeight.SemiBold, color = textColor,
            modifier = Modifier.width(width).clickable { onToggleSort(key) }.padding(4.dp),
        )
    }
    Column(modifier) {
        Row {
            headerCell(t(TrKey.DATA_TIME_COL), "time", 150.dp)
            headerCell(t(TrKey.DATA_SESSION_COL), "session", 70.dp)
            // Header keys use the raw index, the same number the cells read values at, so a click
            // sorts by that column's values.
            channels.forEachIndexed { i, ch -> headerCell("${ch.name}, ${ch.unit}", channelSortKey(rawChannelIndexes[i]), 110.dp) }
        }
        HorizontalDivider(color = DS.border(isDark))
        LazyColumn {
            items(rows) { row ->
                Row {
                    Text(formatReportIntervalInput(row.time), style = style, color = textColor, modifier = Modifier.width(150.dp).padding(4.dp))
                    Text("${row.sessionIndex}", style = style, color = textColor, modifier = Modifier.width(70.dp).padding(4.dp))
                    // A row without a value at this raw index shows a dash.
                    rawChannelIndexes.forEachIndexed { i, raw ->
                        val v = row.values.getOrNull(raw)
                        // Position i picks the shown channel's threshold and raw picks its value.
                        // Any non-zero result draws danger text on a danger fill.
                        val bad = thresholdViolation(thresholds.getOrNull(i), v) != 0
                        Text(
                            v?.let { String.format(Locale.ROOT, "%.${decimals}f", it) } ?: "—",
                            style = style,
                            color = if (bad) DS.dangerFg(isDark) else textColor,
                            modifier = Modifier.width(110.dp)
                                .then(if (bad) Modifier.background(DS.dangerFill(isDark)) else Modifier)
                                .padding(4.dp),
                        )
                    }
                }
            }
        }
    }
}
