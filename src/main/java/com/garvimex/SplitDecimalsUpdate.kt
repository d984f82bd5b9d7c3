/*
 * Copies the value-decimals preference into every independent split chart state; when
 * splitSyncWheel is set, the retained states are left untouched.
 */
package com.garvimex

import com.garvimex.common.DisplayUnitsPrefs

/** Обновить decimals для зарезервированных состояний сплита. */
fun applySplitDecimals(chartRetained: ChartNavigationRetained) {
    val d = DisplayUnitsPrefs.valueDecimals()
    if (!chartRetained.splitSyncWheel) {
        chartRetained.independentSplitChartStates.values.forEach { splitState ->
            splitState.axisFractionDigits = d
        }
    }
}
