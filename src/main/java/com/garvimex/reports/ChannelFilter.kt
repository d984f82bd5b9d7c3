package com.garvimex.reports

/**
 * Per-channel threshold filter of the report. [minStr]/[maxStr] hold the bounds as typed;
 * [min]/[max] are their numeric values (',' accepted as decimal point), null when blank or not a
 * number, which leaves that side unbounded.
 */
data class ChannelFilter(
    val enabled: Boolean = false,
    val minStr: String = "",
    val maxStr: String = "",
) {
    val min: Double? get() = minStr.toThresholdOrNull()
    val max: Double? get() = maxStr.toThresholdOrNull()
}

private fun String.toThresholdOrNull(): Double? = trim().replace(',', '.').toDoubleOrNull()
