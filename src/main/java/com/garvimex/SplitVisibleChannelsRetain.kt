package com.garvimex

/** Удалить состояния для каналов, которые больше не видны. */
fun retainSplitVisibleChannels(chartRetained: ChartNavigationRetained, visibleChannels: List<Int>) {
    if (!chartRetained.splitSyncWheel) {
        val allowed = visibleChannels.toSet()
        // An empty visibleChannels list removes every independent split state.
        chartRetained.independentSplitChartStates.keys.retainAll { allowed.contains(it) }
    }
}
