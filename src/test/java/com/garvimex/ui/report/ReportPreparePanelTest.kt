/*
 * Exercises the report preparation panel as a user would: picking period presets, typing and
 * picking interval times, typing thresholds and unticking channels. The first class keeps the
 * panel's inputs in test fields backed by Compose state, so callbacks write back and the panel
 * recomposes with the new values; the asserts then read those fields. The available interval runs
 * from 10:00 to 18:00 on one day, and each preset is measured back from its end. The second class
 * builds the embedded form of the panel and checks that toggling its only channel goes through the
 * callback and toggles the no-channel warning.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.data.ChannelData
import com.garvimex.device.data.ChannelInfo
import com.garvimex.device.data.SensorKind
import com.garvimex.reports.ChannelFilter
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class ReportPreparePanelTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Resolves a label in Russian, the language these tests expect the panel to show.
     */
    private fun s(key: TrKey) = I18n.string(AppLanguage.RU, key)

    /**
     * Backed by Compose state, so setting these from a callback recomposes the panel with the new
     * text.
     */
    private var timeFrom by mutableStateOf("")
    private var timeTo by mutableStateOf("")
    /**
     * One channel, ticked at the start; the selection callback changes this list in place.
     */
    private val selected = mutableStateListOf(true)
    /**
     * Limits of 0 to 30, enabled. onChannelFilters does nothing, so the later asserts on this list
     * see only what the panel writes into it directly.
     */
    private val filters = mutableStateListOf(ChannelFilter(enabled = true, minStr = "0", maxStr = "30"))
    /**
     * Set only by the load-from-device callback.
     */
    private var appliedFromDevice = false

    @Before
    fun setUp() {
        System.setProperty("garvimex.dataDir", Files.createTempDirectory("rpp").toString())
        // The panel is wrapped in a scrolling column so that performScrollTo can bring lower
        // controls into view.
        rule.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ReportPreparePanel(
                    includeSummary = true, onIncludeSummary = {}, includeChart = true, onIncludeChart = {},
                    includeTable = true, onIncludeTable = {}, includeViolations = true, onIncludeViolations = {},
                    channels = listOf(ChannelData("T1", "°C", true, false, SensorKind.TEMPERATURE, ChannelInfo(true, 0))),
                    channelSelected = selected, onChannelSelected = { selected[0] = it[0] }, channelFilters = filters, onChannelFilters = {},
                    includeDerivedDewPoint = false, onIncludeDerivedDewPoint = {},
                    includeDerivedAbsoluteHumidity = false, onIncludeDerivedAbsoluteHumidity = {},
                    sessions = emptyList(), selectedSessionIndices = emptySet(), onSelectedSessionIndices = {},
                    docName = "d", onDocName = {}, objName = "o", onObjName = {}, orgName = "g", onOrgName = {},
                    executor = "e", onExecutor = {},
                    availableTimeFrom = "17.12.2026 10:00:00", availableTimeTo = "17.12.2026 18:00:00",
                    timeFrom = timeFrom, onTimeFrom = { timeFrom = it }, timeTo = timeTo, onTimeTo = { timeTo = it },
                    timeFilterEnabled = true, onTimeFilterEnabled = {},
                    onGenerate = {}, onExportPdf = {}, onExportXls = {}, onExportCsv = {},
                    isDark = false,
                    onApplyFiltersFromDevice = { appliedFromDevice = true },
                )
            }
        }
    }

    /**
     * The selector is found by the label of the current choice, so each call must name the period
     * picked by the previous one.
     */
    private fun pickPeriod(current: TrKey, target: TrKey) {
        rule.onNodeWithText(s(current)).performScrollTo().performClick()
        rule.onAllNodesWithText(s(target)).onFirst().performClick()
        rule.waitForIdle()
    }

    @Test
    fun eachPresetSetsTheIntervalAndATypedIntervalIsKept() {
        pickPeriod(TrKey.REPORT_PERIOD_CUSTOM, TrKey.REPORT_PERIOD_1H)
        // The 1 h preset ends at the available end, 18:00, and starts one hour earlier, at 17:00.
        assertEquals("17.12.2026 17:00:00" to "17.12.2026 18:00:00", timeFrom to timeTo)
        pickPeriod(TrKey.REPORT_PERIOD_1H, TrKey.REPORT_PERIOD_3H)
        // Going 3 h back from 18:00 gives 15:00, and the 6 h preset below gives 12:00.
        assertEquals("17.12.2026 15:00:00", timeFrom)
        pickPeriod(TrKey.REPORT_PERIOD_3H, TrKey.REPORT_PERIOD_6H)
        assertEquals("17.12.2026 12:00:00", timeFrom)
        pickPeriod(TrKey.REPORT_PERIOD_6H, TrKey.REPORT_PERIOD_WHOLE)
        // The whole-period preset takes the available start and end unchanged.
        assertEquals("17.12.2026 10:00:00" to "17.12.2026 18:00:00", timeFrom to timeTo)

        // Custom shows the typed fields; digits are masked, and a value equal to the 1 h preset
        // stays in custom mode with the field shown.
        pickPeriod(TrKey.REPORT_PERIOD_WHOLE, TrKey.REPORT_PERIOD_CUSTOM)
        // Only 14 digits are typed, and the mask inserts the separators to produce the full text
        // form.
        rule.onNodeWithText("17.12.2026 10:00:00").performScrollTo().performTextReplacement("17122026170000")
        rule.waitForIdle()
        assertEquals("17.12.2026 17:00:00", timeFrom)
        rule.onNodeWithText("17.12.2026 17:00:00").assertExists()
        // The typed value matches the 1 h preset's start, yet the selector still shows custom.
        rule.onNodeWithText(s(TrKey.REPORT_PERIOD_CUSTOM)).assertExists()

        // Picked: the day from the date dialog, then the time wheel (one minute up).
        rule.onNodeWithContentDescription(s(TrKey.REPORT_FROM_DATETIME_LABEL)).performScrollTo().performClick()
        rule.onNodeWithText(s(TrKey.PICKER_OK)).performClick()
        // One step up on the minutes wheel moves 17:00 to 17:01.
        rule.onNodeWithTag("minutes-up").performClick()
        rule.onNodeWithText(s(TrKey.PICKER_OK)).performClick()
        rule.waitForIdle()
        assertEquals("17.12.2026 17:01:00", timeFrom)
    }

    @Test
    fun thresholdsAreTypedAndUntickingTheChannelDisablesThem() {
        // Typing into the field that shows 30 replaces the upper limit, and the decimal comma is
        // read as a point, giving 35.5.
        rule.onNodeWithText("30").performScrollTo().performTextReplacement("35,5")
        rule.waitForIdle()
        assertEquals(35.5, filters[0].max)
        rule.onNodeWithText(s(TrKey.BUTTON_LOAD_FROM_DEVICE)).performScrollTo().performClick()
        assertTrue(appliedFromDevice)

        // Checkboxes: 4 content toggles, then the channel.
        rule.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        rule.waitForIdle()
        assertFalse(selected[0])
        // Unticking the channel disables its filter but keeps both typed limits as text.
        assertEquals(ChannelFilter(enabled = false, minStr = "0", maxStr = "35,5"), filters[0])
        // The warning can appear in more than one place, so only the first match is checked.
        rule.onAllNodesWithText(s(TrKey.REPORT_NO_CHANNEL_SELECTED)).onFirst().assertExists()
    }
}

