package com.garvimex.reports.export

import com.garvimex.TrKey
import java.io.File

/** CSV for spreadsheets: ';'-separated, UTF-8 with BOM, one block per included section. */
fun writeCsvReport(c: ReportContent, file: File) {
    fun cell(s: String) = if (s.any { it == ';' || it == '"' || it == '\n' }) "\"${s.replace("\"", "\"\"")}\"" else s
    val out = StringBuilder("\uFEFF")
    fun line(vararg cells: String) = out.append(cells.joinToString(";") { cell(it) }).append("\r\n")
    line(c.title)
    c.metadata.forEach { (k, v) -> line(k, v) }
    if (c.request.includeSummary) {
        line()
        line(c.tr(TrKey.REPORT_SECTION_SUMMARY), c.tr(TrKey.REPORT_MIN_SHORT), c.tr(TrKey.REPORT_MAX_SHORT), c.tr(TrKey.REPORT_MEAN_SHORT))
        c.summary.forEach { line(c.header(it.column), c.value(it.min), c.value(it.max), c.value(it.mean)) }
    }
    if (c.request.includeTable) {
        line()
        line(c.tr(TrKey.DATA_TIME_COL), c.tr(TrKey.DATA_SESSION_COL), *c.columns.map { c.header(it) }.toTypedArray())
        c.lines.forEach { l -> line(c.time(l.time), "${l.session}", *l.values.map { c.value(it) }.toTypedArray()) }
    }
    if (c.request.includeViolations) {
        line()
        line(c.tr(TrKey.REPORT_SECTION_VIOLATIONS))
        c.violations.forEach { line(c.time(it.time), c.header(it.column), c.value(it.value), c.violationText(it)) }
    }
    file.writeText(out.toString())
}
