package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.reports.ChannelFilter
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant

// Lays out the hazard-threshold title, the optional apply button,
// and the per-channel rows with their min and max threshold fields.
@Composable
private fun ColumnScope.reportPreparePanelSection(
    channels: List<Pair<String, String>>,
    isDark: Boolean,
    deviceHasHazard: Boolean,
    onApplyFiltersFromDevice: () -> Unit,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t(TrKey.HAZARD_THRESHOLDS_TITLE),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
        )
        // Loading thresholds from the device is offered only when the device reports hazard limits
        // and there are channels to apply them to.
        if (deviceHasHazard && channels.isNotEmpty()) {
            TextButton(onClick = onApplyFiltersFromDevice) {
                Text(t(TrKey.BUTTON_LOAD_FROM_DEVICE), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
    Spacer(Modifier.height(4.dp))
    // With no channels loaded there are no filters to show, so only a hint to load data appears.
    if (channels.isEmpty()) {
        Text(
            t(TrKey.REPORT_LOAD_DATA_FOR_FILTERS),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark).copy(alpha = 0.6f),
        )
    } else {
        channels.forEachIndexed { idx, (chName, unit) ->
            val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
            // A missing selection entry counts as included, so a short selection list never hides
            // or dims a channel.
            val channelInReport = channelSelected.getOrElse(idx) { true }
            // A threshold counts as on only when its channel is in the report, so an excluded
            // channel always shows an unchecked box, even if its filter is still enabled.
            val thresholdEnabled = channelInReport && filter.enabled
            Column(
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .then(if (!channelInReport) Modifier.alpha(0.5f) else Modifier),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    DsCheckbox(
                        checked = thresholdEnabled,
                        onCheckedChange = {
                            channelCheckedChanged(channelInReport, channelFilters, idx, filter, it)
                        },
                        modifier = Modifier.size(20.dp),
                        enabled = channelInReport,
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Weight lets the name and unit take the width left after the checkbox and
                    // spacer.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "$chName, $unit",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (isDark) Color.White else DS.textPrimaryLight,
                            fontWeight = FontWeight.Medium,
                        )
                        if (!channelInReport) {
                            Text(
                                t(TrKey.REPORT_THRESHOLD_NEEDS_CHANNEL),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                            )
                        }
                    }
                }
                // The min and max fields exist only while the threshold is on; turning it off
                // removes them from the layout.
                if (thresholdEnabled) {
                    Spacer(Modifier.height(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Equal weights on both columns split the row evenly between minimum and
                        // maximum.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                t(TrKey.COMMON_MINIMUM),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                t(TrKey.REPORT_BELOW_VIOLATION),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark).copy(alpha = 0.65f),
                            )
                            DsCompactOutlinedField(
                                value = filter.minStr,
                                onValueChange = { minThresholdChanged(channelFilters, idx, filter, it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(
                                    color = DS.textPrimary(isDark),
                                ),
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                t(TrKey.COMMON_MAXIMUM),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                t(TrKey.REPORT_ABOVE_VIOLATION),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark).copy(alpha = 0.65f),
                            )
                            DsCompactOutlinedField(
                                value = filter.maxStr,
                                onValueChange = { maxThresholdChanged(channelFilters, idx, filter, it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(
                                    color = DS.textPrimary(isDark),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
