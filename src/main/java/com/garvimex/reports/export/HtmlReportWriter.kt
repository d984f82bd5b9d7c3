package com.garvimex.reports.export

import com.garvimex.TrKey
import java.io.File

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun StringBuilder.table(head: List<String>, rows: List<List<String>>) {
    append("<table><tr>").append(head.joinToString("") { "<th>${esc(it)}</th>" }).append("</tr>\n")
    rows.forEach { r -> append("<tr>").append(r.joinToString("") { "<td>${esc(it)}</td>" }).append("</tr>\n") }
    append("</table>\n")
}

/** A self-contained HTML page; the chart is inline SVG. */
fun writeHtmlReport(c: ReportContent, file: File) {
    val h = StringBuilder()
    h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${esc(c.title)}</title><style>")
    h.append("body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #999;padding:2px 6px}")
    h.append("</style></head><body>\n<h1>${esc(c.title)}</h1>\n")
    c.metadata.forEach { (k, v) -> h.append("<p><b>${esc(k)}:</b> ${esc(v)}</p>\n") }
    if (c.request.includeSummary) {
        h.append("<h2>${esc(c.tr(TrKey.REPORT_SECTION_SUMMARY))}</h2>\n")
        h.table(listOf("", c.tr(TrKey.REPORT_MIN_SHORT), c.tr(TrKey.REPORT_MAX_SHORT), c.tr(TrKey.REPORT_MEAN_SHORT)),
            c.summary.map { listOf(c.header(it.column), c.value(it.min), c.value(it.max), c.value(it.mean)) })
    }
    if (c.request.includeChart) {
        h.append("<h2>${esc(c.tr(TrKey.REPORT_SECTION_CHART))}</h2>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800\" height=\"300\">")
        h.append("<rect width=\"800\" height=\"300\" fill=\"none\" stroke=\"#999\"/>")
        chartPolylines(c, 800.0, 300.0).forEachIndexed { i, pts ->
            h.append("<polyline fill=\"none\" stroke=\"${chartColor(i)}\" points=\"")
            pts.forEach { (x, y) -> h.append("%.1f,%.1f ".format(java.util.Locale.ROOT, x, y)) }
            h.append("\"/>")
        }
        h.append("</svg>\n<p>")
        c.columns.forEachIndexed { i, col -> h.append("<span style=\"color:${chartColor(i)}\">■ ${esc(c.header(col))}</span> ") }
        h.append("</p>\n")
    }
    if (c.request.includeTable) {
        h.append("<h2>${esc(c.tr(TrKey.REPORT_SECTION_DATA_TABLE))}</h2>\n")
        h.table(listOf(c.tr(TrKey.DATA_TIME_COL), c.tr(TrKey.DATA_SESSION_COL)) + c.columns.map { c.header(it) },
            c.lines.map { l -> listOf(c.time(l.time), "${l.session}") + l.values.map { c.value(it) } })
    }
    if (c.request.includeViolations) {
        h.append("<h2>${esc(c.tr(TrKey.REPORT_SECTION_VIOLATIONS))}</h2>\n")
        h.table(listOf(c.tr(TrKey.DATA_TIME_COL), "", "", ""),
            c.violations.map { listOf(c.time(it.time), c.header(it.column), c.value(it.value), c.violationText(it)) })
    }
    h.append("</body></html>\n")
    file.writeText(h.toString())
}
