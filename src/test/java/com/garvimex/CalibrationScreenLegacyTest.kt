/*
 * Drives the legacy calibration screen against one simulated logger. First a pressure block with a
 * NaN minimum and an oversized maximum is written, and the screen must show both raw values. A
 * malformed offset must then be refused with the logger's block unchanged, and a corrected offset
 * must reach the logger as a two-point block. The helpers find controls by text, scroll them into
 * view and wait for result messages.
 */
package com.garvimex

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garvimex.hid.DeviceManager
import com.garvimex.stub.SimulatedLogger
import java.nio.file.Files
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

/** Job 11: the legacy calibration screen writes its blocks to the logger. */
class CalibrationScreenLegacyTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit creates a new instance for each test, so each run points the app's data directory at a
     * fresh temporary folder and files saved there do not carry over.
     */
    init {
        System.setProperty("garvimex.dataDir", Files.createTempDirectory("calib-ui-test").toString())
    }

    /**
     * Matches an editable node whose text, label included, equals the given string, and scrolls to
     * it so later actions hit a visible node.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    private fun click(text: String) {
        rule.onNode(hasClickAction() and hasText(text)).performScrollTo().performClick()
    }
    /**
     * Polls for up to 5000 ms until some node shows the text; waitUntil throws on timeout, so a
     * missing message fails the test.
     */
    private fun awaitText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun badFieldIsReportedAndAGoodOneIsWrittenAndReadBack() {
        val link = SimulatedLogger(1)
        // an unprogrammed (all 0xFF) PMIN and a PMAX too large to round as an Int
        link.writeCalibrationBlock(buildPBlock(link.readCalibrationBlock(), "Давление", "бар", Float.fromBits(-1), 1e6f, 4f, 20f))
        // This snapshot is taken after the setup write, so the later comparison checks only what
        // the screen did.
        val before = link.readCalibrationBlock()
        val manager = DeviceManager(listOf(link))
        rule.setContent { CalibrationScreenLegacy(manager, manager.device!!) }

        // the pressure fields show what the logger holds
        field("Мин. ток/напряжение (UMIN, ток указывать в mA)").assertExists()
        rule.onNode(hasText("Давление") and hasSetTextAction()).assertExists()
        // Float.fromBits(-1) sets every bit, which is a NaN, and Float.toString renders the two
        // range values as NaN and 1000000.0. Finding both proves the screen shows them unchanged
        // rather than rounding them or failing.
        rule.onNode(hasText("NaN") and hasSetTextAction()).assertExists()
        rule.onNode(hasText("1000000.0") and hasSetTextAction()).assertExists()

        // A second comma makes the number unparseable, so the save must stop at validation and the
        // block read back must equal the snapshot byte for byte.
        field("T1 Смещение").performTextReplacement("1,5,0")
        click("Сохранить (0x5A)")
        awaitText("Неверное T1 Смещение")
        assertContentEquals(before, link.readCalibrationBlock())

        // With a single comma the text reads as 1.5, and saving writes a block with type byte 0x5A
        // and the offset as a little-endian float at byte 20.
        field("T1 Смещение").performTextReplacement("1,5")
        click("Сохранить (0x5A)")
        awaitText("2PT сохранён")
        val b = link.readCalibrationBlock()
        assertEquals(0x5A, b[1].toInt())
        assertEquals(1.5f, readF32LE(b, 20))
    }
}
