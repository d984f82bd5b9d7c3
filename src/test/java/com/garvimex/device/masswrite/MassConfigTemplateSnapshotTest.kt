/*
 * Checks how a MassConfigTemplateSnapshot is built from a saved template or from a live config. It
 * also checks how the snapshot is applied to one logger's config while keeping the fields that
 * logger must keep.
 */
package com.garvimex.device.masswrite

import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfig.RecordType
import com.garvimex.device.DeviceConfig.StartType
import com.garvimex.device.LoggerTemplate
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.Test

class MassConfigTemplateSnapshotTest {
    private val t0 = Instant.parse("2030-01-01T10:00:00Z")

    @Test
    fun applyToKeepsTheDeviceFlagBitAndTimedFieldsOnlyForATimedStart() {
        // The period's 0x10000 bit is the device's own flag and the low 16 bits hold 5; this
        // logger has no hazard limits.
        val cfg = DeviceConfig(name = "old", period = 0x0001_0005, timeAlarm = t0, hasHazard = false, hazardLvlLo = 7)
        MassConfigTemplateSnapshot(
            periodLow = 0x003C, recordType = RecordType.STOP_WHEN_FULL, startType = StartType.BUTTON,
            isBlinking = true, isScheduled = true, timeAlarm = t0.plusSeconds(60), startDelayMinutes = 5, hazardLvlLo = 99,
        ).applyTo(cfg, "A name longer than the logger keeps")
        // Only the low 16 bits are replaced: 0x0001_0005 with 0x003C gives 0x0001_003C.
        assertEquals(0x0001_003C, cfg.period)
        assertEquals(DeviceConfig.clampToDeviceNameLimit("A name longer than the logger keeps"), cfg.name)
        assertFalse(cfg.isScheduled) // scheduling needs a TIME start
        // With a BUTTON start the snapshot's alarm time is ignored, while its start delay is still
        // applied.
        assertEquals(t0, cfg.timeAlarm)
        assertEquals(5, cfg.startDelayMinutes)
        assertEquals(7, cfg.hazardLvlLo) // no hazard limits on this logger
    }

    @Test
    fun fromLoggerTemplateFallsBackOnUnknownNamesAndFromLiveConfigDropsMissingHazards() {
        // 0x1_0078 gives a low part of 0x78, which is 120, and the unknown record type name falls
        // back to REWRITE_CYCLIC.
        val s = MassConfigTemplateSnapshot.fromLoggerTemplate(LoggerTemplate(period = 0x1_0078, recordType = "?", startType = "TIME"))
        assertEquals(120, s.periodLow)
        assertEquals(RecordType.REWRITE_CYCLIC, s.recordType)
        assertEquals(StartType.TIME, s.startType)
        // hasHazard is not passed here, and the snapshot's hazardLvlHi comes out null although the
        // config stores 3.
        assertNull(MassConfigTemplateSnapshot.fromLiveConfig(DeviceConfig(name = "x", period = 60, hazardLvlHi = 3)).hazardLvlHi)
    }
}
