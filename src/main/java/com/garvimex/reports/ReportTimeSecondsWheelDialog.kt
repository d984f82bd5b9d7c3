/*
 * Shows a modal picker for one remembered LocalTime, split into hour, minute and second columns,
 * and returns the chosen time through onConfirm. Every column changes the same time by a fixed
 * number of seconds through step, so changes carry into higher units. The result is clamped to the
 * range instead of wrapping past midnight. An arrow click or one scroll event over a column makes
 * exactly one step.
 */
package com.garvimex.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.time.LocalTime

/**
 * Hours, minutes and seconds wheels (arrows or the mouse wheel step them, with carry), kept
 * within [minTime]..[maxTime]. The report panel and the device card both use it.
 */
@Composable
fun ReportTimeSecondsWheelDialog(
    initialTime: LocalTime,
    minTime: LocalTime,
    maxTime: LocalTime,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
) {
    // Bounds given in reverse order are swapped. Nanoseconds are dropped so that whole-second
    // steps and the limits line up.
    val lo = minOf(minTime, maxTime).withNano(0)
    val hi = maxOf(minTime, maxTime).withNano(0)
    // The start time is clamped once. For example, 23:59:59.5 with a range of 08:00..18:00 starts
    // at 18:00:00.
    var time by remember { mutableStateOf(initialTime.withNano(0).coerceIn(lo, hi)) }
    // Steps the time by [sec] seconds of the day and clamps it into range (no wrap past midnight).
    fun step(sec: Int) {
        // Stepping works in seconds of the day. 10:59:30 plus one minute gives 11:00:30 (carry),
        // while 17:30:00 plus one hour with an upper limit of 18:00:00 gives 18:00:00, not
        // 18:30:00.
        val next = (time.toSecondOfDay() + sec).coerceIn(lo.toSecondOfDay(), hi.toSecondOfDay())
        time = LocalTime.ofSecondOfDay(next.toLong())
    }
    Dialog(onDismissRequest = onDismiss) {
        AppDialogCard(isDark) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                // Unit sizes of 3600, 60 and 1 make each column move the whole time by one of its
                // own units.
                Wheel("hours", time.hour, 3600, isDark, ::step)
                Text(":", color = DS.textPrimary(isDark))
                Wheel("minutes", time.minute, 60, isDark, ::step)
                Text(":", color = DS.textPrimary(isDark))
                Wheel("seconds", time.second, 1, isDark, ::step)
            }
            DialogButtonRow {
                SecondaryButton(text = t(TrKey.SETTINGS_CANCEL), onClick = onDismiss, isDark = isDark, modifier = Modifier.weight(1f))
                // No range check is needed on OK, because the start value and every step pass
                // through the clamp.
                PrimaryButton(text = t(TrKey.PICKER_OK), onClick = { onConfirm(time) }, modifier = Modifier.weight(1f))
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Wheel(tag: String, value: Int, unitSec: Int, isDark: Boolean, step: (Int) -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.testTag(tag).onPointerEvent(PointerEventType.Scroll) { e ->
            val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            // A positive vertical delta steps up by one unit and a negative one steps down; the
            // size of the delta does not matter, and a zero delta does nothing.
            if (dy != 0f) step(if (dy > 0) unitSec else -unitSec)
        },
    ) {
        Text("▲", color = DS.textMuted(isDark), modifier = Modifier.testTag("$tag-up").clickable { step(unitSec) }.padding(4.dp))
        Text(
            "%02d".format(value),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text("▼", color = DS.textMuted(isDark), modifier = Modifier.testTag("$tag-down").clickable { step(-unitSec) }.padding(4.dp))
    }
}
