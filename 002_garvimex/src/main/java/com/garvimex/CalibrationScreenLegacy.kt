package com.garvimex

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.device.Device
import com.garvimex.hid.Checksum
import com.garvimex.hid.DeviceManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Read-only picker for the adjustment mode. It only reports the choice through onModeChange, and
 * the caller owns the selected value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModeDropdown(
    isDark: Boolean,
    mode: AdjMode,
    onModeChange: (AdjMode) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it }
    ) {
        // menuAnchor ties the popup's position and width to this field. onValueChange is empty
        // because the text is derived from mode and can't be typed.
        TextField(
            value = when (mode) {
                AdjMode.FACTORY -> "Заводские значения"
                AdjMode.ZERO -> "Начальные нулевые"
            },
            onValueChange = {},
            readOnly = true,
            shape = RoundedCornerShape(24.dp),
            colors = TextFieldDefaults.colors(
                cursorColor = LocalContentColor.current,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedContainerColor = if (isDark) Color(0xFF2A2E35) else Color(0xFFF2F2F7),
                unfocusedContainerColor = if (isDark) Color(0xFF2A2E35) else Color(0xFFF2F2F7)
            ),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor()
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            DropdownMenuItem(
                text = { Text("Заводские значения") },
                onClick = {
                    expanded = false
                    onModeChange(AdjMode.FACTORY)
                }
            )
            DropdownMenuItem(
                text = { Text("Начальные нулевые") },
                onClick = {
                    expanded = false
                    onModeChange(AdjMode.ZERO)
                }
            )
        }
    }
}
/**
 * Goes through Double and rounds to 4 decimal places, so a float like 6.3000002f shows as "6.3".
 * roundToInt clamps to the Int range, so magnitudes above about 214748.3647 come out clamped. NaN
 * throws.
 */
private fun floatToText(v: Float): String {
    // красиво без 6.3000002
    val d = v.toDouble()
    return ((d * 10000.0).roundToInt() / 10000.0).toString()
}

/**
 * Accepts a comma as the decimal separator, so " 1,5 " parses to 1.5f. Blank or malformed text
 * such as "1,5,0" gives null.
 */
private fun parseFloatText(s: String): Float? =
    s.trim().replace(',', '.').toFloatOrNull()

/**
 * Reads a fixed-width, zero-terminated cp1251 field. It throws if start + len runs past the block.
 */
private fun decodeFixedCp1251(block: ByteArray, start: Int, len: Int): String {
    val slice = block.copyOfRange(start, start + len)
    // With no zero byte, the whole field is the text. Bytes after the first zero are ignored.
    val end = slice.indexOfFirst { it == 0.toByte() }.let { if (it < 0) len else it }
    return String(slice.copyOfRange(0, end), Charset.forName("cp1251"))
}

/**
 * Writes a fixed-width field padded with zeros. Text longer than len bytes is cut to len bytes
 * with no terminator. Characters that cp1251 can't map become the charset's replacement byte.
 */
private fun encodeFixedCp1251(s: String, len: Int): ByteArray {
    val out = ByteArray(len) { 0 }
    val b = s.toByteArray(Charset.forName("cp1251"))
    b.copyInto(out, 0, 0, minOf(len, b.size))
    return out
}

/**
 * Changes the given array in place and returns that same array. The block must be at least 2 bytes
 * long.
 */
private fun setCrcFletcher16(block: ByteArray): ByteArray {
    val n = block.size
    // The checksum covers every byte except the last two, which hold it.
    val crc = Checksum.fletcher16(block.copyOfRange(0, n - 2))
    val bb = java.nio.ByteBuffer.wrap(block).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    bb.put(0, n.toByte())                 // LEN(0)
    // The checksum is stored little-endian in the last two bytes.
    bb.putShort(n - 2, crc.toShort())     // CHECKSUM(n-2..n-1)
    return block
}

/**
 * 2PT, offsets:
 * T1_OFFSET=20, T1_SLOPE=24, T2_OFFSET=28, T2_SLOPE=32
 */
fun build2PtBlock(
    block0: ByteArray,
    t1Offset: Float,
    t1Slope: Float,
    t2Offset: Float,
    t2Slope: Float
): ByteArray {
    // Works on a copy, so the caller's block0 is left unchanged. The block needs more than 37
    // bytes so the checksum doesn't overwrite T2_SLOPE.
    val out = block0.copyOf()
    val bb = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)

    bb.putFloat(20, t1Offset)
    bb.putFloat(24, t1Slope)
    bb.putFloat(28, t2Offset)
    bb.putFloat(32, t2Slope)

    return setCrcFletcher16(out)
}

/**
 * K (0x1E), offsets:
 * T1_OFFSET=20, T1_SLOPE=24 (коэффициенты offset/incline)
 */
