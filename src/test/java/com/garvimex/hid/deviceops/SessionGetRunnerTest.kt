/*
 * Checks SessionGetRunner.run and the SessionLoadRunner rules it relies on, using a fake
 * environment that records each call in order. The tests compare call lists, which fixes which
 * caches are cleared and when loading is switched on and off. They also fix when a stored catalog
 * or cached data is reused instead of a load, and how failures become an error message or, for
 * cancellation, are passed on.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import java.io.IOException
import java.nio.BufferUnderflowException
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame

class SessionGetRunnerTest {
    init { System.setProperty("garvimex.dataDir", Files.createTempDirectory("gx").toString()) }

    /**
     * Three copies of this session make the cached data's session list three long.
     */
    private val session = SessionInfo(0, Instant.EPOCH, Instant.EPOCH, 1)
    private val cache = SessionLoadRunner.Cached(null, DeviceData(DeviceType.TEMP_HUMIDITY, emptyList(), List(3) { session }, emptyList()))

    /**
     * Each override appends a fixed name to calls. clearCatalogCache also empties both catalog and
     * sessionCache, while invalidateCatalogOnly empties only catalog.
     */
    private class FakeEnv(var catalog: Int = 0, override var sessionCache: SessionLoadRunner.Cached? = null) : SessionGetEnvironment {
        val calls = mutableListOf<String>()
        var demo = false
        var failure: Exception? = null
        // Stays -1 until setSessionsCount is called, so -1 shows that no count was set.
        var count = -1
        var error: String? = null
        override fun isTrainingDemoActive() = demo
        override fun clearError() { calls += "clearError" }
        override fun clearCatalogCache() { calls += "clearAll"; catalog = 0; sessionCache = null }
        override fun invalidateCatalogOnly() { calls += "invalidate"; catalog = 0 }
        override fun catalogSize() = catalog
        override fun setSessionsCount(count: Int) { this.count = count }
        override fun applyCachedData(cached: SessionLoadRunner.Cached) { calls += "applyCached" }
        override fun clearProgress() { calls += "clearProgress" }
        override fun setLoading(loading: Boolean) { calls += "loading=$loading" }
        override suspend fun loadSessionsData(withData: Boolean, selectedSessionIndexes: Set<Int>?, forceRefresh: Boolean) {
            calls += "load($withData,$selectedSessionIndexes)"
            // Throws the configured failure, if any, after the call is recorded.
            failure?.let { throw it }
        }
        override fun recordError(message: String) { error = message }
    }

    /**
     * Runs the runner to completion on this fake and returns the fake for inspection.
     */
    private fun FakeEnv.run(withData: Boolean, sel: Set<Int>? = null, force: Boolean = false) = also {
        runBlocking { SessionGetRunner.run(this@run, withData, sel, force) }
    }

    @Test
    fun cacheAndSkipRules() {
        // Skipping applies only when both flags are false and the catalog is non-empty.
        assertEquals(true, SessionLoadRunner.shouldSkipCatalogOnlyLoad(false, false, 3))
        assertEquals(false, SessionLoadRunner.shouldSkipCatalogOnlyLoad(false, false, 0))
        assertEquals(false, SessionLoadRunner.shouldSkipCatalogOnlyLoad(true, false, 3))
        assertEquals(false, SessionLoadRunner.shouldSkipCatalogOnlyLoad(false, true, 3))
        // Cached data is returned only with the first flag true, the second false and no
        // selection. A selection, a true second flag or a false first flag each give null.
        assertSame(cache, SessionLoadRunner.cachedDataForSelection(cache, true, false, null))
        assertNull(SessionLoadRunner.cachedDataForSelection(cache, true, false, setOf(1)))
        assertNull(SessionLoadRunner.cachedDataForSelection(cache, true, true, null))
        assertNull(SessionLoadRunner.cachedDataForSelection(cache, false, false, null))
    }

    @Test
    fun demoSkipAndCatalogSkipAndCacheHit() {
        // With the training demo active, nothing is called at all.
        assertEquals(emptyList(), FakeEnv().apply { demo = true }.run(true).calls)
        FakeEnv(catalog = 5).run(false).let {
            // A catalog-only request with 5 stored entries loads nothing and sets the count to 5.
            assertEquals(5, it.count)
            assertEquals(listOf("clearError", "loading=false"), it.calls)
        }
        // A cache hit with no catalog counts the cached sessions.
        FakeEnv(catalog = 0, sessionCache = cache).run(true).let {
            assertEquals(listOf("clearError", "applyCached", "clearProgress", "loading=false"), it.calls)
            assertEquals(3, it.count)
        }
    }

    @Test
    fun refreshLoadAndErrors() {
        FakeEnv(catalog = 5, sessionCache = cache).run(true, setOf(1), force = true).let {
            // A forced load with data clears both catalog and cache, then loads the selected
            // session between loading=true and loading=false.
            assertEquals(listOf("clearError", "clearAll", "loading=true", "load(true,[1])", "loading=false"), it.calls)
        }
        FakeEnv(catalog = 5, sessionCache = cache).run(false, force = true).let {
            assertEquals(listOf("clearError", "invalidate", "loading=true", "load(false,null)", "loading=false"), it.calls)
            // A forced catalog-only load drops only the catalog, and the cache object survives.
            assertSame(cache, it.sessionCache)
        }
        // An IOException's own message is recorded.
        assertEquals("unplugged", FakeEnv().apply { failure = IOException("unplugged") }.run(true).error)
        val wrapped = FakeEnv().apply { failure = RuntimeException("x", BufferUnderflowException()) }.run(true)
        // Another exception whose cause is a BufferUnderflowException is recorded as the
        // translated catalog-read-failed text.
        assertEquals(I18n.deviceString(TrKey.DATA_SESSIONS_CATALOG_READ_FAILED), wrapped.error)
        // loading=false still comes last after a failure.
        assertEquals("loading=false", wrapped.calls.last())
        // Leaving the screen mid-load cancels it: no error is shown and the cancellation goes on.
        val left = FakeEnv().apply { failure = CancellationException("left") }
        assertFailsWith<CancellationException> { left.run(true) }
        assertNull(left.error)
        assertEquals("loading=false", left.calls.last())
    }
}