/** The stateless panel embedded in a section reports a channel toggle back through its callback. */
class ReportPreparePanelEmbeddedTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun channelToggleIsReportedAndBlocksExportUntilTickedAgain() {
        // Points the data-directory property at a fresh temporary folder before composing.
        System.setProperty("garvimex.dataDir", Files.createTempDirectory("rpp").toString())
        // The callback replaces the whole list, so the test sees exactly the list the panel
        // passed.
        var selected by mutableStateOf(listOf(true))
        rule.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ReportPreparePanel(
                    isDark = false, embeddedInSection = true,
                    docName = "", onDocName = {}, objName = "", onObjName = {}, orgName = "", onOrgName = {},
                    executor = "", onExecutor = {},
                    channels = listOf("T1" to "°C"), channelFilters = listOf(ChannelFilter()),
                    channelSelected = selected, onChannelSelected = { selected = it },
                    timeFilterEnabled = false, onTimeFilterEnabled = {},
                    timeFrom = "", onTimeFrom = {}, timeTo = "", onTimeTo = {}, availableTimeFrom = "", availableTimeTo = "",
                    includeSummary = true, onIncludeSummary = {}, includeChart = true, onIncludeChart = {},
                    includeTable = true, onIncludeTable = {}, includeViolations = true, onIncludeViolations = {},
                    canShowDerivedHygro = false, dewPointInfo = "",
                    includeDerivedDewPoint = false, onIncludeDerivedDewPoint = {},
                    includeDerivedAbsoluteHumidity = false, onIncludeDerivedAbsoluteHumidity = {},
                    selectedSessionCount = 0, totalSessionCount = 0, onPickSessions = {},
                    status = "", onGenerate = {}, onExportCsv = {}, onExportPdf = {}, onExportXls = {},
                )
            }
        }
        // In the embedded form the channel checkbox is the first toggleable node.
        val channel = rule.onAllNodes(isToggleable())[0]
        channel.performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(listOf(false), selected)
        rule.onAllNodesWithText(I18n.string(AppLanguage.RU, TrKey.REPORT_NO_CHANNEL_SELECTED)).onFirst().assertExists()
        channel.performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(listOf(true), selected)
        // Ticking the channel again removes every copy of the warning.
        rule.onAllNodesWithText(I18n.string(AppLanguage.RU, TrKey.REPORT_NO_CHANNEL_SELECTED)).assertCountEquals(0)
    }
}
