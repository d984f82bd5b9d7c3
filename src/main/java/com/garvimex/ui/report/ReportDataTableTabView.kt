/*
 * Shows the data table tab of a report. The table inputs are turned into a prepared table in a
 * background coroutine, and a loading skeleton is shown until the first result arrives. The
 * prepared rows, channels, thresholds and indexes then go to ReportDataTable, together with a
 * sort-direction lookup and the sort toggle callback.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.theme.ContentLoadingSkeleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ReportDataTableTabView(
    data: DeviceData,
    cachedRows: List<DataRow>,
    appliedChannelFilters: List<ChannelFilter?>,
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    reportTableSortState: ReportDataTableSortState?,
    onToggleSort: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Table data is prepared off the main thread; stays null until ready.
    val prepared = produceState<ReportDataTablePrepared?>(
        initialValue = null,
        cachedRows,
        appliedChannelFilters,
        appliedChannelSelected,
        channelRawIndexes,
        reportTableSortState,
        data.deviceType,
    ) {
        // A change to any key above restarts this producer, and the earlier prepared value stays
        // on screen until the new one is assigned. Only data.deviceType is a key, so other changes
        // to data do not start a new preparation.
        value = withContext(Dispatchers.Default) {
            prepareReportDataTable(
                appliedChannelSelected = appliedChannelSelected,
                channelRawIndexes = channelRawIndexes,
                data = data,
                cachedRows = cachedRows,
                appliedChannelFilters = appliedChannelFilters,
                reportTableSortState = reportTableSortState,
            )
        }
    }
    val preparedValue = prepared.value
    // This is null only before the first preparation finishes, and the early return keeps the
    // table from rendering without data.
    if (preparedValue == null) {
        ContentLoadingSkeleton(isDark = isDark, modifier = modifier)
        return
    }
    val rows = preparedValue.rows
    val channels = preparedValue.channels
    val thresholds = preparedValue.thresholds
    val deviceType = preparedValue.deviceType
    val rawChannelIndexes = preparedValue.rawChannelIndexes
    // The lambda is remembered per sort state, so the same instance is passed on while the sort
    // state is unchanged.
    val reportTableSortDirection: (String) -> Int? = remember(reportTableSortState) {
        { key ->
            reportTableSortDirection(reportTableSortState, key)
        }
    }
    // isEclerkM2Pt comes from the prepared device type, so it always matches the rows being shown.
    ReportDataTable(
        rows = rows,
        channels = channels,
        thresholds = thresholds,
        deviceType = deviceType,
        rawChannelIndexes = rawChannelIndexes,
        reportTableSortDirection = reportTableSortDirection,
        onToggleSort = onToggleSort,
        isEclerkM2Pt = preparedValue.deviceType == DeviceType.ECLERK_M_2PT,
        isDark = isDark,
        modifier = modifier,
    )
}
