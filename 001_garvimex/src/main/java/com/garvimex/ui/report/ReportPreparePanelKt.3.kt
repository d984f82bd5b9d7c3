package com.garvimex.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox

// Channel list of the report panel: a heading, one row per channel with a
// checkbox and its unit, and a red notice when no channel is selected.
@Composable
private fun ColumnScope.ChannelSelectionColumn(
    isDark: Boolean,
    channels: List<Pair<String, String>>,
    channelSelected: List<Boolean>,
    channelFilters: List<*>,
    anyChannelSelected: Boolean,
) {
    Text(
        text = t(TrKey.REPORT_CHANNELS),
        style = MaterialTheme.typography.labelSmall,
        color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )

    // Each pair is destructured as name first and unit second.
    channels.forEachIndexed { idx, (chName, unit) ->
        // Channels without a stored selection count as selected
        val sel = channelSelected.getOrElse(idx) { true }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
        ) {
            // Keyed on the selection list, index and filters so the callback is rebuilt whenever
            // any of them change; without the keys a remembered lambda would keep passing the
            // lists from an earlier composition.
            val onCheckedChange = remember(channelSelected, idx, channelFilters) {
                { checked: Boolean ->
                    onChannelChecked(channelSelected, idx, channelFilters, checked)
                }
            }
            DsCheckbox(
                checked = sel,
                onCheckedChange = onCheckedChange,
                modifier = Modifier.size(20.dp),
                isDark = isDark,
            )
            Spacer(Modifier.width(6.dp))
            // The label joins name and unit, so "Temp" with "°C" shows "Temp (°C)".
            Text(
                text = "$chName ($unit)",
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White else DS.textPrimaryLight,
            )
        }
    }

    // The notice follows the anyChannelSelected argument rather than scanning channelSelected
    // here.
    if (!anyChannelSelected) {
        // The gap sits inside the condition so no empty space remains when the notice is hidden.
        Spacer(Modifier.height(6.dp))
        Text(
            text = t(TrKey.REPORT_NO_CHANNEL_SELECTED),
            style = MaterialTheme.typography.labelSmall,
            color = DS.red600,
        )
    }
}
