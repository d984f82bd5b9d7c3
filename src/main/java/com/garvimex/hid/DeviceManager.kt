/*
 * Tracks which loggers are connected and publishes the first one as the current device through
 * StateFlows. When none is connected, a device read from a last-known file is offered instead.
 * refresh rebuilds all state from the links: the connected list, the stored config, the channels
 * and the clock offset, and it bumps the revision counter. Link I/O goes through withCurrentLink
 * or onLink. These switch to Dispatchers.IO, turn IOExceptions into user-facing messages, and
 * re-scan when the link has dropped. A background loop ticks the shown logger clock each second
 * from the offset measured at the last clock read.
 */
package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfigFile
import com.garvimex.device.DeviceGateway
import com.garvimex.logging.AppLogger
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The device layer over the loggers' links. The current device is the first connected logger;
 * with none connected, the last known one is offered read-only from a file. Writes and session
 * loads run inside [DeviceBusy.run]; link calls run on [Dispatchers.IO].
 */
class DeviceManager(private val links: List<LoggerLink>) : DeviceGateway {

    /** An IOException whose message is already meant for the user. */
    private class DeviceLayerException(message: String, cause: Throwable? = null) : IOException(message, cause)

    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as setDeviceTime, from
     * cancelling the clock loop and other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Holds the first connected logger, or null when none is connected.
     */
    private val _deviceFlow = MutableStateFlow<Device?>(null)
    val deviceFlow: StateFlow<Device?> = _deviceFlow.asStateFlow()
    /**
     * Read straight from the flow, so it always matches deviceFlow's current value.
     */
    override val device: Device? get() = _deviceFlow.value

    /**
     * The estimated logger clock. It stays null until a clock read succeeds and is set back to
     * null on every refresh.
     */
    private val _deviceTime = MutableStateFlow<Instant?>(null)
    override val deviceTime: StateFlow<Instant?> = _deviceTime.asStateFlow()

    /**
     * Incremented after each refresh and after each successful write to the current device.
     * writeConfigTo changes device.config in place, so the Device reference does not change and
     * observers need this counter to know they must redraw.
     */
    private val _revision = MutableStateFlow(0L)
    override val devicePresentationRevision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Non-null only after a refresh found no logger; it then holds what was read from the
     * last-known file.
     */
    private val _offlineDevice = MutableStateFlow<Device?>(null)

    @Volatile private var connected: List<Device.Online> = emptyList()
    /** The current logger's config as last read back from it (the live config is the form's working copy). */
    @Volatile private var storedConfig: DeviceConfig? = null
    /** Logger clock minus PC clock, from the last clock read. */
    @Volatile private var clockOffsetMs: Long? = null
    /**
     * Filled only by refresh, so channels() does no I/O.
     */
    @Volatile private var channelsCache: List<LoggerChannel> = emptyList()
    /**
     * Cleared at the start of writeConfigTo and clearDeviceSessionsBlocking, then set on failure,
     * so lastConfigWriteError reports the latest operation.
     */
    @Volatile private var lastError: String? = null

    /** Every connected logger (for mass write); the first one is [device]. */
    val connectedDevices: List<Device> get() = connected

    /**
     * The first scan blocks the constructing thread, so the device and the flows are already
     * filled when the constructor returns.
     */
    init {
        runBlocking { refresh() }
        scope.launch {
            while (isActive) {
                // Each second the shown clock is PC time plus the offset. For example, an offset
                // of -2000 ms and a PC time of 12:00:05 show 12:00:03. A null offset publishes
                // null.
                _deviceTime.value = clockOffsetMs?.let { Instant.now().plusMillis(it) }
                delay(1000)
            }
        }
    }

