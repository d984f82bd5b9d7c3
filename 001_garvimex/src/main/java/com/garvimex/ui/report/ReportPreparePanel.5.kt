package com.garvimex.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton

// Session summary labels and the choose-sessions button of the report panel.
@Composable
private fun ColumnScope.SessionsSection(
    isDark: Boolean,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
) {
    val sessionsCaption = t(TrKey.REPORT_SESSIONS_IN_REPORT)
    Text(
        sessionsCaption,
        style = MaterialTheme.typography.labelSmall,
        color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // A selected count of zero reads as no explicit choice, so the label says the report covers
    // all sessions rather than none.
    val sessionsSelectedText =
        if (selectedSessionCount == 0) t(TrKey.REPORT_ALL_SESSIONS)
        else t(TrKey.DATA_SELECTED_COUNT, selectedSessionCount)
    // A total of zero is shown as the list not being loaded, so an empty list never reads as zero
    // sessions available.
    val sessionsHint =
        if (totalSessionCount > 0) t(TrKey.REPORT_AVAILABLE_FMT, totalSessionCount)
        else t(TrKey.REPORT_SESSION_LIST_NOT_LOADED)
    Text(
        sessionsSelectedText,
        style = MaterialTheme.typography.bodySmall,
        color = if (isDark) Color.White else DS.textPrimaryLight,
    )
    Text(
        sessionsHint,
        style = MaterialTheme.typography.labelSmall,
        color = DS.textMuted(isDark),
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
    )
    // This section only shows the counts it is given; choosing sessions is handed to
    // onPickSessions.
    SecondaryButton(
        text = t(TrKey.REPORT_CHOOSE_SESSIONS),
        onClick = onPickSessions,
        isDark = isDark,
        modifier = Modifier.fillMaxWidth(),
    )
}
