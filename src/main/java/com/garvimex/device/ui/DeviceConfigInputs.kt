package com.garvimex.device.ui

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.parseDateTimeForDeviceFields
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

// Text forms of the card's date and time fields: the date is dd.MM.yy (dd.MM.yyyy is read too) and
// the time HH:mm:ss (HH:mm is read too), both in the system zone, as parseDateTimeForDeviceFields reads them.
private val inputDateFormat = DateTimeFormatter.ofPattern("dd.MM.yy")
private val inputTimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")

fun fmtInputDate(t: Instant?): String =
    t?.atZone(ZoneId.systemDefault())?.toLocalDate()?.format(inputDateFormat) ?: ""

fun fmtInputTime(t: Instant?): String =
    t?.atZone(ZoneId.systemDefault())?.toLocalTime()?.let(::fmtInputTimeFromLocalTime) ?: ""

fun fmtInputTimeFromLocalTime(t: LocalTime): String = t.withNano(0).format(inputTimeFormat)

/** A typed date field as a local date; the zone is the one the field is shown in. null if unparsable. */
fun parseDeviceDateToLocalDate(s: String, zone: ZoneId): LocalDate? {
    val text = s.trim()
    val pattern = when (text.length) {
        8 -> "dd.MM.uu"
        10 -> "dd.MM.uuuu"
        else -> return null
    }
    return runCatching {
        LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT))
    }.getOrNull()
}

/** "HH:mm:ss" or "HH:mm" as a local time; null if unparsable. */
fun parseInputTimeHms(s: String): LocalTime? {
    val parts = s.trim().split(':')
    if (parts.size !in 2..3 || parts.any { it.length != 2 || !it.all(Char::isDigit) }) return null
    return runCatching {
        LocalTime.of(parts[0].toInt(), parts[1].toInt(), parts.getOrNull(2)?.toInt() ?: 0)
    }.getOrNull()
}

/** Digits only; an input outside min..max keeps the previous text. Empty input stays empty. */
fun deviceFilterInt(input: String, min: Int, max: Int, prev: String): String {
    val digits = input.filter { it.isDigit() }
    if (digits.isEmpty()) return ""
    val n = digits.toLongOrNull() ?: return prev
    return if (n in min..max) digits else prev
}

/** Date mask dd.MM.yy: up to 6 digits, the dots put in as they are typed. */
fun deviceFilterDateDdMmYy(input: String): String = maskDigits(input, 6, '.')

/** Time mask HH:mm (seconds HH:mm:ss may follow): up to 6 digits, the colons put in as typed. */
fun deviceFilterTimeHhMm(input: String): String = maskDigits(input, 6, ':')

private fun maskDigits(input: String, maxDigits: Int, sep: Char): String {
    val digits = input.filter { it.isDigit() }.take(maxDigits)
    return digits.chunked(2).joinToString(sep.toString())
}

/** The interval label: whole hours, whole minutes, else seconds. */
fun devicePeriodStr(sec: Int, lang: AppLanguage): String {
    val ru = lang == AppLanguage.RU
    return when {
        sec > 0 && sec % 3600 == 0 -> "${sec / 3600} " + if (ru) "ч" else "h"
        sec > 0 && sec % 60 == 0 -> "${sec / 60} " + if (ru) "мин" else "min"
        else -> "$sec ${I18n.string(lang, TrKey.DATA_SEC_SHORT)}"
    }
}

// Начало и окончание записи по расписанию не могут лежать в прошлом.
/** Returns (start date, start time) to (stop date, stop time), moved out of the past where needed. */
fun bumpPastScheduleDateFields(
    alarmDate: String,
    alarmTime: String,
    stopDate: String,
    stopTime: String,
): Pair<Pair<String, String>, Pair<String, String>> {
    var newStart = alarmDate to alarmTime
    var newStop = stopDate to stopTime
    // If the start can't be parsed or is already past, it is moved to now. The stop is moved
    // only if it parses and falls before both now and the start. An unparsable stop is left as
    // it is.
    val now = Instant.now()
    val start = parseDateTimeForDeviceFields(alarmDate, alarmTime)
    if (start == null || start < now) {
        newStart = fmtInputDate(now) to fmtInputTime(now)
    }
    // Uses the start as parsed, before any reset above. When that start was null or past, the
    // result is now anyway. Example: start 10:00, stop 09:30, now 08:00 gives a stop of 10:00.
    val minStop = maxOf(now, start ?: now)
    val stop = parseDateTimeForDeviceFields(stopDate, stopTime)
    if (stop != null && stop < minStop) {
        newStop = fmtInputDate(minStop) to fmtInputTime(minStop)
    }
    return newStart to newStop
}

/** The device counts its clock in whole seconds of Unix time, as the PC clock gives them. */
object DeviceTime {
    fun deviceCycleCountNow(): Long = Instant.now().epochSecond
}
