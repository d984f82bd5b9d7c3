/*
 * Checks DeviceConfig's rules for names, the name filter and the start delay. Names are limited by
 * encoded bytes rather than characters, and the delay must fit an unsigned 16-bit minute count.
 */
package com.garvimex.device

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Test

class DeviceConfigTest {
    @Test
    fun nameMustFitTheDeviceBuffer() {
        assertTrue(DeviceConfig.deviceNameFitsInDeviceBuffer("Cold room 12 north"))
        // 19 one-byte letters fit and 20 do not, so the limit is 19 bytes.
        assertTrue(DeviceConfig.deviceNameFitsInDeviceBuffer("a".repeat(19)))
        assertFalse(DeviceConfig.deviceNameFitsInDeviceBuffer("a".repeat(20)))
        // Cyrillic letters take two bytes each
        assertFalse(DeviceConfig.deviceNameFitsInDeviceBuffer("Холодильная камера"))
        // The clamp keeps 9 two-byte letters, 18 bytes, because a tenth would make 20. Further
        // down, 17 one-byte letters plus a 4-byte character outside the BMP come to 21 bytes, so
        // that whole character is dropped.
        assertEquals("Холодильн", DeviceConfig.clampToDeviceNameLimit("Холодильная камера"))
        assertEquals("Склад 1", DeviceConfig.clampToDeviceNameLimit("Склад 1"))
        // a character outside the BMP is never cut in half
        assertEquals("a".repeat(17), DeviceConfig.clampToDeviceNameLimit("a".repeat(17) + "\uD83D\uDE00"))
    }

    @Test
    fun nameFilterDropsControlCharacters() {
        // The tab and the trailing newline are removed rather than replaced, leaving only the
        // space already there.
        assertEquals("Склад 1", DeviceConfig.sanitizeName("Склад\t 1\n"))
    }

    @Test
    fun startDelayIsAnUnsigned16BitMinuteCount() {
        assertTrue(DeviceConfig.isValidStartDelayMinutes(0))
        assertTrue(DeviceConfig.isValidStartDelayMinutes(65535))
        assertFalse(DeviceConfig.isValidStartDelayMinutes(65536))
        assertFalse(DeviceConfig.isValidStartDelayMinutes(-1))
    }
}
