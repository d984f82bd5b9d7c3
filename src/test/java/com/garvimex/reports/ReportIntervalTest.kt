/*
 * Checks the three conversions between instants and the day.month.year text used for report
 * intervals, all in the JVM default zone. Formatting writes the full form with seconds. The strict
 * parser accepts only that exact form. The wire parser also takes short years, single-digit parts,
 * missing seconds or time, extra spaces and ISO strings, but still refuses dates that do not
 * exist.
 */
package com.garvimex.reports

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ReportIntervalTest {
    /**
     * Both the helper below and the code under test resolve local times in the system zone, so
     * expected instants match wherever the test runs.
     */
    private val zone = ZoneId.systemDefault()
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int, s: Int = 0) =
        LocalDateTime.of(y, mo, d, h, mi, s).atZone(zone).toInstant()

    @Test
    fun formatAndStrictParseRoundTripInSystemZone() {
        val t = at(2026, 3, 5, 7, 8, 9)
        assertEquals("05.03.2026 07:08:09", formatReportIntervalInput(t))
        assertEquals(t, parseReportIntervalInputStrict("05.03.2026 07:08:09"))
        // The 500-nanosecond part of the time is dropped, since the wire form stops at whole
        // seconds.
        assertEquals("05.03.2026 07:08:09", reportWireFromDateAndTime(LocalDate.of(2026, 3, 5), LocalTime.of(7, 8, 9, 500)))
    }

    @Test
    fun strictParseRejectsEverythingButTheExactForm() {
        // Each rejected input breaks one rule: a single-digit day or month, no seconds, a February
        // day that does not exist, hour 24, empty text, and the ISO form.
        listOf("5.3.2026 07:08:09", "05.03.2026 07:08", "31.02.2026 10:00:00", "05.03.2026 24:00:00", "", "2026-03-05T07:08:09Z")
            .forEach { assertNull(parseReportIntervalInputStrict(it), it) }
    }

    @Test
    fun wireParseAcceptsLenientFormsButNoImpossibleDates() {
        val t = at(2026, 3, 5, 7, 8)
        assertEquals(t, parseReportIntervalWire(" 05.03.2026  07:08:00 "))
        assertEquals(t, parseReportIntervalWire("5.3.2026 7:08"))
        assertEquals(t, parseReportIntervalWire("05.03.26 07:08"))
        assertEquals(at(2026, 3, 5, 0, 0), parseReportIntervalWire("05.03.2026"))
        // Instant.toString gives an ISO UTC string, and the wire parser reads it back to the same
        // instant.
        assertEquals(t, parseReportIntervalWire(t.toString()))
        assertEquals(t, parseReportIntervalWire("2026-03-05T07:08:00"))
        assertNull(parseReportIntervalWire("31.02.2026 10:00"))
        assertNull(parseReportIntervalWire("yesterday"))
    }
}
