package com.garvimex

/** Display state of one chart (one per channel in an independent split). */
class ChartState(
    var axisFractionDigits: Int = 1,
    val selectedSessionIndexes: MutableList<Int> = mutableListOf(),
) {
    /** Takes over the display settings of [other]; its session choice stays this chart's own. */
    fun copySplitDisplaySettingsFrom(other: ChartState) {
        axisFractionDigits = other.axisFractionDigits
    }
}
