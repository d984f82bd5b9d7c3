package com.garvimex.common

object DisplayUnitsPrefs {
    private const val KEY = "units.valueDecimals"

    /** Decimal places for measured values (1 unless set). */
    fun valueDecimals(): Int = Prefs.get(KEY)?.toIntOrNull()?.coerceIn(0, 6) ?: 1
}
