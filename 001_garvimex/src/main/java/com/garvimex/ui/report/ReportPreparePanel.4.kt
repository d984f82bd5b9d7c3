package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.HoverInfoIcon

// Extra columns heading followed by two checkbox rows: derived dew point (with a hover info icon)
// and derived absolute humidity.
@Composable
fun ColumnScope.DewPointAndHumidityRows(
    isDark: Boolean,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    dewPointInfo: String,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
) {
    // As a ColumnScope extension, the heading and both rows stack inside the caller's column, not
    // a column of their own.
    Text(text = t(TrKey.REPORT_EXTRA_COLUMNS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The checkbox only shows includeDerivedDewPoint and reports clicks, so the tick changes
        // only after the caller updates that flag.
        DsCheckbox(checked = includeDerivedDewPoint, onCheckedChange = onIncludeDerivedDewPoint, modifier = Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(t(TrKey.REPORT_DERIVED_TD_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
        Spacer(Modifier.width(4.dp))
        // The caller supplies the hover text as dewPointInfo. Only this row has an info icon.
        HoverInfoIcon(text = dewPointInfo, isDark = isDark)
    }
    // This row uses the same 20 dp checkbox and 6 dp gap as the dew point row, so both labels
    // start at the same offset. Change both rows together.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        DsCheckbox(checked = includeDerivedAbsoluteHumidity, onCheckedChange = onIncludeDerivedAbsoluteHumidity, modifier = Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(t(TrKey.REPORT_DERIVED_AH_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
    }
}
