/*
 * Runs the data controller against a simulated logger to check how reading sessions fills its
 * state flows. A counting wrapper around the logger link records how many sample reads reach the
 * device, which shows whether a repeated request is served from the controller's cache. The read
 * helper starts a launch through the session runner and waits for it. It then asserts that the
 * completion callback ran and that loading is off.
 */
package com.garvimex.ui.report

import com.garvimex.hid.DeviceManager
import com.garvimex.hid.LoggerLink
import com.garvimex.hid.LoggerSample
import com.garvimex.hid.deviceops.SessionGetLaunchRunner
import com.garvimex.stub.SimulatedLogger
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DataControllerTest {
    init { System.setProperty("garvimex.dataDir", Files.createTempDirectory("gx").toString()) }

    /**
     * Delegates everything to the wrapped link and only counts readSamples calls.
     */
    private class CountingLink(private val l: LoggerLink) : LoggerLink by l {
        var sampleReads = 0
        override fun readSamples(sessionIndex: Int, from: Int, count: Int): List<LoggerSample> =
            l.readSamples(sessionIndex, from, count).also { sampleReads++ }
    }

    private fun DataController.read(m: DeviceManager, sel: Set<Int>?, withData: Boolean = true) = runBlocking {
        var finished = false
        // The non-null assertion fails the test if the runner refuses to start, and join blocks
        // until the whole read has ended.
        SessionGetLaunchRunner.launch(this, this@read, withData, sel, false, { m.deviceFlow.value }) { finished = true }!!.join()
        assertTrue(finished)
        assertFalse(loading.value)
    }

    @Test
    fun readsChosenSessionsThenAnswersFromCache() {
        val link = CountingLink(SimulatedLogger(1))
        val m = DeviceManager(listOf(link))
        val ctl = DataController(m)
        ctl.read(m, setOf(0, 2))
        val data = assertNotNull(ctl.data.value)
        // The session count comes from the logger, three here, even though only two sessions were
        // read.
        assertEquals(3, ctl.sessionsCount.value)
        assertEquals(setOf(0, 2), data.rows.map { it.sessionIndex }.toSet())
        // The row count equals the summed sizes of sessions 0 and 2, so no sample of session 1
        // slipped in.
        assertEquals(data.sessions.filter { it.index != 1 }.sumOf { it.size }, data.rows.size)
        assertTrue(data.channels.first().channel.hasHazard && data.channels.all { it.isTrh })
        assertNull(ctl.progress.value)
        val reads = link.sampleReads
        ctl.read(m, setOf(0, 2))
        // Asking for the same sessions again makes no new sample reads; the answer comes from the
        // cache.
        assertEquals(reads, link.sampleReads)
        ctl.read(m, setOf(1))
        assertTrue(link.sampleReads > reads)
    }

    @Test
    fun launchWithoutLoggerDoesNothingAndDroppedReadRecordsError() {
        val m = DeviceManager(listOf(SimulatedLogger(1, connected = false)))
        // With no connected logger the runner returns null instead of a job.
        assertNull(SessionGetLaunchRunner.launch(kotlinx.coroutines.GlobalScope, DataController(m), true, null, false, { m.deviceFlow.value }) {})
        // This logger fails reads past a set point, so the read aborts: data stays null and an
        // error message is set.
        val failing = DeviceManager(listOf(SimulatedLogger(1, failReadAfter = 100)))
        val ctl = DataController(failing)
        ctl.read(failing, null)
        assertNull(ctl.data.value)
        assertTrue(!ctl.error.value.isNullOrBlank())
    }
}
