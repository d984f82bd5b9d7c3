package com.garvimex.device

import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/** What the device screens need from the device layer. */
interface DeviceGateway {
    /** The connected logger, or null. */
    val device: Device?
    /** The logger's clock, kept ticking from the last read; null while unknown. */
    val deviceTime: StateFlow<Instant?>
    /** Grows whenever the device or its config changed outside the form, so the form re-syncs. */
    val devicePresentationRevision: StateFlow<Long>
    val instrument: Instrument
    val ecl: Ecl

    interface Instrument {
        /** Re-reads the logger's clock; null when no logger answers. */
        suspend fun getDeviceTime(): Instant?
        /** Sets the logger's clock to the PC's time; [onDone] gets whether it worked. */
        fun setDeviceTime(onDone: (Boolean) -> Unit)
        /** Writes the live config ([device]'s config) to the logger and reads it back. */
        fun writeConfig(): Boolean
        /** Why the last write or session clear failed; null after a success. */
        val lastConfigWriteError: String?
        /** False when the name stored in the logger starts with '#' (a locked logger). */
        val isConfigWriteAllowed: Boolean
        /** Clears the logger's recorded sessions, blocking the calling thread. */
        fun clearDeviceSessionsBlocking(): Boolean
    }

    interface Ecl {
        /** The last known logger while none is connected (read from a file), else null. */
        val offlineDevice: StateFlow<Device?>
        /** Writes the current (or last known) logger's config to an .ecl file. */
        fun saveEclConfigWhenReady(file: File, onResult: (Boolean, String) -> Unit)
    }
}
