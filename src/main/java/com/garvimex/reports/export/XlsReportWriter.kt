package com.garvimex.reports.export

import com.garvimex.TrKey
import org.apache.poi.hssf.usermodel.HSSFSheet
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import java.io.File

/** An .xls workbook: a report sheet (title, metadata, summary) plus data and violation sheets. */
fun writeXlsReport(c: ReportContent, file: File) {
    HSSFWorkbook().use { wb ->
        fun HSSFSheet.put(cells: List<Any?>) = createRow(physicalNumberOfRows).let { row ->
            cells.forEachIndexed { i, v ->
                val cell = row.createCell(i)
                if (v is Double) cell.setCellValue(v) else if (v != null) cell.setCellValue(v.toString())
            }
        }
        val main = wb.createSheet(c.tr(TrKey.REPORT_PREPARE_TITLE))
        main.put(listOf(c.title))
        c.metadata.forEach { (k, v) -> main.put(listOf(k, v)) }
        if (c.request.includeSummary) {
            main.put(listOf(c.tr(TrKey.REPORT_SECTION_SUMMARY), c.tr(TrKey.REPORT_MIN_SHORT), c.tr(TrKey.REPORT_MAX_SHORT), c.tr(TrKey.REPORT_MEAN_SHORT)))
            c.summary.forEach { main.put(listOf(c.header(it.column), it.min, it.max, it.mean)) }
        }
        if (c.request.includeTable) {
            val s = wb.createSheet(c.tr(TrKey.REPORT_SECTION_DATA_TABLE))
            s.put(listOf(c.tr(TrKey.DATA_TIME_COL), c.tr(TrKey.DATA_SESSION_COL)) + c.columns.map { c.header(it) })
            c.lines.forEach { l -> s.put(listOf(c.time(l.time), "${l.session}") + l.values) }
        }
        if (c.request.includeViolations) {
            val s = wb.createSheet(c.tr(TrKey.REPORT_SECTION_VIOLATIONS))
            c.violations.forEach { s.put(listOf(c.time(it.time), c.header(it.column), it.value, c.violationText(it))) }
        }
        file.outputStream().use { wb.write(it) }
    }
}
