package com.garvimex

/** Скопировать настройки отображения из [chartState] в retained states сплита. */
fun copySplitDisplaySettings(chartRetained: ChartNavigationRetained, chartState: ChartState) {
    // Only independent split states are updated; with a synced wheel nothing is copied.
    if (!chartRetained.splitSyncWheel) {
        chartRetained.independentSplitChartStates.values.forEach { splitState ->
            splitState.copySplitDisplaySettingsFrom(chartState)
        }
    }
}
