/*
 * Checks the legacy calibration block builders against a block read from a fresh simulated logger,
 * and checks a write of such a block through DeviceManager. Each builder returns a new block with
 * its own type byte and field values at fixed offsets. assertHeaderAndChecksum checks the length
 * byte, the type byte and the closing checksum that every builder must refresh.
 */
package com.garvimex.hid

import com.garvimex.build2PtBlock
import com.garvimex.buildKBlock
import com.garvimex.buildPBlock
import com.garvimex.readF32LE
import com.garvimex.stub.SimulatedLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The legacy calibration block (0xED) builders of the calibration screen, and a write to a logger. */
class CalibrationBlockTest {
    init {
        System.setProperty("garvimex.dataDir", Files.createTempDirectory("calib-test").toString())
    }

    private val block0 = SimulatedLogger(1).readCalibrationBlock()

    /**
     * Byte 0 holds the block length and byte 1 the type. The last two bytes hold, little-endian,
     * the Fletcher-16 sum of every byte before them.
     */
    private fun assertHeaderAndChecksum(b: ByteArray, type: Int) {
        assertEquals(b.size, b[0].toInt() and 0xFF, "LEN")
        assertEquals(type, b[1].toInt() and 0xFF, "type")
        val stored = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(b.size - 2).toInt() and 0xFFFF
        assertEquals(Checksum.fletcher16(b.copyOfRange(0, b.size - 2)), stored, "checksum")
    }

    @Test
    fun twoPointBlock() {
        val b = build2PtBlock(block0, 0.5f, 1.25f, -0.5f, 0.75f)
        assertHeaderAndChecksum(b, 0x5A)
        // The four floats sit four bytes apart, starting at offset 20.
        assertEquals(listOf(0.5f, 1.25f, -0.5f, 0.75f), listOf(20, 24, 28, 32).map { readF32LE(b, it) })
    }

    @Test
    fun onePointBlock() {
        val b = buildKBlock(block0, 0.2f, 1.1f)
        assertHeaderAndChecksum(b, 0x1E)
        assertEquals(0.2f, readF32LE(b, 20))
        assertEquals(1.1f, readF32LE(b, 24))
    }

    @Test
    fun pressureBlockReplacesTextAndRanges() {
        val b = buildPBlock(block0, "Уровень", "м", 1f, 5f, 0f, 10f)
        assertHeaderAndChecksum(b, 0x4F)
        // cp1251 uses one byte per letter, so the seven letters fill bytes 2 to 8.
        assertEquals("Уровень", String(b.copyOfRange(2, 9), charset("cp1251")))
        assertEquals(0, b[9].toInt(), "old text is zero-padded away")
        // The four range floats sit at offsets 61, 65, 69 and 73.
        assertEquals(listOf(1f, 5f, 0f, 10f), listOf(61, 65, 69, 73).map { readF32LE(b, it) })
        // block0 itself is left as it was
        assertEquals(10f, readF32LE(block0, 65))
    }

    @Test
    fun writeGoesToTheLoggerAndReadsBack() = runBlocking<Unit> {
        val link = SimulatedLogger(1)
        val manager = DeviceManager(listOf(link))
        // The block is built from the copy the manager already holds for the connected device.
        val b = buildKBlock(manager.device!!.eclLegacyCalibrBlock()!!, 0.3f, 0.9f)
        assertTrue(manager.writeEclLegacyCalibrBlock(b))
        assertContentEquals(b, link.readCalibrationBlock())
        // After the write, the manager's device copy matches the logger's block too.
        assertContentEquals(b, manager.deviceFlow.value!!.eclLegacyCalibrBlock())

        // a block whose checksum does not match is refused and the logger keeps its block
        val bad = b.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertFalse(manager.writeEclLegacyCalibrBlock(bad))
        assertContentEquals(b, link.readCalibrationBlock())

        // With the logger disconnected the write fails and the manager drops its device.
        link.connected = false
        assertFalse(manager.writeEclLegacyCalibrBlock(b))
        assertEquals(null, manager.device)
    }
}