fun buildKBlock(
    block0: ByteArray,
    offset: Float,
    incline: Float
): ByteArray {
    val out = block0.copyOf()
    val bb = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)

    bb.put(0, 0x1E)
    bb.putFloat(20, offset)
    bb.putFloat(24, incline)

    return setCrcFletcher16(out)
}

/**
 * P (0x4F), offsets:
 * MEAS_VALUE=2 (string 15)
 * UNITS=17 (string 10)
 * PMIN=61, PMAX=65, PMINSCL=69, PMAXSCL=73
 */
private fun buildPBlock(
    block0: ByteArray,
    measValue: String,
    units: String,
    pMin: Float,
    pMax: Float,
    uMin: Float,
    uMax: Float
): ByteArray {
    // Works on a copy of block0. The block needs more than 78 bytes, or the checksum written into
    // its last two bytes lands on UMAX.
    val out = block0.copyOf()
    val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)

    bb.put(0, 0x4F)

    // The 15-byte name fills bytes 2..16 and the 10-byte units field fills 17..26. Both are
    // zero-padded, so the old text is fully replaced.
    val m = encodeFixedCp1251(measValue, 15)
    val u = encodeFixedCp1251(units, 10)
    m.copyInto(out, 2)
    u.copyInto(out, 17)

    bb.putFloat(61, pMin)
    bb.putFloat(65, pMax)
    bb.putFloat(69, uMin)
    bb.putFloat(73, uMax)

    return setCrcFletcher16(out)
}

