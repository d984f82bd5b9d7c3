/*
 * Checks Checksum.fletcher16 on two fixed byte strings against their known sums, and on an empty
 * array, which sums to 0.
 */
package com.garvimex.hid

import kotlin.test.assertEquals
import org.junit.Test

class ChecksumTest {
    @Test
    fun fletcher16KnownVectors() {
        assertEquals(0xC8F0, Checksum.fletcher16("abcde".toByteArray()))
        assertEquals(0x2057, Checksum.fletcher16("abcdef".toByteArray()))
        assertEquals(0, Checksum.fletcher16(ByteArray(0)))
    }
}
