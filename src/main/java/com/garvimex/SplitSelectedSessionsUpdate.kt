/*
 * Copies the given session indexes into each independent split chart state, only while the split
 * wheel is not synced.
 */
package com.garvimex

/** Обновить selected sessions для зарезервированных состояний сплита. */
fun applySplitSelectedSessions(chartRetained: ChartNavigationRetained, selectedSessionIndexes: List<Int>) {
    if (!chartRetained.splitSyncWheel) {
        chartRetained.independentSplitChartStates.values.forEach { st ->
            st.selectedSessionIndexes.clear()
            // Clearing first replaces the old selection entirely, so indexes from an earlier
            // selection do not remain.
            st.selectedSessionIndexes.addAll(selectedSessionIndexes)
        }
    }
}
