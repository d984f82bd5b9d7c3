package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.Device
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import kotlinx.coroutines.CoroutineScope

// Validates the P calibration fields and writes the rebuilt legacy calibration block to the device.
private fun saveCalibration(
    deviceState: MutableState<Device?>,
    rowScope: RowScope,
    pMinText: MutableState<String>,
    message: MutableState<String>,
    pMaxText: MutableState<String>,
    pUMinText: MutableState<String>,
    pUMaxText: MutableState<String>,
    pMeasText: MutableState<String>,
    pUnitsText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
    manager: DeviceManager
) {
    // With no device or no legacy calibration block, this returns silently without setting any
    // message or writing anything.
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: return

    // Fields are checked in order pmin, pmax, umin, umax, and the first one that fails to parse
    // shows its own message and stops. Nothing is written unless all four parse.
    val pmin = parseFloatText(readPMinText(pMinText)) ?: run {
        showFailDialog(message, "Неверный pmin"); return
    }
    val pmax = parseFloatText(readPMaxText(pMaxText)) ?: run {
        showFailDialog(message, "Неверный pmax"); return
    }
    val umin = parseFloatText(readPUMinText(pUMinText)) ?: run {
        showFailDialog(message, "Неверный umin"); return
    }
    val umax = parseFloatText(readPUMaxText(pUMaxText)) ?: run {
        showFailDialog(message, "Неверный umax"); return
    }

    // The measurement and units text go in as entered and are not parsed here. Only the four
    // limits are checked.
    val updated = buildPBlock(
        block0 = block0,
        measValue = readPMeasText(pMeasText),
        units = readPUnitsText(pUnitsText),
        pMin = pmin, pMax = pmax, uMin = umin, uMax = umax
    )
    launchWrite(isOff, scope, message, manager, updated, "P сохранён")
}

@Composable
private fun CalibrationActionButton(
    isDark: Boolean,
    message: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null message shows as an empty line rather than hiding the text.
        Text(
            text = readMessage(message) ?: "",
            modifier = Modifier.padding(bottom = 14.dp),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodyLarge
        )
        // Setting the message to null is how this notice gets dismissed.
        PrimaryButton(
            text = "ОК",
            onClick = { writeMessage(message, null) }
        )
    }
}

@Composable
private fun ColumnScope.UnavailableNotice(isDark: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Юстировка недоступна",
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "Вкладка видна только когда прибор подключён и находится в режиме `Выключен`.",
            modifier = Modifier.fillMaxWidth(),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
