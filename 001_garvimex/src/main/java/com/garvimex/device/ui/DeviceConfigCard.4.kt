package com.garvimex.device.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu

// Period field with a dropdown of preset periods and a "custom interval" entry.
// In custom mode the field is editable and accepts up to 6 digits.
@Composable
private fun ExposedDropdownMenuBoxScope.PeriodDropdownMenu(
    periodVal: Int, periodOptions: List<Int>, appLang: AppLanguage,
    periodCustom: MutableState<Boolean>, period: MutableState<String>,
    periodExpanded: MutableState<Boolean>, isDark: Boolean, cfg: DeviceConfig,
) {
    // Typing only counts in custom mode: non-digits are dropped and input is cut to 6 digits,
    // capping it at 999999. Otherwise the formatted periodVal is shown.
    DsCompactOutlinedField(
        value         = if (periodCustom.value) period.value else devicePeriodStr(periodVal, appLang),
        onValueChange = { v -> if (periodCustom.value) period.value = v.filter { it.isDigit() }.take(6) },
        isDark        = isDark,
        readOnly      = !periodCustom.value,
        textStyle     = MaterialTheme.typography.bodySmall,
        trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded.value) },
        modifier      = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
    )
    // Dismissing only closes the menu; mode and period stay as they were.
    DsExposedDropdownMenu(
        expanded  = periodExpanded.value,
        onDismiss = { periodExpanded.value = false },
        isDark    = isDark,
    ) {
        // The seed keeps only the low 16 bits of cfg.period, so 65566 becomes 30; any text already
        // parseable is left untouched.
        DropdownMenuItem(
            text        = { Text(t(TrKey.CONFIG_CUSTOM_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark)) },
            onClick = {
                periodCustom.value = true
                // Seed the custom field with the device's current period if it holds no number yet
                if (period.value.toIntOrNull() == null) period.value = (cfg.period and 0xFFFF).toString()
                periodExpanded.value = false
            },
        )
        // Picking a preset leaves custom mode but still stores its seconds in period, so reopening
        // custom mode keeps that number instead of reseeding from cfg.
        periodOptions.forEach { sec ->
            DropdownMenuItem(
                text    = { Text(devicePeriodStr(sec, appLang), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark)) },
                onClick = { periodCustom.value = false; period.value = sec.toString(); periodExpanded.value = false },
            )
        }
    }
}
