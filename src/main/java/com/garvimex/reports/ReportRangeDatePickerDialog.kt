package com.garvimex.reports

import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Picks one day between the days of [minInstant] and [maxInstant] (system zone), starting at the
 * day of [initialInstant]; days outside the range cannot be chosen.
 */
@Composable
fun ReportRangeDatePickerDialog(
    initialInstant: Instant,
    minInstant: Instant,
    maxInstant: Instant,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    val zone = ZoneId.systemDefault()
    LocalDatePickerDialog(
        initialDate = initialInstant.atZone(zone).toLocalDate(),
        minDate = minInstant.atZone(zone).toLocalDate(),
        maxDate = maxInstant.atZone(zone).toLocalDate(),
        isDark = isDark,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}
