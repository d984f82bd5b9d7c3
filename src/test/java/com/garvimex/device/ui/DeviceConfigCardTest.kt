/*
 * Drives DeviceConfigCard end to end on simulated loggers. Each test builds a DeviceManager and
 * shows the card for the live device, or for the last known one when none is connected. It edits
 * fields by their visible text, then checks both the messages on screen and what the simulated
 * logger now stores. The dialogs for clock skew, interval changes, templates and mass writes are
 * reached through the same card, with MassConfigWriteHost placed beside it. Texts are matched in
 * English because the language is fixed to EN.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garvimex.AppDependencies
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfig.StartType
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.device.masswrite.MassConfigWriteHost
import com.garvimex.hid.DeviceManager
import com.garvimex.stub.SimulatedLogger
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

/** The device card's jobs, driven through the card on simulated loggers. */
class DeviceConfigCardTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Each test instance gets a fresh data directory, so files written under it by one test do not
     * reach the next.
     */
    init {
        System.setProperty("garvimex.dataDir", Files.createTempDirectory("card-test").toString())
    }

    private val zone = ZoneId.systemDefault()

    /** A logger with a TIME start at 10:00:00 in [startDays] days, stopping [stopDays] days out. */
    private fun timedLogger(skewSec: Long = 0, startDays: Long = 2, stopDays: Long = 4) =
        SimulatedLogger(1, clockSkewSec = skewSec).apply {
            // Times are built at 10:00 in the system zone, so tests can rebuild the shown date
            // texts with fmtInputDate from the same zone.
            writeConfig(readConfig().copy(
                startType = StartType.TIME,
                timeAlarm = LocalDate.now().plusDays(startDays).atTime(10, 0).atZone(zone).toInstant(),
                timeRecStop = LocalDate.now().plusDays(stopDays).atTime(10, 0).atZone(zone).toInstant(),
            ))
        }

    private fun show(vararg links: SimulatedLogger): DeviceManager {
        val manager = DeviceManager(links.toList())
        // The mass-write controller is attached to this manager before the content is set, so the
        // mass-write flow works on these loggers.
        MassConfigWriteController.attach(manager)
        rule.setContent {
            CompositionLocalProvider(
                LocalAppDependencies provides AppDependencies(manager),
                LocalAppLanguage provides AppLanguage.EN,
            ) {
                // Both flows are collected as state, so the card switches between the live device
                // and the remembered offline one when either changes.
                val live by manager.deviceFlow.collectAsState()
                val offline by manager.ecl.offlineDevice.collectAsState()
                // The card sits in a vertical scroll so performScrollTo can bring lower fields
                // into view.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    (live ?: offline)?.let { DeviceConfigCard(it, isDark = false) }
                }
                MassConfigWriteHost(isDark = false)
            }
        }
        // Waiting for idle lets the first composition settle before the test looks for fields.
        rule.waitForIdle()
        return manager
    }

    /**
     * onNodeWithText matches the whole text and fails if no node or more than one node matches, so
     * any label used here must be unique on screen.
     */
    private fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo()
    private fun click(text: String) { node(text).performClick(); rule.waitForIdle() }
    /**
     * Limiting the match to nodes inside a dialog avoids hitting a card button with the same
     * label, such as Save or Write.
     */
    private fun clickInDialog(text: String) {
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
    }
    /**
     * Matches by substring, so a message can be checked by its opening words.
     */
    private fun assertShown(text: String) { rule.onNodeWithText(text, substring = true).assertExists() }

    @Test
    fun loadsConfigAndEditedNameSavesToTheLogger() {
        val link = SimulatedLogger(1)
        show(link)
        // Склад 1 is the simulated logger's starting name, so it locates the name field.
        node("Склад 1").performTextReplacement("Cold room")
        // Start type menu: switching to a timed start shows the start and stop rows.
        click("By button")
        click("At a set time")
        assertShown("Stop")
        // The start is set back to a button start, so the save goes through with only the name
        // changed.
        click("At a set time")
        click("By button")
        click("Save")
        assertEquals("Cold room", link.readConfig().name)
        assertShown("Saved")
        // A successful save also records the config in LastConfigStore.
        assertTrue(LastConfigStore.hasData)
        LastConfigStore.apply { assertEquals("Cold room", it.name) }
    }

    @Test
    fun validationMessages() {
        show(timedLogger())
        // The start date field shows the date two days out as fmtInputDate formats it, and that
        // text finds the field.
        val startDate = fmtInputDate(LocalDate.now().plusDays(2).atStartOfDay(zone).toInstant())
        node(startDate).performTextReplacement("99.99.99")
        click("Save")
        assertShown("Invalid date or time")
        // A well-formed date in the past passes parsing and fails the next check.
        node("99.99.99").performTextReplacement("01.01.20")
        click("Save")
        assertShown("The start time is in the past")
        // Six days out puts the start after the stop, which is four days out.
        node("01.01.20").performTextReplacement(fmtInputDate(Instant.now().plus(Duration.ofDays(6))))
        click("Save")
        assertShown("The stop time must be later than the start time")
        node("Склад 1").performTextReplacement("Очень длинное имя") // fits 19 chars, not 19 bytes
        // This message appears right after the edit, without pressing Save.
        assertShown("The device name is too long")
    }

    @Test
    fun lockedNameIsRefused() {
        // A name starting with '#' marks the logger as locked.
        val link = SimulatedLogger(1).apply { writeConfig(readConfig().copy(name = "#locked")) }
        show(link)
        click("Save")
        assertShown("Writing is blocked")
        // The refused save leaves the stored name unchanged.
        assertEquals("#locked", link.readConfig().name)
    }

    @Test
    fun startDelayMustBeANumber() {
        val link = SimulatedLogger(1)
        show(link)
        // The start delay field starts at 0; an empty field is not a number, and Save reports the
        // allowed range.
        node("0").performTextReplacement("")
        click("Save")
        assertShown("The start delay must be between 0 and 65535 min")
    }

    @Test
    fun clockSkewLeaveAsIsSaves() {
        // The logger's clock runs 300 seconds ahead, so Save first shows the clock-difference
        // dialog.
        val link = timedLogger(skewSec = 300)
        show(link)
        click("Save")
        assertShown("Clock difference")
        clickInDialog("Leave as is")
        assertShown("Saved")
        // Leaving the clock alone still writes the start time exactly as it was set.
        assertEquals(LocalDate.now().plusDays(2).atTime(10, 0).atZone(zone).toInstant(), link.readConfig().timeAlarm)
    }

    @Test
    fun clockSkewSyncSetsTheLoggerClock() {
        val link = timedLogger(skewSec = 300)
        show(link)
        click("Save")
        clickInDialog("Sync with PC")
        // The sync completes after the click returns, so the test polls until the logger clock is
        // within 5 s of the PC clock; the dialog must then be gone.
        rule.waitUntil(5_000) { abs(Duration.between(link.readClock(), Instant.now()).seconds) < 5 }
        rule.onNodeWithText("Clock difference").assertDoesNotExist()
    }

    @Test
    fun intervalChangeClearsSessionsBeforeWriting() {
        val link = SimulatedLogger(1)
        show(link)
        // The simulated logger starts with recorded sessions, so the clearing can be observed.
        assertTrue(link.readSessionCatalog().isNotEmpty())
        click("1 min")
        click("5 min")
        click("Save")
        assertShown("Interval changed")
        clickInDialog("Write")
        // 5 min is stored as 300 in the low 16 bits of period. The infix and binds tighter than
        // ==, so the mask is applied first.
        rule.waitUntil(5_000) { link.readConfig().period and 0xFFFF == 300 }
        // Confirming the interval change clears the logger's sessions.
        assertTrue(link.readSessionCatalog().isEmpty())
    }

    @Test
    fun customIntervalIsLimitedTo65535() {
        val link = SimulatedLogger(1)
        show(link)
        click("1 min")
        click("···")
        // The custom field starts at 60. 70000 is over 65535 and is refused, so the field still
        // shows 60 and the next lookup by that text still finds it.
        node("60").performTextReplacement("70000") // over 65535: refused, the old text stays
        node("60").performTextReplacement("45")
        click("Save")
        clickInDialog("Write")
        // The whole period is compared, so 45 must be stored with no flag bit set.
        rule.waitUntil(5_000) { link.readConfig().period == 45 }
    }

    @Test
    fun pickersFillTheDateAndTime() {
        show(timedLogger())
        // One press of hours-up moves the 10:00:00 start to 11:00:00.
        rule.onNodeWithTag("Start-time").performScrollTo().performClick()
        rule.onNodeWithTag("hours-up").performClick()
        clickInDialog("OK")
        node("11:00:00").assertExists()
        val stop = LocalDate.now().plusDays(4)
        rule.onNodeWithTag("Stop-date").performScrollTo().performClick()
        // The stop is four days out. When the next day falls in the following month, the calendar
        // must first be moved on, or that day's tag is not shown.
        if (stop.plusDays(1).month != stop.month) rule.onNodeWithTag("month-next").performClick()
        // Day tags use LocalDate.toString of the date.
        rule.onNodeWithTag("day-${stop.plusDays(1)}").performClick()
        clickInDialog("OK")
        node(fmtInputDate(stop.plusDays(1).atStartOfDay(zone).toInstant())).assertExists()
    }

    @Test
    fun resetAndPreviousConfigRefillTheForm() {
        // The stored previous config has period 300, which the card shows as 5 min.
        LastConfigStore.save("Prev", 300, DeviceConfig.RecordType.STOP_WHEN_FULL, StartType.BUTTON, false)
        show(SimulatedLogger(1))
        node("Склад 1").performTextReplacement("Edited")
        // Reset puts back the values read from the logger, so the original name is shown again.
        click("Reset")
        node("Склад 1").assertExists()
        click("Same as previous device")
        node("Prev").assertExists()
        node("5 min").assertExists()
        assertShown("Previous device configuration applied")
    }

    @Test
    fun templatesSaveListApplyDelete() {
        show(SimulatedLogger(1))
        for (n in listOf("First", "Second")) {
            // The second pass finds the name field by the name typed in the first pass.
            node(if (n == "First") "Склад 1" else "First").performTextReplacement(n)
            click("Save template")
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("tpl $n")
            clickInDialog("Save")
        }
        // Templates are listed in the order they were saved.
        assertEquals(listOf("tpl First", "tpl Second"), LoggerTemplate.listTemplates().map { it.first })
        click("Templates")
        rule.onNodeWithText("First").performClick()
        rule.waitForIdle()
        node("First").assertExists()
        assertShown("Template applied")
        click("Templates")
        // Selects the clickable child of the Second row that is not the row's own text, which is
        // its delete control.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Second")) and !hasText("Second")).performClick()
        rule.waitForIdle()
        assertEquals(listOf("tpl First"), LoggerTemplate.listTemplates().map { it.first })
        assertShown("Template \"Second\" deleted")
    }

    @Test
    fun massWriteInProModeWritesEveryConnectedLogger() {
        // PRO mode shows the Mass write button.
        UiModePrefs.setMode(UiMode.PRO)
        val links = arrayOf(SimulatedLogger(1), SimulatedLogger(2))
        show(*links)
        node("Склад 1").performTextReplacement("Line")
        click("Mass write")
        assertShown("Will be written to connected loggers: 2")
        clickInDialog("Write")
        // The test polls until both loggers hold the new name, then until the controller reports
        // no active write.
        rule.waitUntil(5_000) { links.all { it.readConfig().name == "Line" } }
        rule.waitUntil(5_000) { !MassConfigWriteController.uiState.value.isActive() }
    }

    @Test
    fun noLoggerShowsTheLastOneReadOnly() {
        val link = SimulatedLogger(1)
        // Building a manager while the logger is connected stores it as the last known logger;
        // that manager is then dropped.
        DeviceManager(listOf(link)) // remembers it as the last known logger
        link.connected = false
        show(link)
        node("Склад 1").assertExists()
        // The offline card is read-only, so neither save button is present.
        rule.onNodeWithText("Save").assertDoesNotExist()
        rule.onNodeWithText("Save template").assertDoesNotExist()
    }
}
