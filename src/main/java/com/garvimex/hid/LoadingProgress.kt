package com.garvimex.hid

/**
 * Progress of a long device operation. The stage is told by the start of [message]
 * ("Step n/3", "Erase:", ...); [current]/[total] drive the percent, [valuesCurrent]/[valuesTotal]
 * count the values read.
 */
data class LoadingProgress(
    val message: String,
    val current: Int = 0,
    val total: Int = 0,
    val valuesCurrent: Int = 0,
    val valuesTotal: Int = 0,
) {
    val hasPercent: Boolean get() = total > 0
    val progress: Float get() = if (total > 0) current.toFloat() / total else 0f
    val percentInt: Int get() = (progress * 100).toInt().coerceIn(0, 100)
}
