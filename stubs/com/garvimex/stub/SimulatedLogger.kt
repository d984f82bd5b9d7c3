/*
 * STAND-IN: a simulated USB data logger standing in for the real device, which is not part of
 * this program. It answers the device layer's LoggerLink calls from memory: identity, config
 * (keeps what was written), its own clock (may run off the PC's), a session catalog with
 * generated temperature/humidity samples, clearing sessions, and the legacy calibration block
 * (0xED, Fletcher-16). SimulatedLoggers.fromSystemProperties() builds the set the program starts
 * with:
 *   garvimex.sim.loggers=N         number of loggers (default 2)
 *   garvimex.sim.connected=false   start with none connected (last known logger, read-only)
 *   garvimex.sim.clockSkewSec=S    logger clocks run S seconds off the PC's (default 0)
 *   garvimex.sim.failReadAfter=N   a session read drops after N samples ("unplugged mid-read")
 */
package com.garvimex.stub

import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.Checksum
import com.garvimex.hid.LoggerChannel
import com.garvimex.hid.LoggerLink
import com.garvimex.hid.LoggerSample
import com.garvimex.hid.LoggerSession
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.round
import kotlin.math.sin

class SimulatedLogger(
    private val number: Int,
    var connected: Boolean = true,
    clockSkewSec: Long = 0,
    private val failReadAfter: Int? = null,
) : LoggerLink {
    override val isConnected: Boolean get() = connected
    override val serialNumber: String = "SIM%05d".format(number)
    override val name: String = "SIM-$number"
    override val type: DeviceType = DeviceType.TEMP_HUMIDITY

    private var clockOffsetMs = clockSkewSec * 1000
    private var config = DeviceConfig(
        name = "Склад $number",
        period = 60,
        isBlinking = true,
        // Only the first logger has the delayed-start feature.
        startDelayMinutes = if (number == 1) 0 else null,
        hasHazard = true,
        hazardLvlLo = 20,
        hazardLvlHi = 80,
        hazardTimeLo = 10,
        hazardTimeHi = 10,
    )
    private var sessions: List<LoggerSession> = generateSessions()
    private var calibration: ByteArray = initialCalibrationBlock()

    private fun check() {
        if (!connected) throw IOException("$serialNumber: not connected")
    }

    override fun readConfig(): DeviceConfig { check(); return config.copyConfig() }
    override fun writeConfig(cfg: DeviceConfig) { check(); config = cfg.copyConfig() }
    override fun readClock(): Instant { check(); return Instant.now().plusMillis(clockOffsetMs) }
    override fun setClock(time: Instant) { check(); clockOffsetMs = time.toEpochMilli() - System.currentTimeMillis() }

    override fun channels(): List<LoggerChannel> {
        check()
        return listOf(LoggerChannel("T", "°C", "T"), LoggerChannel("H", "%", "H"))
    }

    override fun readSessionCatalog(): List<LoggerSession> { check(); return sessions }

    override fun readSamples(sessionIndex: Int, from: Int, count: Int): List<LoggerSample> {
        check()
        val s = sessions.firstOrNull { it.index == sessionIndex } ?: throw IOException("no session $sessionIndex")
        val end = minOf(s.sampleCount, from + count)
        if (failReadAfter != null && end > failReadAfter) throw IOException("$serialNumber: link dropped")
        return (from until end).map { i ->
            val phase = (i + s.index * 37 + number * 11) / 96.0 * 2 * Math.PI
            LoggerSample(
                s.start.plusSeconds(i.toLong() * s.periodSec),
                listOf(round((5.0 + 3.6 * sin(phase)) * 10) / 10, round((55.0 + 15 * sin(phase / 3)) * 10) / 10),
            )
        }
    }

    override fun clearSessions() { check(); sessions = emptyList() }

    override fun readCalibrationBlock(): ByteArray { check(); return calibration.copyOf() }

    override fun writeCalibrationBlock(block: ByteArray) {
        check()
        if (!checksumValid(block)) throw IOException("$serialNumber: calibration block checksum mismatch")
        calibration = block.copyOf()
    }

    /** Three sessions at one-minute intervals, the last one ending at the logger's current hour. */
    private fun generateSessions(): List<LoggerSession> {
        val end = Instant.now().plusMillis(clockOffsetMs).truncatedTo(ChronoUnit.HOURS)
        val sizes = listOf(240, 720, 1440)
        var start = end.minusSeconds(sizes.sum() * 60L + 2 * 3600L)
        return sizes.mapIndexed { i, n ->
            LoggerSession(i, start, 60, n).also { start = start.plusSeconds(n * 60L + 3600L) }
        }
    }

    /** A pressure-sensor (0x4F) block: LEN, type, name, units, ranges, Fletcher-16 at the end. */
    private fun initialCalibrationBlock(): ByteArray {
        val b = ByteArray(CALIBRATION_BLOCK_SIZE)
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        bb.put(0, CALIBRATION_BLOCK_SIZE.toByte())
        bb.put(1, 0x4F)
        "Давление".toByteArray(charset("cp1251")).copyInto(b, 2)
        "бар".toByteArray(charset("cp1251")).copyInto(b, 17)
        bb.putFloat(61, 0f)
        bb.putFloat(65, 10f)
        bb.putFloat(69, 4f)
        bb.putFloat(73, 20f)
        bb.putShort(b.size - 2, Checksum.fletcher16(b.copyOfRange(0, b.size - 2)).toShort())
        return b
    }

    private fun checksumValid(b: ByteArray): Boolean {
        if (b.size < 3) return false
        val stored = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(b.size - 2).toInt() and 0xFFFF
        return stored == Checksum.fletcher16(b.copyOfRange(0, b.size - 2))
    }

    companion object {
        const val CALIBRATION_BLOCK_SIZE = 80
    }
}

object SimulatedLoggers {
    fun fromSystemProperties(): List<LoggerLink> {
        val count = System.getProperty("garvimex.sim.loggers")?.toIntOrNull() ?: 2
        val connected = System.getProperty("garvimex.sim.connected")?.toBooleanStrictOrNull() ?: true
        val skew = System.getProperty("garvimex.sim.clockSkewSec")?.toLongOrNull() ?: 0
        val failAfter = System.getProperty("garvimex.sim.failReadAfter")?.toIntOrNull()
        return (1..count).map { SimulatedLogger(it, connected, skew, failAfter) }
    }
}
