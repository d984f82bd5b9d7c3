package com.garvimex.reports.export

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SensorKind
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.formatReportIntervalInput
import java.time.Instant
import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln

/** The report panel's choices: what goes into an exported report. */
data class ReportRequest(
    val data: DeviceData,
    val docName: String = "",
    val objName: String = "",
    val orgName: String = "",
    val executor: String = "",
    /** Empty = all sessions. */
    val selectedSessions: Set<Int> = emptySet(),
    /** Per channel; a channel without an entry counts as chosen. */
    val channelSelected: List<Boolean> = emptyList(),
    val channelFilters: List<ChannelFilter> = emptyList(),
    val timeFrom: Instant? = null,
    val timeTo: Instant? = null,
    val includeSummary: Boolean = true,
    val includeChart: Boolean = true,
    val includeTable: Boolean = true,
    val includeViolations: Boolean = true,
    val includeDewPoint: Boolean = false,
    val includeAbsoluteHumidity: Boolean = false,
)

data class ReportColumn(val title: String, val unit: String)
data class ReportLine(val time: Instant, val session: Int, val values: List<Double?>)
data class ColumnSummary(val column: ReportColumn, val min: Double, val max: Double, val mean: Double)
data class Violation(val time: Instant, val column: ReportColumn, val value: Double, val limit: Double, val above: Boolean)

/** Report content shared by the four writers: value [columns], [lines] after the filters, summary, violations. */
class ReportContent(
    val request: ReportRequest,
    val columns: List<ReportColumn>,
    val lines: List<ReportLine>,
    val summary: List<ColumnSummary>,
    val violations: List<Violation>,
) {
    /** Metadata lines that were filled in, as label to value. */
    val metadata: List<Pair<String, String>>
        get() = listOf(
            TrKey.REPORT_OBJECT_LABEL to request.objName,
            TrKey.REPORT_ORGANIZATION_LABEL to request.orgName,
            TrKey.REPORT_EXECUTOR_LABEL to request.executor,
        ).filter { it.second.isNotBlank() }.map { tr(it.first) to it.second }

    val title: String get() = request.docName.ifBlank { tr(TrKey.REPORT_PREPARE_TITLE) }

    fun tr(key: TrKey, vararg args: Any): String = I18n.deviceString(key, *args)
    fun time(t: Instant): String = formatReportIntervalInput(t)
    fun value(v: Double?): String =
        v?.let { String.format(Locale.ROOT, "%.${DisplayUnitsPrefs.valueDecimals()}f", it) } ?: ""
    fun header(c: ReportColumn): String = if (c.unit.isBlank()) c.title else "${c.title}, ${c.unit}"
    fun violationText(v: Violation): String =
        "${tr(if (v.above) TrKey.REPORT_MAX_SHORT else TrKey.REPORT_MIN_SHORT)} ${value(v.limit)}"
}

/** -1 below the enabled filter's min, 1 above its max, 0 inside (or no enabled filter). */
fun thresholdViolation(filter: ChannelFilter?, value: Double?): Int {
    if (filter == null || !filter.enabled || value == null) return 0
    filter.min?.let { if (value < it) return -1 }
    filter.max?.let { if (value > it) return 1 }
    return 0
}

/** Dew point, °C, by the Magnus formula (a = 17.62, b = 243.12 °C); null for RH outside (0, 100]. */
fun dewPointC(tempC: Double, rhPercent: Double): Double? {
    if (rhPercent <= 0.0 || rhPercent > 100.0) return null
    val g = ln(rhPercent / 100.0) + 17.62 * tempC / (243.12 + tempC)
    return 243.12 * g / (17.62 - g)
}

/** Absolute humidity, g/m³, from the Magnus saturation pressure. */
fun absoluteHumidityGm3(tempC: Double, rhPercent: Double): Double =
    6.112 * exp(17.67 * tempC / (tempC + 243.5)) * rhPercent * 2.1674 / (273.15 + tempC)

fun buildReportContent(req: ReportRequest): ReportContent {
    val channels = req.data.channels
    val chosen = channels.indices.filter { req.channelSelected.getOrElse(it) { true } }
    val tIdx = channels.firstOrNull { it.kind == SensorKind.TEMPERATURE }?.channel?.rawIndex
    val hIdx = channels.firstOrNull { it.kind == SensorKind.HUMIDITY }?.channel?.rawIndex
    val hygro = tIdx != null && hIdx != null
    val withTd = req.includeDewPoint && hygro
    val withAh = req.includeAbsoluteHumidity && hygro
    val columns = chosen.map { ReportColumn(channels[it].name, channels[it].unit) } +
        listOfNotNull(
            if (withTd) ReportColumn(I18n.deviceString(TrKey.REPORT_DERIVED_TD_COL), "°C") else null,
            if (withAh) ReportColumn(I18n.deviceString(TrKey.REPORT_DERIVED_AH_COL), "g/m³") else null,
        )
    val lines = req.data.rows
        .filter { req.selectedSessions.isEmpty() || it.sessionIndex in req.selectedSessions }
        .filter { r -> (req.timeFrom == null || r.time >= req.timeFrom) && (req.timeTo == null || r.time <= req.timeTo) }
        .map { r ->
            val t = tIdx?.let { r.values.getOrNull(it) }
            val h = hIdx?.let { r.values.getOrNull(it) }
            val values = chosen.map { r.values.getOrNull(channels[it].channel.rawIndex) } + listOfNotNull(
                if (withTd) listOf(if (t != null && h != null) dewPointC(t, h) else null) else null,
                if (withAh) listOf(if (t != null && h != null) absoluteHumidityGm3(t, h) else null) else null,
            ).flatten()
            ReportLine(r.time, r.sessionIndex, values)
        }
    val summary = columns.mapIndexedNotNull { c, col ->
        val vs = lines.mapNotNull { it.values[c] }
        if (vs.isEmpty()) null else ColumnSummary(col, vs.min(), vs.max(), vs.average())
    }
    val violations = lines.flatMap { line ->
        chosen.mapIndexedNotNull { c, ch ->
            val filter = req.channelFilters.getOrNull(ch)
            val v = line.values[c]
            when (thresholdViolation(filter, v)) {
                1 -> Violation(line.time, columns[c], v!!, filter!!.max!!, above = true)
                -1 -> Violation(line.time, columns[c], v!!, filter!!.min!!, above = false)
                else -> null
            }
        }
    }
    return ReportContent(req, columns, lines, summary, violations)
}

private val chartColors = listOf("#1f77b4", "#d62728", "#2ca02c", "#ff7f0e", "#9467bd", "#8c564b")

fun chartColor(i: Int): String = chartColors[i % chartColors.size]

/**
 * One polyline per value column in a [width] x [height] box, y growing downwards: x follows the
 * time, y the value on a scale shared by all columns. Gaps (no value) are skipped.
 */
fun chartPolylines(c: ReportContent, width: Double, height: Double): List<List<Pair<Double, Double>>> {
    val all = c.lines.flatMap { l -> l.values.filterNotNull() }
    if (c.lines.isEmpty() || all.isEmpty()) return emptyList()
    val t0 = c.lines.minOf { it.time.epochSecond }
    val tSpan = (c.lines.maxOf { it.time.epochSecond } - t0).coerceAtLeast(1).toDouble()
    val vMin = all.min()
    val vSpan = (all.max() - vMin).takeIf { it > 0 } ?: 1.0
    return c.columns.indices.map { col ->
        c.lines.mapNotNull { l ->
            l.values[col]?.let { v ->
                (l.time.epochSecond - t0) / tSpan * width to height - (v - vMin) / vSpan * height
            }
        }
    }
}
