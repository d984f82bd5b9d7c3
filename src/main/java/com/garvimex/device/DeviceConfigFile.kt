/*
 * Turns a Device into key=value lines and back. write flattens the identity, config fields and hex
 * calibration block, and read rebuilds a Device.Offline from the map that readMap builds. Record
 * and start types travel as raw numbers and the device type by enum name. Instants travel as
 * ISO-8601 text. Any exception during read, including bad hex, makes read return null.
 */
package com.garvimex.device

import java.io.File
import java.time.Instant
import java.util.HexFormat

/**
 * The plain `key=value` text (UTF-8) used for .ecl files and for the last known logger: the
 * logger's identity, its config and its legacy calibration block (hex). Unknown keys are ignored; a missing time or start
 * delay is left empty.
 */
object DeviceConfigFile {

    fun write(file: File, device: Device) {
        val c = device.config
        // Null times and a null start delay are written as empty values, which read maps back to
        // null.
        val lines = listOf(
            "serialNumber" to device.serialNumber,
            "deviceName" to device.name,
            "deviceType" to device.type.name,
            "name" to c.name,
            "period" to c.period.toString(),
            "recordType" to c.recordType.raw.toString(),
            "startType" to c.startType.raw.toString(),
            "isBlinking" to c.isBlinking.toString(),
            "isScheduled" to c.isScheduled.toString(),
            "timeAlarm" to (c.timeAlarm?.toString() ?: ""),
            "timeRecStop" to (c.timeRecStop?.toString() ?: ""),
            "timeCycleStart" to (c.timeCycleStart?.toString() ?: ""),
            "startDelayMinutes" to (c.startDelayMinutes?.toString() ?: ""),
            "hasHazard" to c.hasHazard.toString(),
            "hazardLvlLo" to c.hazardLvlLo.toString(),
            "hazardLvlHi" to c.hazardLvlHi.toString(),
            "hazardTimeLo" to c.hazardTimeLo.toString(),
            "hazardTimeHi" to c.hazardTimeHi.toString(),
            "calibrationBlock" to (device.eclLegacyCalibrBlock()?.let { HexFormat.of().formatHex(it) } ?: ""),
        )
        // Creates any missing parent directories; absoluteFile gives even a bare file name a
        // parent.
        file.absoluteFile.parentFile?.mkdirs()
        // Lines are joined with \n and a final newline, so the file always ends in a line break.
        file.writeText(lines.joinToString("\n", postfix = "\n") { (k, v) -> "$k=$v" }, Charsets.UTF_8)
    }

    /** Null when the file is missing or lacks the identity, name or period. */
    fun read(file: File): Device.Offline? = runCatching {
        // A return null inside runCatching ends the whole read with null, and so does a missing
        // name, period or serial number.
        val m = readMap(file) ?: return null
        // A missing or non-numeric record or start type becomes UNKNOWN, a missing boolean becomes
        // false, and a missing hazard number becomes 0.
        val config = DeviceConfig(
            name = m["name"] ?: return null,
            period = m["period"]?.toIntOrNull() ?: return null,
            recordType = DeviceConfig.RecordType.fromRaw(m["recordType"]?.toIntOrNull() ?: DeviceConfig.RecordType.UNKNOWN.raw),
            startType = DeviceConfig.StartType.fromRaw(m["startType"]?.toIntOrNull() ?: DeviceConfig.StartType.UNKNOWN.raw),
            isBlinking = m["isBlinking"].toBoolean(),
            isScheduled = m["isScheduled"].toBoolean(),
            timeAlarm = m["timeAlarm"].toInstantOrNull(),
            timeRecStop = m["timeRecStop"].toInstantOrNull(),
            timeCycleStart = m["timeCycleStart"].toInstantOrNull(),
            startDelayMinutes = m["startDelayMinutes"]?.toIntOrNull(),
            hasHazard = m["hasHazard"].toBoolean(),
            hazardLvlLo = m["hazardLvlLo"]?.toIntOrNull() ?: 0,
            hazardLvlHi = m["hazardLvlHi"]?.toIntOrNull() ?: 0,
            hazardTimeLo = m["hazardTimeLo"]?.toIntOrNull() ?: 0,
            hazardTimeHi = m["hazardTimeHi"]?.toIntOrNull() ?: 0,
        )
        // A missing device name becomes empty, an unknown type name falls back to TEMP_HUMIDITY,
        // and a blank calibration block stays null.
        Device.Offline(
            serialNumber = m["serialNumber"] ?: return null,
            name = m["deviceName"] ?: "",
            type = runCatching { DeviceType.valueOf(m["deviceType"] ?: "") }.getOrDefault(DeviceType.TEMP_HUMIDITY),
            config = config,
            calibrBlock = m["calibrationBlock"]?.takeIf { it.isNotBlank() }?.let { HexFormat.of().parseHex(it) },
        )
    }.getOrNull()

    /** Splits each line at its first '='; null when the file can't be read. */
    private fun readMap(file: File): Map<String, String>? {
        // A missing path or a directory gives null rather than an empty map.
        if (!file.isFile) return null
        // Lines without '=' are skipped. Keys are trimmed but values are kept verbatim, and with a
        // repeated key the last one wins.
        return runCatching {
            file.readLines(Charsets.UTF_8)
                .filter { '=' in it }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=') }
        }.getOrNull()
    }

    /**
     * Blank or unparseable text yields null instead of throwing.
     */
    private fun String?.toInstantOrNull(): Instant? =
        this?.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
