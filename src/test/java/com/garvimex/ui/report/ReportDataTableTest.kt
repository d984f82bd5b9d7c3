/*
 * Tests the report data table in two layers. prepareReportDataTable is a plain function that picks
 * the ticked channels, their thresholds and the row order. The composable tab view and the loading
 * progress card are checked by rendering them. Sort state is a column key, time or ch plus a
 * channel position, with direction 1 or -1, and nextReportTableSort cycles it on each header
 * click.
 */
package com.garvimex.ui.report

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.export.sampleData
import com.garvimex.ui.shell.LoadingProgressCard
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

class ReportDataTableTest {
    init { System.setProperty("garvimex.dataDir", Files.createTempDirectory("gx").toString()) }

    @get:Rule
    val rule = createComposeRule()

    private val data = sampleData()

    /**
     * Raw indexes map displayed channels to value positions in each row. The first filter is
     * disabled, and the second sets only a lower limit of 45.
     */
    private fun prepare(selected: List<Boolean>, sort: ReportDataTableSortState?) = prepareReportDataTable(
        appliedChannelSelected = selected,
        channelRawIndexes = listOf(0, 1),
        data = data,
        cachedRows = data.rows,
        appliedChannelFilters = listOf(ChannelFilter(false, "0", "1"), ChannelFilter(true, "45", "")),
        reportTableSortState = sort,
    )

    @Test
    fun channelsThresholdsAndSorting() {
        val rh = prepare(listOf(false, true), null)
        assertEquals(listOf("RH"), rh.channels.map { it.name })
        assertEquals(listOf(1), rh.rawChannelIndexes)
        // With only RH ticked, its enabled filter is kept and the disabled temperature filter is
        // dropped.
        assertEquals(listOf(ChannelFilter(true, "45", "")), rh.thresholds)
        // With both channels ticked, the disabled filter becomes null in its position, so
        // thresholds stay aligned with channels.
        assertEquals(listOf(null, ChannelFilter(true, "45", "")), prepare(listOf(true, true), null).thresholds)
        // Sorting by RH: rows without a value stay last either way.
        fun rhOrder(dir: Int) = prepare(listOf(true, true), ReportDataTableSortState("ch1", dir)).rows.map { it.values[1] }
        // The RH values are 50, 50, missing and 40. Ascending order gives 40, 50, 50 with the
        // missing value last.
        assertEquals(listOf(40.0, 50.0, 50.0, null), rhOrder(1))
        assertEquals(listOf(50.0, 50.0, 40.0, null), rhOrder(-1))
        // The row offsets from the base are 0, 60, 120 and 3600 seconds, and descending time
        // reverses them.
        assertEquals(listOf(3600L, 120, 60, 0), prepare(listOf(true), ReportDataTableSortState("time", -1)).rows.map { it.time.epochSecond - 1_700_000_000 })
        // A header click cycles ascending, descending, unsorted.
        val asc = nextReportTableSort(null, "time")
        assertEquals(ReportDataTableSortState("time", 1), asc)
        assertEquals(-1, reportTableSortDirection(nextReportTableSort(asc, "time"), "time"))
        assertEquals(null, nextReportTableSort(ReportDataTableSortState("time", -1), "time"))
        // Clicking a different column starts that column ascending.
        assertEquals(ReportDataTableSortState("ch0", 1), nextReportTableSort(asc, "ch0"))
    }

    @Test
    fun tableShowsRowsAndHeaderClickSorts() {
        val clicked = mutableListOf<String>()
        rule.setContent {
            ReportDataTableTabView(
                data = data, cachedRows = data.rows,
                appliedChannelFilters = listOf(null, null), appliedChannelSelected = listOf(true, false),
                channelRawIndexes = listOf(0, 1),
                reportTableSortState = ReportDataTableSortState("ch0", 1),
                onToggleSort = { clicked += it }, isDark = false,
            )
        }
        // The view renders asynchronously, so the wait ends once the temperature value 30.0 shows.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("30.0").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("T, °C ▲").performClick()
        // The view only reports the clicked key; sorting itself is left to the caller.
        assertEquals(listOf("ch0"), clicked)
        // RH is unticked, so its value 50.0 never appears.
        assertEquals(0, rule.onAllNodesWithText("50.0").fetchSemanticsNodes().size)
    }

    @Test
    fun progressCardShowsStagePercentAndValues() {
        rule.setContent { LoadingProgressCard(LoadingProgress("Step 2/3: x", 50, 200, 100, 400), isDark = false) }
        // The card shows the localized reading-sessions label instead of the raw stage text passed
        // in, followed by 25%.
        rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.LOADING_STAGE_READING_SESSIONS) + " — 25%").assertExists()
        rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.LOADING_VALUES_PROGRESS_FMT, 100, 400)).assertExists()
    }
}
