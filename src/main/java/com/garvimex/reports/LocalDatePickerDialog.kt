/*
 * Shows a modal month calendar that picks one local date within optional inclusive bounds and
 * passes it to onConfirm. The selected date and the displayed month are separate remembered
 * states, so paging months never changes the selection. Days outside the bounds are drawn faded
 * and ignore clicks, and OK stays disabled while the selection is out of range. Month and weekday
 * names are Russian when the app language is RU and English otherwise.
 */
package com.garvimex.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** A month calendar for one local date within [minDate]..[maxDate] (null = open end). */
@Composable
fun LocalDatePickerDialog(
    initialDate: LocalDate,
    minDate: LocalDate?,
    maxDate: LocalDate?,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    // Either bound may be null, which leaves that side open. If minDate is after maxDate, no day
    // is allowed.
    fun allowed(d: LocalDate) = (minDate == null || d >= minDate) && (maxDate == null || d <= maxDate)
    // A start date outside the range falls back to minDate. For example, 3 March with bounds
    // 10..20 March starts at 10 March. With no minDate, the disallowed date is kept, so OK starts
    // disabled.
    var selected by remember { mutableStateOf(initialDate.takeIf(::allowed) ?: minDate ?: initialDate) }
    // Both states use remember without keys, so they are set once per dialog, and later changes to
    // initialDate or the bounds are ignored while the dialog is open.
    var month by remember { mutableStateOf(YearMonth.from(selected)) }
    val locale = if (LocalAppLanguage.current == AppLanguage.RU) Locale.forLanguageTag("ru") else Locale.ENGLISH
    Dialog(onDismissRequest = onDismiss) {
        AppDialogCard(isDark) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Paging is not limited by the bounds; a month wholly outside the range shows only
                // faded, unclickable days.
                Arrow("◀", "month-prev", isDark) { month = month.minusMonths(1) }
                Text(
                    month.month.getDisplayName(TextStyle.FULL_STANDALONE, locale) + " " + month.year,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
                Arrow("▶", "month-next", isDark) { month = month.plusMonths(1) }
            }
            Row {
                // DayOfWeek.entries runs Monday to Sunday, which matches the Monday-first day grid
                // below.
                DayOfWeek.entries.forEach { dow ->
                    Cell { Text(dow.getDisplayName(TextStyle.SHORT_STANDALONE, locale), color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall) }
                }
            }
            // Weeks start on Monday; blank cells fill the days before the 1st.
            val lead = month.atDay(1).dayOfWeek.value - 1
            (0 until (lead + month.lengthOfMonth() + 6) / 7).forEach { week ->
                Row {
                    (0 until 7).forEach { i ->
                        val day = week * 7 + i - lead + 1
                        // Every slot gets a cell, so blanks before the 1st and after the last day
                        // keep the columns aligned. For example, a 30-day month beginning on a
                        // Sunday has a lead of 6 and (6 + 30 + 6) / 7 = 6 rows.
                        Cell {
                            if (day in 1..month.lengthOfMonth()) {
                                val d = month.atDay(day)
                                // Out-of-range days still render, but clickable(enabled = false)
                                // ignores taps on them.
                                val ok = allowed(d)
                                Box(
                                    Modifier.size(32.dp)
                                        .background(if (d == selected) DS.blue(isDark) else DS.surface(isDark), Radius.microShape)
                                        .testTag("day-$d")
                                        .clickable(enabled = ok) { selected = d },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        day.toString(),
                                        color = when {
                                            // The selected day is highlighted even when it is out
                                            // of range, which can happen with the start fallback
                                            // in a month with no minDate.
                                            d == selected -> Color.White
                                            ok -> DS.textPrimary(isDark)
                                            else -> DS.textMuted(isDark).copy(alpha = 0.4f)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            DialogButtonRow {
                SecondaryButton(text = t(TrKey.SETTINGS_CANCEL), onClick = onDismiss, isDark = isDark, modifier = Modifier.weight(1f))
                // The range check is needed here because the starting selection may be disallowed,
                // and clicks alone cannot fix that until an allowed day is picked.
                PrimaryButton(text = t(TrKey.PICKER_OK), onClick = { onConfirm(selected) }, modifier = Modifier.weight(1f), enabled = allowed(selected))
            }
        }
    }
}

@Composable
private fun Cell(content: @Composable () -> Unit) {
    // A fixed 36 dp box keeps the weekday headers and the 32 dp day boxes in the same columns.
    Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) { content() }
}

@Composable
private fun Arrow(text: String, tag: String, isDark: Boolean, onClick: () -> Unit) {
    Text(text, color = DS.textMuted(isDark), modifier = Modifier.testTag(tag).clickable(onClick = onClick))
}
