package com.garvimex.reports

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle

// The report interval text: "dd.MM.yyyy HH:mm:ss" in the system time zone.
private val reportIntervalFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)

// Accepted by the lenient parser besides the exact form: one-digit day/month/hour, no seconds,
// a two-digit year, a date alone.
private val lenientFormatters: List<DateTimeFormatter> = listOf(
    "d.M.uuuu H:mm[:ss]",
    "d.M.uu H:mm[:ss]",
).map { DateTimeFormatter.ofPattern(it).withResolverStyle(ResolverStyle.STRICT) }

private val lenientDateFormatters: List<DateTimeFormatter> = listOf("d.M.uuuu", "d.M.uu")
    .map { DateTimeFormatter.ofPattern(it).withResolverStyle(ResolverStyle.STRICT) }

fun formatReportIntervalInput(instant: Instant): String =
    reportIntervalFormatter.format(instant.atZone(ZoneId.systemDefault()))

/** Only the exact "dd.MM.yyyy HH:mm:ss" form of a real date and time; anything else is null. */
fun parseReportIntervalInputStrict(text: String): Instant? =
    parseLocal(text, reportIntervalFormatter)?.atZone(ZoneId.systemDefault())?.toInstant()

/**
 * Reads an interval bound as typed or stored: the exact form, the lenient forms above (a date
 * alone means its start), or an ISO-8601 instant or local date-time. Null if none fits.
 */
fun parseReportIntervalWire(text: String): Instant? {
    val s = text.trim().replace(Regex("\\s+"), " ")
    if (s.isEmpty()) return null
    parseReportIntervalInputStrict(s)?.let { return it }
    val zone = ZoneId.systemDefault()
    lenientFormatters.firstNotNullOfOrNull { parseLocal(s, it) }?.let { return it.atZone(zone).toInstant() }
    lenientDateFormatters.firstNotNullOfOrNull {
        try { LocalDate.parse(s, it) } catch (_: DateTimeParseException) { null }
    }?.let { return it.atStartOfDay(zone).toInstant() }
    return try {
        Instant.parse(s)
    } catch (_: DateTimeParseException) {
        parseLocal(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME)?.atZone(zone)?.toInstant()
    }
}

/** The interval text of a picked day and time of day. */
fun reportWireFromDateAndTime(date: LocalDate, time: LocalTime): String =
    reportIntervalFormatter.format(date.atTime(time.withNano(0)))

private fun parseLocal(text: String, formatter: DateTimeFormatter): LocalDateTime? = try {
    LocalDateTime.parse(text, formatter)
} catch (_: DateTimeParseException) {
    null
}
