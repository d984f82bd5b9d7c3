/*
 * Reads sessions through SessionGetEnvironment and skips device loads when cached state is enough.
 * A forced refresh first clears the whole cache when data is wanted, or only the catalog
 * otherwise. run then stops early if the catalog alone is enough or if cached data fits the
 * selection; otherwise it flags loading and calls loadSessionsData. Failures other than
 * cancellation are logged and stored as a readable message.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.logging.AppLogger
import java.nio.BufferOverflowException
import java.nio.BufferUnderflowException
import kotlinx.coroutines.CancellationException

/** Оркестрация чтения сессий без Compose. */
object SessionGetRunner {

    suspend fun run(
        env: SessionGetEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
    ) {
        // Demo mode returns before the try block, so setLoading(false) is not called on this path.
        if (env.isTrainingDemoActive()) return
        try {
            env.clearError()
            if (forceRefresh) {
                if (withData) {
                    env.clearCatalogCache()
                } else {
                    env.invalidateCatalogOnly()
                }
            }
            if (SessionLoadRunner.shouldSkipCatalogOnlyLoad(
                    withData = withData,
                    forceRefresh = forceRefresh,
                    catalogSize = env.catalogSize(),
                )
            ) {
                env.setSessionsCount(env.catalogSize())
                return
            }
            val selection = selectedSessionIndexes
            SessionLoadRunner.cachedDataForSelection(
                cache = env.sessionCache,
                withData = withData,
                forceRefresh = forceRefresh,
                selectedIndexes = selection,
            )?.let { cached ->
                env.applyCachedData(cached)
                // The catalog size wins when it is positive. For example, a catalog of 0 with 5
                // cached sessions gives a count of 5.
                val count = env.catalogSize().takeIf { it > 0 } ?: cached.sessions.size
                env.setSessionsCount(count)
                env.clearProgress()
                return
            }
            env.setLoading(true)
            env.loadSessionsData(withData, selectedSessionIndexes, forceRefresh)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being recorded as a
            // load error.
            throw e
        } catch (e: Exception) {
            AppLogger.error("SessionLoad", "loadSessionsDataImpl failed", e)
            env.recordError(friendlySessionLoadError(e))
        } finally {
            env.setLoading(false)
        }
    }

    private fun friendlySessionLoadError(e: Exception): String {
        // Walks the cause chain to the deepest throwable. A buffer underflow or overflow there
        // maps to the localized catalog-read-failed text.
        val root = generateSequence(e as Throwable) { it.cause }.last()
        return when (root) {
            is BufferUnderflowException, is BufferOverflowException ->
                I18n.deviceString(TrKey.DATA_SESSIONS_CATALOG_READ_FAILED)
            else -> e.message?.takeIf { it.isNotBlank() }
                ?: root.message?.takeIf { it.isNotBlank() }
                ?: e.javaClass.simpleName
        }
    }
}
