/*
 * Exercises DeviceManager on simulated loggers. It covers writing the live config and reading it
 * back, and a mass write that keeps each logger's own period flag. It also covers the read-only
 * offline device kept from the last connection, session reads with progress and failure reports,
 * and clock skew and sync. A second manager over a disconnected link sees the logger that an
 * earlier manager remembered.
 */
package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.stub.SimulatedLogger
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class DeviceManagerTest {
    /**
     * Declared before init, so the directory exists when init hands it to the app; out.ecl is
     * later written here.
     */
    private val dataDir = Files.createTempDirectory("device-test").toFile()

    init {
        System.setProperty("garvimex.dataDir", dataDir.path)
    }

    @Test
    fun liveConfigIsWrittenAndReadBack() = runBlocking<Unit> {
        val link = SimulatedLogger(1)
        val manager = DeviceManager(listOf(link))
        // The live config object is edited in place, and writeConfig sends it.
        val live = manager.device!!.config
        val rev = manager.devicePresentationRevision.value
        live.name = "Cold room"
        // Keeps the 0x10000 flag bit and sets the low part to 300.
        live.period = (live.period and 0x10000) or 300
        assertTrue(manager.instrument.writeConfig())
        assertNull(manager.instrument.lastConfigWriteError)
        assertEquals("Cold room", link.readConfig().name)
        assertEquals(300, link.readConfig().period)
        // A successful write raises the presentation revision.
        assertTrue(manager.devicePresentationRevision.value > rev)

        // a name starting with '#' locks the logger once it is stored there
        live.name = "#locked"
        assertTrue(manager.instrument.isConfigWriteAllowed)
        assertTrue(manager.instrument.writeConfig())
        // Writing stays allowed until the '#' name is stored and is refused afterwards.
        assertFalse(manager.instrument.isConfigWriteAllowed)

        link.connected = false
        assertFalse(manager.instrument.writeConfig())
        // A failed write returns false and leaves an error in lastConfigWriteError.
        assertNotNull(manager.instrument.lastConfigWriteError)
    }

    @Test
    fun massWriteKeepsEachLoggersPeriodFlag() = runBlocking<Unit> {
        val links = listOf(SimulatedLogger(1), SimulatedLogger(2))
        // Only the second logger has the 0x10000 flag bit set in its period.
        links[1].writeConfig(links[1].readConfig().copy(period = 0x10000 or 60))
        val manager = DeviceManager(links)
        // The snapshot takes period 120 from a copy of the first device's config.
        val snapshot = MassConfigTemplateSnapshot.fromLiveConfig(manager.device!!.config.copy(period = 120))
        manager.connectedDevices.forEach { d ->
            val cfg = d.config.copyConfig()
            snapshot.applyTo(cfg, "Line ${d.serialNumber}")
            // Each device's own config is copied and changed, so applyTo keeps that logger's flag
            // bit; the expected periods are 120 and 0x10000 or 120.
            assertTrue(manager.writeConfigTo(d, cfg))
        }
        assertEquals(listOf(120, 0x10000 or 120), links.map { it.readConfig().period })
        // The manager's device object holds the written name after the write.
        assertEquals("Line SIM00002", manager.connectedDevices[1].config.name)
    }

    @Test
    fun withNoLoggerConnectedTheLastKnownOneIsOfferedReadOnly() = runBlocking<Unit> {
        val link = SimulatedLogger(1)
        val block = link.readCalibrationBlock()
        DeviceManager(listOf(link)).apply {
            device!!.config.name = "Remembered"
            // This first manager stores a config named Remembered while the logger is connected.
            assertTrue(instrument.writeConfig())
        }
        link.connected = false
        val manager = DeviceManager(listOf(link))
        // With the link disconnected there is no live device, only the offline one.
        assertNull(manager.device)
        val offline = assertIs<Device.Offline>(manager.ecl.offlineDevice.value)
        assertEquals("SIM00001", offline.serialNumber)
        assertEquals("Remembered", offline.config.name)
        assertContentEquals(block, offline.eclLegacyCalibrBlock())
        assertFalse(manager.instrument.writeConfig())
        // Reads that need the logger fail with IOException.
        assertFailsWith<IOException> { manager.readSessionCatalog() }

        // the .ecl file holds the offline config
        val ecl = File(dataDir, "out.ecl")
        val result = CompletableFuture<Boolean>()
        // The save reports through a callback, and the future turns that into a blocking check
        // with a 5 s limit.
        manager.ecl.saveEclConfigWhenReady(ecl) { ok, _ -> result.complete(ok) }
        assertTrue(result.get(5, TimeUnit.SECONDS))
        assertTrue("name=Remembered" in ecl.readLines())
    }

    @Test
    fun sessionsReadWithProgressAndADroppedReadReportsHowFarItGot() = runBlocking<Unit> {
        val manager = DeviceManager(listOf(SimulatedLogger(1)))
        val catalog = manager.readSessionCatalog()
        val progress = mutableListOf<Int>()
        // The callback receives the count read so far; its last value must equal the catalog's
        // sample count.
        val samples = manager.readSessionSamples(catalog[0].index) { read, _ -> progress += read }
        assertEquals(catalog[0].sampleCount, samples.size)
        assertEquals(catalog[0].sampleCount, progress.last())
        // Each sample holds one value per channel.
        assertEquals(manager.channels().size, samples[0].values.size)
        // No read is left marked busy once the samples are in.
        assertFalse(DeviceBusy.isBusy())

        // Clearing sessions blocks until it is done, after which the catalog reads back empty.
        assertTrue(manager.instrument.clearDeviceSessionsBlocking())
        assertEquals(emptyList(), manager.readSessionCatalog())

        // This logger is built with failReadAfter = 600, and the exception message must contain
        // 500.
        val dropping = DeviceManager(listOf(SimulatedLogger(1, failReadAfter = 600)))
        val e = assertFailsWith<IOException> { dropping.readSessionSamples(2) { _, _ -> } }
        assertTrue("500" in e.message!!, e.message)
    }

    @Test
    fun clockSkewIsSeenAndSyncSetsTheLoggerClock() = runBlocking<Unit> {
        val link = SimulatedLogger(1, clockSkewSec = 300)
        val manager = DeviceManager(listOf(link))
        // Skew is logger time minus PC time, expected near +300 s with 5 s slack for test timing.
        val skew = Duration.between(Instant.now(), manager.instrument.getDeviceTime()!!).seconds
        assertTrue(abs(skew - 300) < 5, "skew $skew")
        val synced = CompletableFuture<Boolean>()
        // setDeviceTime reports through its callback. Both the logger clock and the manager's
        // deviceTime must then be within 5 s of now.
        manager.instrument.setDeviceTime { synced.complete(it) }
        assertTrue(synced.get(5, TimeUnit.SECONDS))
        assertTrue(abs(Duration.between(Instant.now(), link.readClock()).seconds) < 5)
        assertTrue(abs(Duration.between(Instant.now(), manager.deviceTime.value!!).seconds) < 5)
    }
}
