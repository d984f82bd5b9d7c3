/*
 * Reads the connected logger's session catalog and, when asked, its samples, and publishes every
 * step through state flows that the Data screen collects: loading flag, progress, error text,
 * loaded data, catalog and session count. It implements SessionGetEnvironment, and DataScreen
 * hands it to SessionGetLaunchRunner as that environment, so the overrides below are the calls
 * made around a read. The catalog and cache belong to the serial number of the logger they came
 * from. Reading sessionCache or catalogSize first drops them when another logger, or none, is
 * connected. The companion keeps one instance per DeviceManager, so loaded data outlives the
 * screen.
 */
package com.garvimex.ui.report

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.data.ChannelData
import com.garvimex.device.data.ChannelInfo
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SensorKind
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.DeviceBusy
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.LoadingProgress
import com.garvimex.hid.LoggerChannel
import com.garvimex.hid.deviceops.SessionGetEnvironment
import com.garvimex.hid.deviceops.SessionLoadRunner
import com.garvimex.reports.DataRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The Data screen's session reads over [manager]: the logger's session catalog, the last data
 * load (kept per logger), progress, loading flag and error text.
 */
class DataController(private val manager: DeviceManager) : SessionGetEnvironment {
    /**
     * Each private MutableStateFlow is written only inside this class and exposed read-only beside
     * it.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _progress = MutableStateFlow<LoadingProgress?>(null)
    val progress: StateFlow<LoadingProgress?> = _progress
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _data = MutableStateFlow<DeviceData?>(null)
    val data: StateFlow<DeviceData?> = _data
    private val _catalog = MutableStateFlow<List<SessionInfo>>(emptyList())
    val catalog: StateFlow<List<SessionInfo>> = _catalog
    private val _sessionsCount = MutableStateFlow(0)
    val sessionsCount: StateFlow<Int> = _sessionsCount

    /** Serial number of the logger the catalog and cache belong to. */
    @Volatile private var cacheSerial: String? = null

    /**
     * Holds the selection and data of the last completed data load. It is null before any data
     * load and after clearCatalogCache. It is written from the IO dispatcher inside load.
     */
    @Volatile private var cached: SessionLoadRunner.Cached? = null

    /**
     * The serial check runs first, so a cache left by a different logger is cleared before it is
     * returned; let only orders that check before the read of cached.
     */
    override val sessionCache: SessionLoadRunner.Cached?
        get() = forgetOtherLogger().let { cached }

    /** The catalog and cache of another logger do not answer for the one connected now. */
    private fun forgetOtherLogger() {
        // With nothing connected the serial is null, which also differs from a remembered one, so
        // a disconnect clears the catalog and cache too. Example: cacheSerial "A" and device "B"
        // leave the catalog empty, cached null and cacheSerial "B".
        val serial = manager.deviceFlow.value?.serialNumber
        if (serial != cacheSerial) {
            clearCatalogCache()
            cacheSerial = serial
        }
    }

    /** This program has no training demo, so reads always go to the logger. */
    override fun isTrainingDemoActive(): Boolean = false

    override fun clearError() { _error.value = null }

    /**
     * This drops the published catalog and the cached load, while the data and sessionsCount flows
     * keep their values.
     */
    override fun clearCatalogCache() {
        _catalog.value = emptyList()
        cached = null
    }

    /**
     * Unlike clearCatalogCache, this keeps the cached load.
     */
    override fun invalidateCatalogOnly() { _catalog.value = emptyList() }

    /**
     * The serial check runs first, so right after a logger change this reports 0.
     */
    override fun catalogSize(): Int = forgetOtherLogger().let { _catalog.value.size }

    override fun setSessionsCount(count: Int) { _sessionsCount.value = count }

    override fun applyCachedData(cached: SessionLoadRunner.Cached) { _data.value = cached.data }

    override fun clearProgress() { _progress.value = null }

    override fun setLoading(loading: Boolean) { _loading.value = loading }

    /**
     * Progress is cleared as well, so no stale step message stays published beside the error.
     */
    override fun recordError(message: String) {
        _error.value = message
        clearProgress()
    }

