package com.garvimex.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import java.time.LocalDate

private fun pendingPickToDate(pendingPickToDate: MutableState<LocalDate?>): LocalDate? = pendingPickToDate.value

private fun setPendingPickToDate(pendingPickToDate: MutableState<LocalDate?>, v: LocalDate?) {
    pendingPickToDate.value = v
}

/**
 * Cancelling the time step hides the picker and also drops the date held from the date step, so a
 * later pick does not reuse the date chosen before the cancel.
 */
private fun dismissFromTimePick(
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
) {
    setShowPickFromTime(showPickFromTime, false)
    setPendingPickFromDate(pendingPickFromDate, null)
}

/**
 * Same pairing for the end bound: the flag and the pending date are always reset together.
 */
private fun dismissToTimePick(
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
) {
    setShowPickToTime(showPickToTime, false)
    setPendingPickToDate(pendingPickToDate, null)
}

@Composable
private fun ColumnScope.ReportSectionToggles(
    isDark: Boolean,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
) {
    val txtSecondary = DS.textMuted(isDark)
    Text(
        t(TrKey.REPORT_SECTIONS),
        style = MaterialTheme.typography.labelSmall,
        color = txtSecondary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // List order is the on-screen order of the checkboxes; each label is paired with its current
    // value and the callback that changes it.
    val rows = listOf(
        t(TrKey.REPORT_SECTION_SUMMARY) to (includeSummary to onIncludeSummary),
        t(TrKey.REPORT_SECTION_CHART) to (includeChart to onIncludeChart),
        t(TrKey.REPORT_SECTION_DATA_TABLE) to (includeTable to onIncludeTable),
        t(TrKey.REPORT_SECTION_VIOLATIONS) to (includeViolations to onIncludeViolations),
    )
    for ((label, valueAndCb) in rows) {
        val (v, onCb) = valueAndCb
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The panel keeps no state of its own, so a box shows a new value only after the
            // caller updates what it passes in.
            DsCheckbox(checked = v, onCheckedChange = onCb, modifier = Modifier.size(20.dp), isDark = isDark)
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White else DS.textPrimaryLight,
            )
        }
    }
}
