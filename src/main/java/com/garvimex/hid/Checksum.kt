package com.garvimex.hid

object Checksum {
    /** Fletcher-16 (both sums modulo 255); the result holds sum2 in the high byte, sum1 in the low. */
    fun fletcher16(b: ByteArray): Int {
        var sum1 = 0
        var sum2 = 0
        for (x in b) {
            sum1 = (sum1 + (x.toInt() and 0xFF)) % 255
            sum2 = (sum2 + sum1) % 255
        }
        return (sum2 shl 8) or sum1
    }
}