// UI
@Composable
private fun CalibrationScreenLegacy(
    manager: DeviceManager,
    device: Device
) {
    // Captured when composed, so writes are blocked based on the device passed in, not the latest
    // deviceFlow value.
    val isOff = device is Device.Offline
    val isDark = isSystemInDarkTheme()
    val scope = rememberCoroutineScope()

    val message = remember { mutableStateOf("") }

    // Shows the passed device until deviceFlow emits. Collection restarts if manager changes.
    val deviceState = produceState<Device?>(initialValue = device, key1 = manager) {
        manager.deviceFlow.collect { value = it }
    }

    // Берём calibrBlock из текущего device в manager.deviceFlow.
    val calibrBlock: ByteArray? = deviceState.value?.eclLegacyCalibrBlock()

    // ---------------- режим 2 точки ----------------
    var mode2Pt by remember { mutableStateOf(AdjMode.FACTORY) }

    val t1OffsetText = remember { mutableStateOf("") }
    val t1SlopeText  = remember { mutableStateOf("") }
    val t2OffsetText = remember { mutableStateOf("") }
    val t2SlopeText  = remember { mutableStateOf("") }

    val t1OffsetTargetText = remember { mutableStateOf("") }
    val t1SlopeTargetText  = remember { mutableStateOf("") }
    val t2OffsetTargetText = remember { mutableStateOf("") }
    val t2SlopeTargetText  = remember { mutableStateOf("") }

    // ---------------- режим одна точка (K) ----------------
    var modeK by remember { mutableStateOf(AdjMode.FACTORY) }

    val kOffsetText      = remember { mutableStateOf("") }
    val kInclineText     = remember { mutableStateOf("") }
    val kOffsetTargetText  = remember { mutableStateOf("") }
    val kInclineTargetText = remember { mutableStateOf("") }

    // ---------------- режим датчика давления (P) ----------------
    val pMeasText = remember { mutableStateOf("") }
    val pUnitsText = remember { mutableStateOf("") }
    val pMinText   = remember { mutableStateOf("") }
    val pMaxText   = remember { mutableStateOf("") }
    val pUMinText  = remember { mutableStateOf("") }
    val pUMaxText  = remember { mutableStateOf("") }

    // При появлении блока — выставляем фабричные значения по умолчанию и поля датчика из блока.
    LaunchedEffect(calibrBlock) {
        // The key is the array reference, and ByteArray equality is identity. So every newly read
        // block resets all fields below and discards unsaved edits.
        val b = calibrBlock ?: return@LaunchedEffect

        // 2PT defaults
        val t1o0 = AdjLegacyDefaults.FACTORY_T1_OFFSET
        val t1s0 = AdjLegacyDefaults.FACTORY_T1_SLOPE
        val t2o0 = AdjLegacyDefaults.FACTORY_T2_OFFSET
        val t2s0 = AdjLegacyDefaults.FACTORY_T2_SLOPE

        // Offsets are shown multiplied by FACTORY_CONVF and slopes divided by it. These fields
        // start from the factory constants, not from the block.
        t1OffsetText.value = floatToText((t1o0 * AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        t1SlopeText.value  = floatToText((t1s0 / AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        t2OffsetText.value = floatToText((t2o0 * AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        t2SlopeText.value  = floatToText((t2s0 / AdjLegacyDefaults.FACTORY_CONVF).toFloat())

        t1OffsetTargetText.value = floatToText(AdjLegacyDefaults.FACTORY_T1_OFFSET_TARGET.toFloat())
        t1SlopeTargetText.value  = floatToText(AdjLegacyDefaults.FACTORY_T1_SLIDE_TARGET.toFloat())
        t2OffsetTargetText.value = floatToText(AdjLegacyDefaults.FACTORY_T2_OFFSET_TARGET.toFloat())
        t2SlopeTargetText.value  = floatToText(AdjLegacyDefaults.FACTORY_T2_SLIDE_TARGET.toFloat())

        // K defaults
        val k0off  = AdjLegacyDefaults.FACTORY_T1_OFFSET
        val k0incl = AdjLegacyDefaults.FACTORY_T1_SLOPE
        kOffsetText.value  = floatToText((k0off * AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        kInclineText.value = floatToText((k0incl / AdjLegacyDefaults.FACTORY_CONVF).toFloat())

        kOffsetTargetText.value  = floatToText(AdjLegacyDefaults.FACTORY_T1_OFFSET_TARGET.toFloat())
        kInclineTargetText.value = floatToText(AdjLegacyDefaults.FACTORY_T1_SLIDE_TARGET.toFloat())

        // P defaults
        val meas = decodeFixedCp1251(b, 2, 15)
        val units = decodeFixedCp1251(b, 17, 10)
        // Blank fields fall back to the same defaults used again when saving.
        pMeasText.value = meas.ifBlank { "Давление" }
        pUnitsText.value = units.ifBlank { "бар" }
        pMinText.value  = floatToText(readF32LE(b, 61))
        pMaxText.value  = floatToText(readF32LE(b, 65))
        pUMinText.value = floatToText(readF32LE(b, 69))
        pUMaxText.value = floatToText(readF32LE(b, 73))
    }

    fun showFailDialog(text: String) {
        message.value = text
    }

    // Общая функция записи блока
    fun launchWrite(updatedPayload: ByteArray, okMsg: String) {
        // An offline device gets a message instead of a write attempt.
        if (isOff) {
            message.value = "Устройство не в сети"
            return
        }
        // This scope belongs to the composition, so leaving the screen cancels a write still in
        // progress.
        scope.launch {
            val ok = manager.writeEclLegacyCalibrBlock(updatedPayload)
            message.value = if (ok) okMsg else "Ошибка записи"
        }
    }

    val configuration = LocalConfiguration.current
    val screenHeightDp = configuration.screenHeightDp
    val scrollState = rememberScrollState()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isDark) Color(0xFF1C1C1E) else Color(0xFFE5E5EA),
            contentColor = MaterialTheme.colorScheme.onSurface
        )
    ) {
        // The bounded height gives verticalScroll a finite viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(fraction = 0.78f)
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Калибровка ECL (legacy 0xED)", style = MaterialTheme.typography.titleMedium)

            // Without a block, nothing below is composed. This check also lets the pressure button
            // use calibrBlock as non-null.
            if (calibrBlock == null) {
                Text("Блок калибровки не прочитан. Подключите устройство и дождитесь Read.")
                return@Column
            }

            // ---------------- 2TT ----------------
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isDark) Color(0xFF2A2E35) else Color(0xFFF1F1F5),
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Двухточечная калибровка", style = MaterialTheme.typography.titleMedium)

                    ModeDropdown(isDark, mode2Pt) { mode2Pt = it }

                    Text("Текущие коэффициенты")
                    SimpleTextField(t1OffsetText.value, { t1OffsetText.value = it }, "T1 Смещение", false)
                    SimpleTextField(t1SlopeText.value,  { t1SlopeText.value = it },  "T1 Наклон", false)
                    SimpleTextField(t2OffsetText.value, { t2OffsetText.value = it }, "T2 Смещение", false)
                    SimpleTextField(t2SlopeText.value,  { t2SlopeText.value = it },  "T2 Наклон", false)

                    Text("Опорные показания приборов")
                    SimpleTextField(t1OffsetTargetText.value, { t1OffsetTargetText.value = it }, "T1 Опорное смещение", false)
                    SimpleTextField(t1SlopeTargetText.value,  { t1SlopeTargetText.value = it },  "T1 Опорный наклон", false)
                    SimpleTextField(t2OffsetTargetText.value, { t2OffsetTargetText.value = it }, "T2 Опорное смещение", false)
                    SimpleTextField(t2SlopeTargetText.value,  { t2SlopeTargetText.value = it },  "T2 Опорный наклон", false)

                    // The block is read from deviceState at click time, so the latest read block
                    // is patched. The click is ignored if there is none. Only the four coefficient
                    // fields are written.
                    Button(
                        onClick = {
                            val d = deviceState.value ?: return@Button
                            val b = d.eclLegacyCalibrBlock() ?: return@Button
                            val v1 = parseFloatText(t1OffsetText.value) ?: return@Button showFailDialog("Неверное T1 Смещение")
                            val v2 = parseFloatText(t1SlopeText.value)  ?: return@Button showFailDialog("Неверное T1 Наклон")
                            val v3 = parseFloatText(t2OffsetText.value) ?: return@Button showFailDialog("Неверное T2 Смещение")
                            val v4 = parseFloatText(t2SlopeText.value)  ?: return@Button showFailDialog("Неверное T2 Наклон")

                            val updated = build2PtBlock(b, v1, v2, v3, v4)
                            launchWrite(updated, "2PT сохранён")
                        },
                        enabled = !isOff,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text("Сохранить (0x5A)") }
                }
            }

            // ---------------- ONE POINT ----------------
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isDark) Color(0xFF2A2E35) else Color(0xFFF1F1F5),
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Калибровка в одной точке", style = MaterialTheme.typography.titleMedium)

                    ModeDropdown(isDark, modeK) { modeK = it }

                    Text("Текущие коэффициенты")
                    SimpleTextField(kOffsetText.value,  { kOffsetText.value = it },  "Старое смещение", false)
                    SimpleTextField(kInclineText.value, { kInclineText.value = it }, "Старый наклон", false)

                    Text("Опорные показания приборов")
                    SimpleTextField(kOffsetTargetText.value,  { kOffsetTargetText.value = it },  "ИЗМ Смещение", false)
                    SimpleTextField(kInclineTargetText.value, { kInclineTargetText.value = it }, "ИЗМ Наклон", false)

                    // Only the offset and incline fields are written. The reference fields are not
                    // part of the block.
                    Button(
                        onClick = {
                            val d = deviceState.value ?: return@Button
                            val b = d.eclLegacyCalibrBlock() ?: return@Button
                            val off = parseFloatText(kOffsetText.value) ?: return@Button showFailDialog("Неверный offset")
                            val incl = parseFloatText(kInclineText.value) ?: return@Button showFailDialog("Неверный incline")

                            val updated = buildKBlock(b,off, incl)
                            launchWrite(updated, "K сохранён")
                        },
                        enabled = !isOff,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text("Сохранить (0x1E)") }
                }
            }

            // ---------------- Pressure sensor ----------------
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isDark) Color(0xFF2A2E35) else Color(0xFFF1F1F5),
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Калибровка аналогового датчика", style = MaterialTheme.typography.titleMedium)

                    SimpleTextField(pMeasText.value, { pMeasText.value = it }, "Измеряемое значение", false)
                    SimpleTextField(pUnitsText.value, { pUnitsText.value = it }, "Единицы измерения", false)

                    Text("Настройки диапазона")
                    SimpleTextField(pMinText.value, { pMinText.value = it }, "Мин. давление (PMIN)", false)
                    SimpleTextField(pMaxText.value, { pMaxText.value = it }, "Макс. давление (PMAX)", false)
                    SimpleTextField(pUMinText.value, { pUMinText.value = it }, "Мин. ток/напряжение (UMIN, ток указывать в mA)", false)
                    SimpleTextField(pUMaxText.value, { pUMaxText.value = it }, "Макс. ток/напряжение (UMAX, ток указывать в mA)", false)

                    // Uses the block captured at composition. Any field that fails to parse stops
                    // the save and shows which one failed.
                    Button(
                        onClick = {
                            val b = calibrBlock

                            val pmin = parseFloatText(pMinText.value) ?: return@Button showFailDialog("Неверный PMIN")
                            val pmax = parseFloatText(pMaxText.value) ?: return@Button showFailDialog("Неверный PMAX")
                            val umin = parseFloatText(pUMinText.value) ?: return@Button showFailDialog("Неверный UMIN")
                            val umax = parseFloatText(pUMaxText.value) ?: return@Button showFailDialog("Неверный UMAX")

                            val updated = buildPBlock(
                                block0 = b,
                                measValue = pMeasText.value.ifBlank { "Давление" },
                                units = pUnitsText.value.ifBlank { "бар" },
                                pMin = pmin, pMax = pmax, uMin = umin, uMax = umax
                            )
                            launchWrite(updated, "Датчик давления сохранён")
                        },
                        enabled = !isOff,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text("Сохранить (0x4F)") }
                }
            }

            // Only the exact write-failure text turns red. Offline and parse messages use the
            // success colour.
            Text(
                message.value,
                style = MaterialTheme.typography.bodyLarge,
                color = if (message.value == "Ошибка записи") Color(0xFFFF3B30) else Color(0xFF34C759),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
