package com.garvimex.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_calendar
import org.jetbrains.compose.resources.painterResource

/**
 * Date-time field of the report interval: only digits are taken and the separators of
 * "dd.MM.yyyy HH:mm:ss" are put in as they are typed. The calendar icon opens the caller's picker
 * and is disabled when [datePickerEnabled] is false.
 */
@Composable
fun MaskedReportDateTimeField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    datePickerEnabled: Boolean,
    onDateIconClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        DsCompactOutlinedField(
            value = value,
            onValueChange = { onValueChange(maskReportDateTimeInput(value, it)) },
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "__.__.____ __:__:__",
            textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
            trailingIcon = {
                IconButton(onClick = onDateIconClick, enabled = datePickerEnabled) {
                    Icon(
                        painterResource(Res.drawable.ic_calendar),
                        contentDescription = label,
                        modifier = Modifier.size(16.dp),
                        tint = DS.textMuted(isDark),
                    )
                }
            },
        )
    }
}

/**
 * Masks [new] as "dd.MM.yyyy HH:mm:ss" from its first 14 digits. Deleting only a separator
 * (digits unchanged, text shorter than [old]) removes the digit before it instead.
 */
internal fun maskReportDateTimeInput(old: String, new: String): String {
    var digits = new.filter { it.isDigit() }.take(14)
    if (new.length < old.length && digits == old.filter { it.isDigit() }) digits = digits.dropLast(1)
    return buildString {
        digits.forEachIndexed { i, c ->
            when (i) {
                2, 4 -> append('.')
                8 -> append(' ')
                10, 12 -> append(':')
            }
            append(c)
        }
    }
}
