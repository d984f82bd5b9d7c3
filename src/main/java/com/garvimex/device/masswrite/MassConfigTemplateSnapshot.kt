/*
 * Captures logger settings from a stored template or from a live DeviceConfig and writes them onto
 * other configs for mass writing. applyTo copies the snapshot onto a target config. A null field
 * leaves the target's value unchanged, and it sets time, delay and hazard fields only when the
 * start type or the device's hazard support allows them.
 */
package com.garvimex.device.masswrite

import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import java.time.Instant

/** Слепок для масс-записи: из шаблона логгера или с текущего «живого» DeviceConfig. */
data class MassConfigTemplateSnapshot(
    val periodLow: Int,
    val recordType: DeviceConfig.RecordType,
    val startType: DeviceConfig.StartType,
    val isBlinking: Boolean,
    /** Отложенная запись по времени. */
    val isScheduled: Boolean = false,
    val timeAlarm: Instant? = null,
    val timeRecStop: Instant? = null,
    /** Задержка старта при START BUTTON (минуты). */
    val startDelayMinutes: Int? = null,
    val hazardLvlLo: Int? = null,
    val hazardLvlHi: Int? = null,
    val hazardTimeLo: Int? = null,
    val hazardTimeHi: Int? = null,
) {

    fun applyTo(cfg: DeviceConfig, deviceName: String) {
        cfg.name = DeviceConfig.clampToDeviceNameLimit(deviceName)
        // Only bit 16 of the target's period survives, and the low 16 bits come from the snapshot,
        // e.g. target 0x00012345 with periodLow 0x0060 gives 0x00010060, while bits above 16 are
        // cleared.
        cfg.period = (cfg.period and 0x00010000) or (periodLow and 0x0000FFFF)
        cfg.recordType = recordType
        cfg.startType = startType
        cfg.isBlinking = isBlinking
        // Отложенная запись включается только при старте по времени.
        cfg.isScheduled = isScheduled && startType == DeviceConfig.StartType.TIME
        if (startType == DeviceConfig.StartType.TIME) {
            // A non-null alarm time also becomes the cycle start, so the two stay equal after
            // writing.
            timeAlarm?.let {
                cfg.timeAlarm = it
                cfg.timeCycleStart = it
            }
            timeRecStop?.let { cfg.timeRecStop = it }
        }
        // The start delay applies only to button start and is ignored for other start types.
        if (startDelayMinutes != null && startType == DeviceConfig.StartType.BUTTON) {
            cfg.startDelayMinutes = startDelayMinutes
        }
        // Hazard values are written only to devices that report hazard support, whatever the
        // snapshot holds.
        if (cfg.hasHazard) {
            hazardLvlLo?.let { cfg.hazardLvlLo = it }
            hazardLvlHi?.let { cfg.hazardLvlHi = it }
            hazardTimeLo?.let { cfg.hazardTimeLo = it }
            hazardTimeHi?.let { cfg.hazardTimeHi = it }
        }
    }

    companion object {
        /**
         * Unknown enum names fall back to REWRITE_CYCLIC and BUTTON instead of throwing, and
         * schedule, times and delay keep their defaults.
         */
        fun fromLoggerTemplate(t: LoggerTemplate): MassConfigTemplateSnapshot {
            return MassConfigTemplateSnapshot(
                periodLow = t.period and 0x0000FFFF,
                recordType = runCatching { DeviceConfig.RecordType.valueOf(t.recordType) }
                    .getOrDefault(DeviceConfig.RecordType.REWRITE_CYCLIC),
                startType = runCatching { DeviceConfig.StartType.valueOf(t.startType) }
                    .getOrDefault(DeviceConfig.StartType.BUTTON),
                isBlinking = t.isBlinking,
                hazardLvlLo = t.hazardLvlLo,
                hazardLvlHi = t.hazardLvlHi,
                hazardTimeLo = t.hazardTimeLo,
                hazardTimeHi = t.hazardTimeHi,
            )
        }

        /**
         * Hazard values are captured only when the source supports them, so a non-hazard source
         * never overwrites a target's hazard settings.
         */
        fun fromLiveConfig(cfg: DeviceConfig): MassConfigTemplateSnapshot {
            return MassConfigTemplateSnapshot(
                periodLow = cfg.period and 0x0000FFFF,
                recordType = cfg.recordType,
                startType = cfg.startType,
                isBlinking = cfg.isBlinking,
                isScheduled = cfg.isScheduled,
                timeAlarm = cfg.timeAlarm,
                timeRecStop = cfg.timeRecStop,
                startDelayMinutes = cfg.startDelayMinutes,
                hazardLvlLo = if (cfg.hasHazard) cfg.hazardLvlLo else null,
                hazardLvlHi = if (cfg.hasHazard) cfg.hazardLvlHi else null,
                hazardTimeLo = if (cfg.hasHazard) cfg.hazardTimeLo else null,
                hazardTimeHi = if (cfg.hasHazard) cfg.hazardTimeHi else null,
            )
        }
    }
}
