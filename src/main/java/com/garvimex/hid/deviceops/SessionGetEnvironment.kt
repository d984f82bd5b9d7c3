package com.garvimex.hid.deviceops

/** What [SessionGetRunner] needs from the screen's data holder. */
interface SessionGetEnvironment {
    fun isTrainingDemoActive(): Boolean
    fun clearError()
    /** Drops the catalog and every cached session load. */
    fun clearCatalogCache()
    /** Drops the catalog only; cached session loads stay. */
    fun invalidateCatalogOnly()
    fun catalogSize(): Int
    fun setSessionsCount(count: Int)
    val sessionCache: SessionLoadRunner.Cached?
    fun applyCachedData(cached: SessionLoadRunner.Cached)
    fun clearProgress()
    fun setLoading(loading: Boolean)
    suspend fun loadSessionsData(withData: Boolean, selectedSessionIndexes: Set<Int>?, forceRefresh: Boolean)
    fun recordError(message: String)
}