    /**
     * load runs on Dispatchers.IO inside DeviceBusy.run.
     */
    override suspend fun loadSessionsData(withData: Boolean, selectedSessionIndexes: Set<Int>?, forceRefresh: Boolean) =
        DeviceBusy.run {
            withContext(Dispatchers.IO) { load(withData, selectedSessionIndexes) }
        }

    private suspend fun load(withData: Boolean, selection: Set<Int>?) {
        // With no device this throws IOException carrying the localized not-connected text, before
        // any flow is touched.
        val device = manager.deviceFlow.value
            ?: throw IOException(I18n.deviceString(TrKey.DEVICE_NOT_CONNECTED))
        _progress.value = LoadingProgress(I18n.deviceString(TrKey.DATA_STEP_CATALOG))
        // A session ends at the time of its last sample: start plus period times (sampleCount − 1)
        // seconds, multiplied as Long. Example: start 10:00:00, period 60 s and 5 samples give
        // 10:04:00. A count of 0 is clamped so that the end equals the start.
        val catalog = manager.readSessionCatalog().map {
            SessionInfo(it.index, it.start, it.start.plusSeconds(it.periodSec.toLong() * (it.sampleCount - 1).coerceAtLeast(0)), it.sampleCount)
        }
        _catalog.value = catalog
        setSessionsCount(catalog.size)
        // A catalog-only read stops here with progress cleared, so the data flow and the cache
        // keep the previous load.
        if (!withData) return clearProgress()

        val channels = manager.channels()
        // A null selection keeps every session, and selected indexes that are not in the catalog
        // are ignored.
        val chosen = catalog.filter { selection == null || it.index in selection }
        val total = chosen.sumOf { it.size }
        var done = 0
        val rows = ArrayList<DataRow>(total)
        for (s in chosen) {
            // read counts samples within this session, and adding done turns it into an overall
            // count. Example: sessions of 100 and 50 samples, 3 channels, 20 read in the second
            // give current 120 of 150 and values 360 of 450.
            val samples = manager.readSessionSamples(s.index) { read, _ ->
                _progress.value = LoadingProgress(
                    message = I18n.deviceString(TrKey.DATA_STEP_SAMPLES_FMT, s.index),
                    current = done + read,
                    total = total,
                    valuesCurrent = (done + read) * channels.size,
                    valuesTotal = total * channels.size,
                )
            }
            samples.mapTo(rows) { DataRow(s.index, it.time, it.values) }
            // done advances by the catalog's count, not by the number of samples returned, so the
            // next session's progress starts from the catalog figure.
            done += s.size
        }
        _progress.value = LoadingProgress(I18n.deviceString(TrKey.DATA_STEP_PROCESSING))
        // Rows from all chosen sessions are merged and sorted by time into one timeline. The full
        // catalog is stored, not only the chosen sessions.
        val data = DeviceData(device.type, channelData(channels, device), catalog, rows.sortedBy { it.time })
        // The cache records which selection produced this data.
        cached = SessionLoadRunner.Cached(selection, data)
        _data.value = data
        clearProgress()
    }

    companion object {
        /**
         * Only the latest controller is held, so asking for a different manager replaces it.
         */
        private var instance: DataController? = null

        /** One controller per manager, so the cache outlives the screen. */
        @Synchronized
        fun of(manager: DeviceManager): DataController =
            instance?.takeIf { it.manager === manager } ?: DataController(manager).also { instance = it }
    }
}

/** The logger keeps hazard limits for its first channel only; no logger here has combined-sensor channels. */
internal fun channelData(channels: List<LoggerChannel>, device: Device): List<ChannelData> {
    // trh is true only when at least one T channel and one H channel exist. Then every T or H
    // channel is flagged isTrh, and channels of other kinds never are.
    val trh = channels.any { it.kind == "T" } && channels.any { it.kind == "H" }
    return channels.mapIndexed { i, ch ->
        val kind = when (ch.kind) { "T" -> SensorKind.TEMPERATURE; "H" -> SensorKind.HUMIDITY; else -> null }
        // Kinds other than T and H get a null SensorKind. rawIndex is the channel's position in
        // the logger's list, and the data table reads row values at that index.
        ChannelData(ch.name, ch.unit, isTrh = trh && kind != null, isCombo = false, kind = kind,
            channel = ChannelInfo(hasHazard = i == 0 && device.config.hasHazard, rawIndex = i))
    }
}
