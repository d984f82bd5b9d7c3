package com.garvimex.common

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

private val deviceFieldDateFormats = listOf("dd.MM.uuuu", "dd.MM.uu")
    .map { DateTimeFormatter.ofPattern(it).withResolverStyle(ResolverStyle.STRICT) }
private val deviceFieldTimeFormats = listOf("HH:mm:ss", "HH:mm")
    .map { DateTimeFormatter.ofPattern(it).withResolverStyle(ResolverStyle.STRICT) }

/**
 * Reads the device card's date ("dd.MM.yyyy" or "dd.MM.yy") and time ("HH:mm:ss" or "HH:mm")
 * fields as an instant in the system zone; null when either field does not parse.
 */
fun parseDateTimeForDeviceFields(date: String, time: String): Instant? {
    val d = date.trim()
    val t = time.trim()
    val ld = deviceFieldDateFormats.firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(d, f) }.getOrNull() }
        ?: return null
    val lt = deviceFieldTimeFormats.firstNotNullOfOrNull { f -> runCatching { LocalTime.parse(t, f) }.getOrNull() }
        ?: return null
    return LocalDateTime.of(ld, lt).atZone(ZoneId.systemDefault()).toInstant()
}
