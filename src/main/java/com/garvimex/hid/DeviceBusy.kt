package com.garvimex.hid

import java.util.concurrent.atomic.AtomicInteger

/** Counts device writes and session loads in progress, so an update does not interrupt them. */
object DeviceBusy {
    private val running = AtomicInteger(0)

    fun isBusy(): Boolean = running.get() > 0

    suspend fun <T> run(block: suspend () -> T): T {
        running.incrementAndGet()
        try {
            return block()
        } finally {
            running.decrementAndGet()
        }
    }
}