    override val instrument: DeviceGateway.Instrument = object : DeviceGateway.Instrument {
        // Performs a real clock read, which also refreshes the offset used by the ticking loop.
        override suspend fun getDeviceTime(): Instant? = readClock()

        override fun setDeviceTime(onDone: (Boolean) -> Unit) {
            // Returns at once. onDone is called later from the scope's coroutine on
            // Dispatchers.Default, not on the caller's thread.
            scope.launch {
                val ok = try {
                    // Sets the logger to the PC's current time. Success then depends on a fresh
                    // clock read, which also resets the offset; readClock returns null instead of
                    // throwing.
                    DeviceBusy.run { withCurrentLink { link, _ -> link.setClock(Instant.now()) } }
                    readClock() != null
                } catch (e: IOException) {
                    AppLogger.error(TAG, "setDeviceTime failed", e)
                    false
                }
                onDone(ok)
            }
        }

        // Blocks the calling thread and writes the current device's own working config object.
        override fun writeConfig(): Boolean = runBlocking {
            val dev = _deviceFlow.value
            if (dev !is Device.Online) {
                lastError = msg(TrKey.DEVICE_NOT_CONNECTED)
                return@runBlocking false
            }
            writeConfigTo(dev, dev.config)
        }

        override val lastConfigWriteError: String? get() = lastError

        // Writing is refused when the stored name starts with "#". With no stored config the safe
        // call yields null, which is not true, so writing is allowed.
        override val isConfigWriteAllowed: Boolean
            get() = storedConfig?.name?.startsWith("#") != true

        override fun clearDeviceSessionsBlocking(): Boolean = runBlocking {
            lastError = null
            try {
                DeviceBusy.run { withCurrentLink { link, _ -> link.clearSessions() } }
                true
            } catch (e: IOException) {
                AppLogger.error(TAG, "clearSessions failed", e)
                lastError = e.message
                false
            }
        }
    }

