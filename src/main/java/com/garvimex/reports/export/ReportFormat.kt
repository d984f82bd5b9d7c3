package com.garvimex.reports.export

import java.io.File

/** The four export formats and their writers. */
enum class ReportFormat(val extension: String) {
    PDF("pdf"), HTML("html"), XLS("xls"), CSV("csv");

    fun write(content: ReportContent, file: File) = when (this) {
        PDF -> writePdfReport(content, file)
        HTML -> writeHtmlReport(content, file)
        XLS -> writeXlsReport(content, file)
        CSV -> writeCsvReport(content, file)
    }
}
