package com.garvimex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS

// Elevated rounded surface that holds the calibration message content.
@Composable
private fun calibrationSurfaceContent(isDark: Boolean, message: MutableState<String>) {
    Surface(shape = RoundedCornerShape(12.dp), color = DS.surface(isDark), tonalElevation = 6.dp) {
        calibrationSurfaceInner(isDark, message)
    }
}

// Read-only field showing the current adjustment mode, with a menu to pick another one.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.modeDropdownBoxContent(mode: AdjMode, isDark: Boolean, expanded: MutableState<Boolean>, onModeChange: (AdjMode) -> Unit) {
    // Any mode other than AUTO is shown with the manual label.
    val modeText = if (mode == AdjMode.AUTO) "Авто" else "Ручной"
    // The field only displays the mode, so edits are ignored; the anchor opens the menu on tap.
    // Both container colours match the surface so focusing it does not change its look.
    OutlinedTextField(value = modeText, onValueChange = {}, readOnly = true, singleLine = true, modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true), trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) }, colors = ExposedDropdownMenuDefaults.textFieldColors(focusedContainerColor = DS.surface(isDark), unfocusedContainerColor = DS.surface(isDark)))
    // Dismissing without a pick just closes the menu and keeps the current mode.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // The menu is closed before the callback runs, so it closes whatever the callback does.
        DropdownMenuItem(text = { Text("Авто") }, onClick = { expanded.value = false; onModeChange(AdjMode.AUTO) })
        DropdownMenuItem(text = { Text("Ручной") }, onClick = { expanded.value = false; onModeChange(AdjMode.MANUAL) })
    }
}
