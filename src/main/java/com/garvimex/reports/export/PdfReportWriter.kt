package com.garvimex.reports.export

import com.garvimex.TrKey
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import java.awt.Color
import java.io.File

/** Lays text lines top-down over A4 pages, opening a new page when one is full. */
private class PdfFlow(val doc: PDDocument, val font: PDFont) {
    val margin = 40f
    var y = 0f
    lateinit var cs: PDPageContentStream

    fun newPage() {
        if (this::cs.isInitialized) cs.close()
        val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
        cs = PDPageContentStream(doc, page)
        y = page.mediaBox.height - margin
    }

    fun need(h: Float) { if (y - h < margin) newPage() }

    /** One line of cells, each at its x offset. */
    fun text(cells: List<String>, size: Float = 8f, colWidth: Float = 0f) {
        need(size + 4)
        y -= size + 4
        cells.forEachIndexed { i, s ->
            cs.beginText(); cs.setFont(font, size); cs.newLineAtOffset(margin + i * colWidth, y); cs.showText(s); cs.endText()
        }
    }
}

/** A PDF with Unicode text (a font that covers Cyrillic, shipped inside PDFBox) and a polyline chart. */
fun writePdfReport(c: ReportContent, file: File) {
    PDDocument().use { doc ->
        val font = PDDocument::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")!!
            .use { PDType0Font.load(doc, it) }
        val f = PdfFlow(doc, font)
        f.newPage()
        f.text(listOf(c.title), 16f)
        c.metadata.forEach { (k, v) -> f.text(listOf("$k: $v"), 10f) }
        val colW = ((PDRectangle.A4.width - 2 * f.margin) / (c.columns.size + 2)).coerceAtMost(110f)
        if (c.request.includeSummary) {
            f.text(listOf(c.tr(TrKey.REPORT_SECTION_SUMMARY)), 12f)
            f.text(listOf("", c.tr(TrKey.REPORT_MIN_SHORT), c.tr(TrKey.REPORT_MAX_SHORT), c.tr(TrKey.REPORT_MEAN_SHORT)), colWidth = 140f)
            c.summary.forEach { f.text(listOf(c.header(it.column), c.value(it.min), c.value(it.max), c.value(it.mean)), colWidth = 140f) }
        }
        if (c.request.includeChart) {
            f.text(listOf(c.tr(TrKey.REPORT_SECTION_CHART)), 12f)
            val w = PDRectangle.A4.width - 2 * f.margin
            val h = 200f
            f.need(h + 4)
            val top = f.y - 4
            f.cs.setStrokingColor(Color.GRAY)
            f.cs.addRect(f.margin, top - h, w, h); f.cs.stroke()
            chartPolylines(c, w.toDouble(), h.toDouble()).forEachIndexed { i, pts ->
                if (pts.isEmpty()) return@forEachIndexed
                f.cs.setStrokingColor(Color.decode(chartColor(i)))
                pts.forEachIndexed { k, (x, y) ->
                    if (k == 0) f.cs.moveTo(f.margin + x.toFloat(), top - y.toFloat()) else f.cs.lineTo(f.margin + x.toFloat(), top - y.toFloat())
                }
                f.cs.stroke()
            }
            f.y = top - h
            c.columns.forEachIndexed { i, col ->
                f.cs.setNonStrokingColor(Color.decode(chartColor(i)))
                f.text(listOf(c.header(col)))
            }
            f.cs.setNonStrokingColor(Color.BLACK)
        }
        if (c.request.includeTable) {
            f.text(listOf(c.tr(TrKey.REPORT_SECTION_DATA_TABLE)), 12f)
            f.text(listOf(c.tr(TrKey.DATA_TIME_COL), c.tr(TrKey.DATA_SESSION_COL)) + c.columns.map { c.header(it) }, colWidth = colW)
            c.lines.forEach { l -> f.text(listOf(c.time(l.time), "${l.session}") + l.values.map { c.value(it) }, colWidth = colW) }
        }
        if (c.request.includeViolations) {
            f.text(listOf(c.tr(TrKey.REPORT_SECTION_VIOLATIONS)), 12f)
            c.violations.forEach { f.text(listOf(c.time(it.time), c.header(it.column), c.value(it.value), c.violationText(it)), colWidth = 140f) }
        }
        f.cs.close()
        doc.save(file)
    }
}
