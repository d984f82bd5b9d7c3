/*
 * Renders a card that shows the current loading operation. It maps the progress message's prefix
 * to a localized stage title, shows the raw message beneath it, adds a counter on the right and
 * draws a progress bar. Everything shown comes from one LoadingProgress snapshot plus the
 * dark-mode flag. The card keeps no state of its own, so it recomposes whenever the caller passes
 * a new snapshot.
 */
package com.garvimex.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.hid.LoadingProgress
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DsLinearProgress

@Composable
internal fun LoadingProgressCard(
    prog: LoadingProgress,
    isDark: Boolean
) {
    // The stage title comes from the first branch whose prefix matches the message, with most
    // prefixes checked in both Russian and English. A message that matches none of them, including
    // an empty one, gets the default stage label.
    val stage = when {
        prog.message.startsWith("Шаг 1/3") || prog.message.startsWith("Step 1/3") ->
            t(TrKey.LOADING_STAGE_PREPARING)

        prog.message.startsWith("Шаг 2/3") || prog.message.startsWith("Step 2/3") ->
            t(TrKey.LOADING_STAGE_READING_SESSIONS)

        prog.message.startsWith("Шаг 3/3") || prog.message.startsWith("Step 3/3") ->
            t(TrKey.LOADING_STAGE_PROCESSING)

        prog.message.startsWith("Очистка:") || prog.message.startsWith("Erase:") ->
            t(TrKey.LOADING_STAGE_ERASING)
        // Only the English prefix is checked for the online stage.
        prog.message.startsWith("Online:") ->
            t(TrKey.ONLINE_LOADING_STAGE)

        prog.message.startsWith("Инициализация") || prog.message.startsWith("Initialization")
            || prog.message.startsWith("Инициализация прибора")
            || prog.message.startsWith("Device initialization")
            || prog.message.startsWith("Сохранение") || prog.message.startsWith("Save:")
            || prog.message.startsWith("Saving device")
            || prog.message.startsWith("Безопасное сохранение")
            || prog.message.startsWith("Safe save") ->
            t(TrKey.LOADING_STAGE_DEFAULT)

        else -> t(TrKey.LOADING_STAGE_DEFAULT)
    }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // With a percent, the title reads as the stage followed by the percent, so a
                    // percentInt of 42 gives "stage — 42%". Without a percent, only the stage
                    // shows.
                    Text(
                        text = if (prog.hasPercent) "$stage — ${prog.percentInt}%" else stage,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (isDark) Color.White else DS.textPrimaryLight,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A blank message falls back to a generic in-progress text, so the second line
                    // is never empty.
                    Text(
                        text = prog.message.ifBlank { t(TrKey.LOADING_OPERATION_IN_PROGRESS) },
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark)
                    )
                }
                // The value counter takes priority: when valuesTotal is positive, the
                // current/total pair is not shown even if a percent exists. With neither, the
                // right side stays empty.
                if (prog.valuesTotal > 0) {
                    Text(
                        text = t(
                            TrKey.LOADING_VALUES_PROGRESS_FMT,
                            prog.valuesCurrent,
                            prog.valuesTotal
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark)
                    )
                } else if (prog.hasPercent && prog.total > 0) {
                    Text(
                        text = "${prog.current} / ${prog.total}",
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark)
                    )
                }
            }

            // Progress is clamped to 0..1, so a value of 1.2 draws as a full bar. Without a
            // percent, the bar is drawn with no progress value passed at all.
            if (prog.hasPercent) {
                DsLinearProgress(
                    progress = { prog.progress.coerceIn(0f, 1f) },
                    trackColor = DS.progressTrackColor(isDark),
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                DsLinearProgress(
                    trackColor = DS.progressTrackColor(isDark),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