    override val ecl: DeviceGateway.Ecl = object : DeviceGateway.Ecl {
        override val offlineDevice: StateFlow<Device?> = _offlineDevice.asStateFlow()

        override fun saveEclConfigWhenReady(file: File, onResult: (Boolean, String) -> Unit) {
            // Prefers the connected device and falls back to the offline one, so a file can be
            // saved without a logger attached.
            val d = _deviceFlow.value ?: _offlineDevice.value
            if (d == null) {
                onResult(false, msg(TrKey.DEVICE_NOT_CONNECTED))
                return
            }
            try {
                DeviceConfigFile.write(file, d)
                onResult(true, msg(TrKey.DEVICE_ECL_SAVED_FMT, file.name))
            } catch (e: Exception) {
                AppLogger.error(TAG, "saving ${file.path} failed", e)
                onResult(false, msg(TrKey.DEVICE_ECL_SAVE_FAILED_FMT, e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /**
     * Writes [cfg] to [device]'s logger and reads it back; on success the logger's config is copied
     * into [device]'s config. False (with [DeviceGateway.Instrument.lastConfigWriteError]) when the
     * logger is gone, refuses, or stores something else.
     */
    suspend fun writeConfigTo(device: Device, cfg: DeviceConfig): Boolean {
        lastError = null
        // The link is matched to the passed device's serial number, not the current device, so a
        // mass write can target any connected logger.
        val link = links.firstOrNull { it.serialNumber == device.serialNumber && it.isConnected }
        if (link == null) {
            lastError = msg(TrKey.DEVICE_NOT_CONNECTED)
            return false
        }
        val sent = cfg.copyConfig()
        return try {
            val back = DeviceBusy.run {
                onLink(link) {
                    link.writeConfig(sent)
                    link.readConfig()
                }
            }
            // The read-back is compared with what was sent using the config type's equality. On
            // any difference it fails and leaves device.config untouched.
            if (back != sent) {
                lastError = msg(TrKey.DEVICE_CONFIG_READBACK_MISMATCH)
                return false
            }
            // Copies the confirmed values field by field into the existing config object through
            // assignFrom.
            device.config.assignFrom(back)
            // An identity check: only the current device updates storedConfig, the last-known file
            // and the revision. Other loggers in a mass write just get their config updated.
            if (device === _deviceFlow.value) {
                storedConfig = back.copyConfig()
                rememberLastKnown(device)
                _revision.value++
            }
            true
        } catch (e: IOException) {
            AppLogger.error(TAG, "writeConfig failed", e)
            lastError = e.message ?: msg(TrKey.DEVICE_LINK_LOST)
            false
        }
    }

    /** Writes the legacy calibration block (0xED) and reads it back; true when both match. */
    suspend fun writeEclLegacyCalibrBlock(b: ByteArray): Boolean = try {
        // readCalibrationBlock may return null. That case ends as false without touching the
        // device.
        val back = DeviceBusy.run {
            withCurrentLink { link, _ ->
                link.writeCalibrationBlock(b)
                link.readCalibrationBlock()
            }
        }
        val dev = _deviceFlow.value
        if (back != null && dev is Device.Online) {
            // A new Device.Online carries the read-back block but reuses the same config object.
            // It replaces the old entry by identity in connected and in the flow.
            val updated = Device.Online(dev.serialNumber, dev.name, dev.type, dev.config, back)
            connected = connected.map { if (it === dev) updated else it }
            _deviceFlow.value = updated
        }
        // Returns true only for a non-null read-back whose bytes equal the block. The device is
        // still updated with a differing read-back.
        back != null && back.contentEquals(b)
    } catch (e: IOException) {
        AppLogger.error(TAG, "writeEclLegacyCalibrBlock failed", e)
        false
    }

    suspend fun readSessionCatalog(): List<LoggerSession> =
        DeviceBusy.run { withCurrentLink { link, _ -> link.readSessionCatalog() } }

    /** Reads one session's samples in chunks, reporting (read, total) after each. */
    suspend fun readSessionSamples(index: Int, onProgress: (read: Int, total: Int) -> Unit): List<LoggerSample> =
        DeviceBusy.run {
            // The catalog is read again to find the session. An unknown index throws
            // IllegalArgumentException, which onLink does not wrap because it catches only
            // IOException.
            withCurrentLink { link, _ ->
                val session = link.readSessionCatalog().firstOrNull { it.index == index }
                    ?: throw IllegalArgumentException("no session $index")
                val total = session.sampleCount
                val out = ArrayList<LoggerSample>(total)
                onProgress(0, total)
                // Reads from offset out.size in requests of up to SAMPLE_CHUNK samples. For
                // example, with a total of 1200 and full chunks, it reads at 0, 500 and 1000 and
                // reports progress of 500, 1000 and 1200.
                while (out.size < total) {
                    val chunk = try {
                        link.readSamples(index, out.size, SAMPLE_CHUNK)
                    } catch (e: IOException) {
                        throw DeviceLayerException(msg(TrKey.DEVICE_LINK_LOST_READ_FMT, out.size, total), e)
                    }
                    // An empty chunk would loop forever, so it is reported as a lost link with the
                    // count read so far. Because this is an IOException, onLink passes it on
                    // unchanged.
                    if (chunk.isEmpty()) throw DeviceLayerException(msg(TrKey.DEVICE_LINK_LOST_READ_FMT, out.size, total))
                    out += chunk
                    onProgress(out.size, total)
                }
                out
            }
        }

    /** The current logger's channels; empty when none is connected. */
    fun channels(): List<LoggerChannel> = channelsCache

    /**
     * The offset is logger ms minus PC ms. A logger at 10:00:00.000 and a PC at 10:00:01.500 give
     * -1500.
     */
    private suspend fun readClock(): Instant? = try {
        val t = withCurrentLink { link, _ -> link.readClock() }
        clockOffsetMs = t.toEpochMilli() - System.currentTimeMillis()
        _deviceTime.value = t
        t
    } catch (e: IOException) {
        AppLogger.error(TAG, "reading the logger clock failed", e)
        null
    }

    /** Runs [block] on the current logger's link; IOException when none is connected. */
    private suspend fun <T> withCurrentLink(block: (LoggerLink, Device.Online) -> T): T {
        // The link is looked up by the current device's serial number without checking
        // isConnected. A dropped link shows up as an IOException from the block, which onLink
        // handles.
        val dev = _deviceFlow.value as? Device.Online
            ?: throw DeviceLayerException(msg(TrKey.DEVICE_NOT_CONNECTED))
        val link = links.firstOrNull { it.serialNumber == dev.serialNumber }
            ?: throw DeviceLayerException(msg(TrKey.DEVICE_NOT_CONNECTED))
        return onLink(link) { block(link, dev) }
    }

    /** On [Dispatchers.IO]; a link that dropped makes the manager re-scan the loggers. */
    private suspend fun <T> onLink(link: LoggerLink, block: () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: IOException) {
            // isConnected is checked after the failure to tell a dropped link from an error the
            // logger reported. A drop triggers a full re-scan inside the same IO context.
            val dropped = !link.isConnected
            if (dropped) refresh()
            // A DeviceLayerException already carries user text, so it is rethrown unchanged. Any
            // other IOException is wrapped with its own message or the link-lost text.
            if (e is DeviceLayerException) throw e
            throw DeviceLayerException(
                if (dropped) msg(TrKey.DEVICE_LINK_LOST) else e.message ?: msg(TrKey.DEVICE_LINK_LOST), e
            )
        }
    }

    /** Re-reads which loggers are connected and publishes the current (or last known) device. */
    private suspend fun refresh() = withContext(Dispatchers.IO) {
        // A logger whose config or calibration read fails is logged and skipped, so the others are
        // still listed.
        val online = links.filter { it.isConnected }.mapNotNull { link ->
            runCatching {
                Device.Online(link.serialNumber, link.name, link.type, link.readConfig(), link.readCalibrationBlock())
            }.onFailure { AppLogger.error(TAG, "reading logger ${link.serialNumber} failed", it) }.getOrNull()
        }
        connected = online
        val first = online.firstOrNull()
        // The snapshot that isConfigWriteAllowed checks; it is null when no logger is connected.
        storedConfig = first?.config?.copyConfig()
        // Cleared because the current logger may have changed. Without this, the old logger's
        // offset would keep ticking.
        clockOffsetMs = null
        _deviceTime.value = null
        // If the channel lookup fails, the channel list is empty.
        channelsCache = first?.let { d ->
            runCatching { links.first { it.serialNumber == d.serialNumber }.channels() }.getOrDefault(emptyList())
        } ?: emptyList()
        if (first != null) {
            rememberLastKnown(first)
            _offlineDevice.value = null
        } else {
            _offlineDevice.value = DeviceConfigFile.read(lastKnownFile())
        }
        // Published after the stored config, channels and offline state are set, so collectors
        // reacting to the new device see them already updated.
        _deviceFlow.value = first
        if (first != null) {
            // A failed clock read leaves the offset null, so no logger time is shown until
            // getDeviceTime succeeds.
            runCatching { links.first { it.serialNumber == first.serialNumber }.readClock() }.getOrNull()?.let {
                clockOffsetMs = it.toEpochMilli() - System.currentTimeMillis()
                _deviceTime.value = it
            }
        }
        // Incremented on every scan, even when the result is the same as before.
        _revision.value++
    }

    /**
     * A write failure is only logged; the caller's operation still succeeds.
     */
    private fun rememberLastKnown(d: Device) {
        runCatching { DeviceConfigFile.write(lastKnownFile(), d) }
            .onFailure { AppLogger.error(TAG, "saving the last known logger failed", it) }
    }

    /**
     * Rewritten whenever a scan finds a logger or a write to the current device succeeds. It is
     * read back only when a scan finds no logger.
     */
    private fun lastKnownFile(): File = File(StoragePaths.offlineDevicesDir(), "last-device.ecl")

    private fun msg(key: TrKey, vararg args: Any): String = I18n.deviceString(key, *args)

    /**
     * Copies these fourteen fields one by one. A config field left out of this list is not carried
     * into the form after a successful write.
     */
    private fun DeviceConfig.assignFrom(o: DeviceConfig) {
        name = o.name
        period = o.period
        recordType = o.recordType
        startType = o.startType
        isBlinking = o.isBlinking
        isScheduled = o.isScheduled
        timeAlarm = o.timeAlarm
        timeRecStop = o.timeRecStop
        timeCycleStart = o.timeCycleStart
        startDelayMinutes = o.startDelayMinutes
        hazardLvlLo = o.hazardLvlLo
        hazardLvlHi = o.hazardLvlHi
        hazardTimeLo = o.hazardTimeLo
        hazardTimeHi = o.hazardTimeHi
    }

    private companion object {
        const val TAG = "DeviceManager"
        /**
         * Samples asked for in each readSamples request in readSessionSamples.
         */
        const val SAMPLE_CHUNK = 500
    }
}
