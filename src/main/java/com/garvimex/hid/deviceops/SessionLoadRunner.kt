package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData

/** Cache rules of a session read. */
object SessionLoadRunner {

    /** The last data load: the selection it answered (null = all sessions) and its data. */
    data class Cached(val selectedIndexes: Set<Int>?, val data: DeviceData) {
        val sessions get() = data.sessions
    }

    /** A catalog-only request needs no read while a catalog is already loaded. */
    fun shouldSkipCatalogOnlyLoad(withData: Boolean, forceRefresh: Boolean, catalogSize: Int): Boolean =
        !withData && !forceRefresh && catalogSize > 0

    /** The cached load answers a data request for the same selection unless a refresh is forced. */
    fun cachedDataForSelection(
        cache: Cached?,
        withData: Boolean,
        forceRefresh: Boolean,
        selectedIndexes: Set<Int>?,
    ): Cached? =
        cache?.takeIf { withData && !forceRefresh && it.selectedIndexes == selectedIndexes }
}
