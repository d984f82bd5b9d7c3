package com.garvimex.reports

import java.time.Instant

/** One sample of a session: [values] holds one value per raw channel index (null = no value). */
data class DataRow(val sessionIndex: Int, val time: Instant, val values: List<Double?>)
