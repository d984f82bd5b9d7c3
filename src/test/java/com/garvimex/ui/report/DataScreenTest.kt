/*
 * Renders the full data screen over a simulated logger and presses the read button. It checks that
 * the table appears, that a header click marks ascending sort, and that a second read after the
 * logger's sessions are cleared empties the table. Labels are looked up in Russian through I18n,
 * the language the screen shows here.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import com.garvimex.AppDependencies
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager
import com.garvimex.stub.SimulatedLogger
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.Rule

class DataScreenTest {
    /**
     * The data directory is set in init, so it is in place before the rule composes the screen.
     */
    init { System.setProperty("garvimex.dataDir", Files.createTempDirectory("gx").toString()) }

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun readFillsTableAndHeaderClickSortsAndRereadFollowsLogger() {
        val logger = SimulatedLogger(1)
        val deps = AppDependencies(DeviceManager(listOf(logger)))
        rule.setContent { CompositionLocalProvider(LocalAppDependencies provides deps) { DataScreen(isDark = false) } }
        val readButton = rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.DATA_READ_SESSIONS))
        readButton.performClick()
        // The read runs asynchronously, so the test waits up to ten seconds for the temperature
        // header to appear.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("T, °C").fetchSemanticsNodes().isNotEmpty() }
        // The panel's threshold rows carry the same label; the table header comes first.
        rule.onAllNodesWithText("T, °C").onFirst().performClick()
        // After one click, the arrow after the title marks ascending order.
        rule.onNodeWithText("T, °C ▲").assertExists()
        rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.DATA_NO_DATA)).assertDoesNotExist()
        // The table's session column; a read after the logger's sessions were cleared shows none.
        fun sessionCells() = (0..2).sumOf { rule.onAllNodesWithText("$it").fetchSemanticsNodes().size }
        val available = I18n.string(AppLanguage.RU, TrKey.REPORT_AVAILABLE_FMT, 3)
        assertTrue(sessionCells() > 0)
        logger.clearSessions()
        readButton.performClick()
        rule.waitUntil(10_000) { sessionCells() == 0 }
        // After the empty read, the available-sessions text for three sessions must be gone.
        rule.onAllNodesWithText(available).assertCountEquals(0)
    }
}
