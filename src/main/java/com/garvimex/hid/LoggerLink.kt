package com.garvimex.hid

import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import java.io.IOException
import java.time.Instant

/**
 * One logger's USB transport as the device layer sees it. Every call blocks and throws
 * [IOException] when the logger does not answer or refuses the request.
 */
interface LoggerLink {
    val isConnected: Boolean
    val serialNumber: String
    val name: String
    val type: DeviceType

    @Throws(IOException::class) fun readConfig(): DeviceConfig
    @Throws(IOException::class) fun writeConfig(cfg: DeviceConfig)
    @Throws(IOException::class) fun readClock(): Instant
    @Throws(IOException::class) fun setClock(time: Instant)
    @Throws(IOException::class) fun channels(): List<LoggerChannel>
    @Throws(IOException::class) fun readSessionCatalog(): List<LoggerSession>
    /** Samples [from] until [from] + [count] (clamped to the session's size) of a session. */
    @Throws(IOException::class) fun readSamples(sessionIndex: Int, from: Int, count: Int): List<LoggerSample>
    @Throws(IOException::class) fun clearSessions()
    /** The legacy calibration block (0xED), or null if the logger has none. */
    @Throws(IOException::class) fun readCalibrationBlock(): ByteArray?
    /** Refused (IOException) when the block's Fletcher-16 checksum does not match. */
    @Throws(IOException::class) fun writeCalibrationBlock(block: ByteArray)
}

data class LoggerSession(val index: Int, val start: Instant, val periodSec: Int, val sampleCount: Int)

/** One measurement time with one value per channel (null where the channel gave none). */
data class LoggerSample(val time: Instant, val values: List<Double?>)

/** [kind] is "T" for temperature or "H" for humidity. */
data class LoggerChannel(val name: String, val unit: String, val kind: String)
