package com.garvimex

/**
 * Chart state kept across navigation. With [splitSyncWheel] every split chart follows the main
 * one; otherwise each channel's chart keeps its own state in [independentSplitChartStates]
 * (keyed by channel index).
 */
class ChartNavigationRetained(
    var splitSyncWheel: Boolean = true,
    val independentSplitChartStates: MutableMap<Int, ChartState> = mutableMapOf(),
)
