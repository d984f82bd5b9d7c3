package com.garvimex.ui.report

import androidx.compose.runtime.CompositionLocalProvider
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
import org.junit.Rule

class DataScreenTest {
    init { System.setProperty("garvimex.dataDir", Files.createTempDirectory("gx").toString()) }

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun readFillsTableAndHeaderClickSorts() {
        val deps = AppDependencies(DeviceManager(listOf(SimulatedLogger(1))))
        rule.setContent { CompositionLocalProvider(LocalAppDependencies provides deps) { DataScreen(isDark = false) } }
        rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.DATA_READ_SESSIONS)).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("T, °C").fetchSemanticsNodes().isNotEmpty() }
        // The panel's threshold rows carry the same label; the table header comes first.
        rule.onAllNodesWithText("T, °C").onFirst().performClick()
        rule.onNodeWithText("T, °C ▲").assertExists()
        rule.onNodeWithText(I18n.string(AppLanguage.RU, TrKey.DATA_NO_DATA)).assertDoesNotExist()
    }
}
