/*
 * Drives report building and every export format from one small two-channel data set.
 * buildReportContent applies session, channel and time selection, adds derived dew point and
 * absolute humidity columns, and computes per-channel summaries and threshold violations. Each
 * format then writes that content to a file in a temporary directory. The files are opened again
 * with PDFBox, POI or plain text reads to check what landed in them.
 */
package com.garvimex.reports.export

import com.garvimex.device.DeviceType
import com.garvimex.device.data.ChannelData
import com.garvimex.device.data.ChannelInfo
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SensorKind
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import java.nio.file.Files
import java.time.Instant
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Two channels (T, RH); session 0 has three samples, session 1 one. */
internal fun sampleData(): DeviceData {
    // Timestamps are offsets in seconds from a fixed base, so the rows sit 0, 60, 120 and 3600
    // seconds apart. A null value stands for a missing reading.
    fun row(s: Int, sec: Long, t: Double?, h: Double?) = DataRow(s, Instant.ofEpochSecond(1_700_000_000 + sec), listOf(t, h))
    return DeviceData(
        DeviceType.TEMP_HUMIDITY,
        listOf(
            ChannelData("T", "°C", true, false, SensorKind.TEMPERATURE, ChannelInfo(true, 0)),
            ChannelData("RH", "%", true, false, SensorKind.HUMIDITY, ChannelInfo(false, 1)),
        ),
        listOf(SessionInfo(0, Instant.EPOCH, Instant.EPOCH, 3), SessionInfo(1, Instant.EPOCH, Instant.EPOCH, 1)),
        listOf(row(0, 0, 20.0, 50.0), row(0, 60, 30.0, 50.0), row(0, 120, 10.0, null), row(1, 3600, 25.0, 40.0)),
    )
}

class ReportExportTest {
    /**
     * Creating the directory also points the data-directory property at it before the request
     * below is built.
     */
    private val dir = Files.createTempDirectory("gx").toFile().also { System.setProperty("garvimex.dataDir", it.path) }

    private val request = ReportRequest(
        data = sampleData(), docName = "Склад", orgName = "ООО Тест",
        selectedSessions = setOf(0),
        channelFilters = listOf(ChannelFilter(true, "15", "25,5"), ChannelFilter()),
        includeDewPoint = true, includeAbsoluteHumidity = true,
    )

    @Test
    fun contentFiltersSummarisesAndFindsViolations() {
        val c = buildReportContent(request)
        // Two channel columns plus the two derived ones, and only the three rows of session 0.
        assertEquals(4, c.columns.size)
        assertEquals(3, c.lines.size)
        // The session 0 temperatures are 20, 30 and 10, giving min 10, max 30 and mean 20.
        assertEquals(listOf(10.0, 30.0, 20.0), c.summary[0].let { listOf(it.min, it.max, it.mean) })
        // 30 exceeds 25.5 and 10 falls below 15, so there is one violation above and one below, in
        // row order.
        assertEquals(listOf(true to 25.5, false to 15.0), c.violations.map { it.above to it.limit })
        // Unticked RH, a time window and derived columns off.
        val narrow = buildReportContent(request.copy(
            channelSelected = listOf(true, false), includeDewPoint = false, includeAbsoluteHumidity = false,
            timeFrom = Instant.ofEpochSecond(1_700_000_060), selectedSessions = emptySet(),
        ))
        assertEquals(listOf("T"), narrow.columns.map { it.title })
        // An empty session set keeps every session, so the window starting at 60 seconds lets
        // through 30 and 10 from session 0 and 25 from session 1.
        assertEquals(listOf(30.0, 10.0, 25.0), narrow.lines.map { it.values.single() })
    }

    @Test
    fun derivedHygroValues() {
        // At 100% humidity the dew point equals the air temperature. At 0% there is none, and null
        // comes back.
        assertEquals(9.26, dewPointC(20.0, 50.0)!!, 0.01)
        assertEquals(20.0, dewPointC(20.0, 100.0)!!, 1e-9)
        assertEquals(null, dewPointC(20.0, 0.0))
        assertEquals(8.64, absoluteHumidityGm3(20.0, 50.0), 0.02)
        val line = buildReportContent(request).lines.first()
        assertEquals(dewPointC(20.0, 50.0), line.values[2])
        // The third row has no humidity, so its dew point cell stays null rather than failing.
        assertEquals(null, buildReportContent(request).lines[2].values[2])
    }

    @Test
    fun everyFormatWritesAFileThatOpens() {
        val c = buildReportContent(request)
        // Every format is written from the same content into its own file, named by the format's
        // extension.
        val files = ReportFormat.entries.associateWith { f -> dir.resolve("r.${f.extension}").also { f.write(c, it) } }
        Loader.loadPDF(files.getValue(ReportFormat.PDF)).use { pdf ->
            assertTrue(pdf.numberOfPages >= 1)
            assertTrue(PDFTextStripper().getText(pdf).contains("ООО Тест"))
        }
        HSSFWorkbook(files.getValue(ReportFormat.XLS).inputStream()).use { wb ->
            assertEquals(3, wb.numberOfSheets)
            assertEquals(3 + 1, wb.getSheetAt(1).physicalNumberOfRows)
        }
        val csv = files.getValue(ReportFormat.CSV).readText()
        val html = files.getValue(ReportFormat.HTML).readText()
        // The session 1 row with 25.0 and 40.0 must be absent, since only session 0 was selected.
        // Values are separated by semicolons.
        assertTrue(csv.contains("30.0;50.0") && !csv.contains("25.0;40.0"))
        // The HTML table holds each value in its own cell and carries an SVG polyline for the
        // chart.
        assertTrue(html.contains("<td>30.0</td><td>50.0</td>") && html.contains("<polyline") && !html.contains("<td>40.0</td>"))
    }
}
