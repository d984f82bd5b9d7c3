package com.garvimex.device

import java.time.Instant

/**
 * A logger's configuration as the program edits it. The whole object is written to the logger at
 * once. [period] holds the recording interval in seconds in its low 16 bits; bit 0x10000 is a
 * device flag that every write keeps as read.
 */
data class DeviceConfig(
    var name: String,
    var period: Int,
    var recordType: RecordType = RecordType.REWRITE_CYCLIC,
    var startType: StartType = StartType.BUTTON,
    var isBlinking: Boolean = false,
    /** Deferred (daily-cycle) recording; only meaningful with a TIME start. */
    var isScheduled: Boolean = false,
    var timeAlarm: Instant? = null,
    var timeRecStop: Instant? = null,
    var timeCycleStart: Instant? = null,
    /** Start delay after a BUTTON start, in minutes; null when the logger has no such feature. */
    var startDelayMinutes: Int? = null,
    /** Whether the logger keeps hazard limits for its first (temperature) channel. */
    val hasHazard: Boolean = false,
    /** Low and high hazard limits, in tenths of the channel's unit (e.g. 25 = 2.5 °C). */
    var hazardLvlLo: Int = 0,
    var hazardLvlHi: Int = 0,
    /** Minutes a value may stay beyond the low / high limit before the logger raises an alarm. */
    var hazardTimeLo: Int = 0,
    var hazardTimeHi: Int = 0,
) {
    enum class RecordType(val raw: Int) {
        UNKNOWN(-1),
        REWRITE_CYCLIC(0),
        STOP_WHEN_FULL(1);

        companion object {
            fun fromRaw(raw: Int): RecordType = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
        }
    }

    enum class StartType(val raw: Int) {
        UNKNOWN(-1),
        BUTTON(0),
        TIME(1);

        companion object {
            fun fromRaw(raw: Int): StartType = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
        }
    }

    fun copyConfig(): DeviceConfig = copy()

    companion object {
        /** The logger's name buffer: 20 bytes of UTF-8 including the terminating zero. */
        const val DEVICE_NAME_MAX_BYTES = 19

        fun deviceNameFitsInDeviceBuffer(name: String): Boolean =
            name.toByteArray(Charsets.UTF_8).size <= DEVICE_NAME_MAX_BYTES

        /** Cuts [name] to the longest prefix of whole characters that fits the device buffer. */
        fun clampToDeviceNameLimit(name: String): String {
            var end = name.length
            while (end > 0 && !deviceNameFitsInDeviceBuffer(name.substring(0, end))) {
                end--
                if (end > 0 && Character.isLowSurrogate(name[end])) end--
            }
            return name.substring(0, end)
        }

        /** Input filter for the name field: drops control characters the logger cannot store. */
        fun sanitizeName(input: String): String = input.filter { !it.isISOControl() }

        /** The logger stores the start delay as an unsigned 16-bit number of minutes. */
        fun isValidStartDelayMinutes(minutes: Int): Boolean = minutes in 0..0xFFFF
    }
}
