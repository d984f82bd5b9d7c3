/*
 * Shows a Compose screen for editing the legacy ECL calibration block of a connected device, and
 * holds helpers that patch and write that block. The screen collects the manager's device flow and
 * takes the raw calibration block from the current device. It fills text fields from factory
 * constants and from the block. On save it hands a copy of the block to one of three builders.
 * Each builder writes a mode byte at offset 1, little-endian floats and cp1251 strings at fixed
 * offsets, the block length into byte 0 and a Fletcher-16 checksum into the last two bytes, then
 * the result goes to DeviceManager.writeEclLegacyCalibrBlock in a coroutine. A second set of
 * top-level functions works on MutableState parameters directly: accessors, message setters, a
 * write routine that requires the device to be off and checks the checksum afterwards, and a save
 * routine for the pressure block.
 */
package com.garvimex

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.device.Device
import com.garvimex.hid.Checksum
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read-only selector for an AdjMode. The field can show a label for all four modes, but the menu
 * offers only FACTORY and ZERO. The caller owns the chosen mode and receives it through
 * onModeChange; this function keeps only the open/closed flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModeDropdown(
    isDark: Boolean,
    mode: AdjMode,
    onModeChange: (AdjMode) -> Unit
) {
    // Remembered per call site, so the two dropdowns on the screen open and close independently.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it }
    ) {
        // The when covers every AdjMode value, so adding a mode forces a new label here. Because
        // the field is readOnly and onValueChange ignores input, the text changes only when the
        // caller passes a different mode.
        TextField(
            value = when (mode) {
                AdjMode.FACTORY -> "Заводские значения"
                AdjMode.ZERO -> "Начальные нулевые"
                AdjMode.AUTO -> "Авто"
                AdjMode.MANUAL -> "Ручной"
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

        // Only two entries are listed, so AUTO or MANUAL can appear in the field only if the
        // caller sets it some other way.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item closes the menu before reporting the choice, so the menu never stays open
            // after a pick.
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
 * NaN (an unprogrammed 0xFF field) and magnitudes too large to round are shown as they are.
 */
private fun floatToText(v: Float): String {
    // красиво без 6.3000002
    val d = v.toDouble()
    // NaN and infinities both fail the rounding path: NaN by the explicit check, infinity because
    // abs(inf) >= 1e14. The 1e14 cutoff keeps d * 10000 at or below 1e18, under Long.MAX_VALUE
    // (about 9.22e18), so roundToLong cannot saturate.
    if (d.isNaN() || abs(d) >= 1e14) return v.toString()
    // Scales by 10000, rounds to a whole number and scales back. For 0.12345f the double is
    // 0.1234500035…, times 10000 gives 1234.500035…, which rounds to 1235, so the result is
    // "0.1235". Fields read and saved without edits are therefore stored rounded to four decimals.
    return ((d * 10000.0).roundToLong() / 10000.0).toString()
}

/**
 * Trims whitespace and accepts a comma as the decimal separator, so " 1,5 " parses to 1.5f. Text
 * that still fails, such as "" or "1.2.3", gives null, and the save handlers turn that into an
 * error message without writing anything.
 */
private fun parseFloatText(s: String): Float? =
    s.trim().replace(',', '.').toFloatOrNull()

/**
 * Decodes a fixed-width, zero-terminated cp1251 field. copyOfRange throws
 * IndexOutOfBoundsException when start + len exceeds the block size, so the block must cover the
 * whole field.
 */
private fun decodeFixedCp1251(block: ByteArray, start: Int, len: Int): String {
    val slice = block.copyOfRange(start, start + len)
    // With no zero byte the whole field is used, so a name that fills all len bytes still decodes
    // completely.
    val end = slice.indexOfFirst { it == 0.toByte() }.let { if (it < 0) len else it }
    return String(slice.copyOfRange(0, end), Charset.forName("cp1251"))
}

/**
 * Encodes into exactly len bytes. Shorter text is zero-padded, which also clears leftovers of an
 * older, longer name in the block. Text longer than len bytes is cut; cp1251 uses one byte per
 * character, so a 12-letter Cyrillic name in a 10-byte field keeps its first 10 letters and has no
 * terminating zero.
 */
private fun encodeFixedCp1251(s: String, len: Int): ByteArray {
    val out = ByteArray(len) { 0 }
    val b = s.toByteArray(Charset.forName("cp1251"))
    // Copies min(len, b.size) bytes. The rest of out stays zero from its initializer.
    b.copyInto(out, 0, 0, minOf(len, b.size))
    return out
}

/**
 * Finishes a patched block in place and returns the same array. Byte 0 gets the total size,
 * truncated to its low 8 bits by toByte, so 80 stays 80 but 300 becomes 44. The checksum covers
 * every byte except the last two and is stored little-endian at n-2. The block must hold at least
 * two bytes.
 */
private fun setCrcFletcher16(block: ByteArray): ByteArray {
    val n = block.size
    val bb = java.nio.ByteBuffer.wrap(block).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    // The length must be written before the checksum is computed, because byte 0 is inside the
    // checksummed range. Swapping these steps would leave a checksum that no longer matches.
    bb.put(0, n.toByte())                 // LEN(0)
    val crc = Checksum.fletcher16(block.copyOfRange(0, n - 2))
    // toShort keeps the low 16 bits. In little-endian order the low byte goes to n-2 and the high
    // byte to n-1, which is the layout verifyPayload reads back.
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
    // Works on a copy, so the block held in device state is not changed if the write fails. Every
    // byte not set below is carried over from block0.
    val out = block0.copyOf()
    val bb = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)

    // All three builders write their mode byte to offset 1, so the block records only the mode of
    // the most recent save. The floats then take bytes 20 to 35. The block needs at least 38
    // bytes, or the checksum in the last two bytes would overwrite part of T2_SLOPE.
    bb.put(1, 0x5A)
    // Absolute putFloat does not move the buffer position. An index past size - 4 throws
    // IndexOutOfBoundsException, and nothing is written to the device in that case.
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
    // Copy again. Only the T1 pair is replaced, so any T2 values left by an earlier 2PT save stay
    // in the block under the new mode byte.
    val out = block0.copyOf()
    val bb = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)

    // The K fields end at byte 27, so the block needs at least 30 bytes for the checksum to stay
    // clear of them.
    bb.put(1, 0x1E)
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
fun buildPBlock(
    block0: ByteArray,
    measValue: String,
    units: String,
    pMin: Float,
    pMax: Float,
    uMin: Float,
    uMax: Float
): ByteArray {
    // Strings fill bytes 2 to 26 and floats fill bytes 61 to 76. With the trailing checksum, the
    // block must be at least 79 bytes long for all fields to survive.
    val out = block0.copyOf()
    val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)

    bb.put(1, 0x4F)

    // The sizes 15 and 10 match the decodeFixedCp1251 calls in the screen, so a name read from the
    // block and saved unchanged gives the same bytes back.
    val m = encodeFixedCp1251(measValue, 15)
    val u = encodeFixedCp1251(units, 10)
    // copyInto writes the full padded width, so these writes can never spill past their fields
    // into the neighbouring one.
    m.copyInto(out, 2)
    u.copyInto(out, 17)

    // These offsets are the same ones the screen reads with readF32LE, so the fields round-trip.
    bb.putFloat(61, pMin)
    bb.putFloat(65, pMax)
    bb.putFloat(69, uMin)
    bb.putFloat(73, uMax)

    return setCrcFletcher16(out)
}

// UI
@Composable
fun CalibrationScreenLegacy(
    manager: DeviceManager,
    device: Device
) {
    // Taken from the device argument, not from the collected flow. It disables the save buttons
    // and short-circuits launchWrite.
    val isOffline = device is Device.Offline
    val isDark = isSystemInDarkTheme()
    // Coroutines launched here are cancelled when the screen leaves composition, which can cut off
    // a write that is still running.
    val scope = rememberCoroutineScope()

    // Holds the single status line shared by all three sections; whichever save finishes last
    // decides what is shown.
    val message = remember { mutableStateOf("") }

    // Starts with the device passed in, then follows manager.deviceFlow. Collection restarts only
    // when the manager changes, so a new device argument with the same manager does not reset the
    // value.
    val deviceState = produceState<Device?>(initialValue = device, key1 = manager) {
        manager.deviceFlow.collect { value = it }
    }

    // Берём calibrBlock из текущего device в manager.deviceFlow.
    val calibrBlock: ByteArray? = deviceState.value?.eclLegacyCalibrBlock()

    // ---------------- режим 2 точки ----------------
    var mode2Pt by remember { mutableStateOf(AdjMode.FACTORY) }

    // Inputs are kept as raw strings so partial entries such as "-" or "1," can be typed. They are
    // parsed only when a save button is pressed.
    val t1OffsetText = remember { mutableStateOf("") }
    val t1SlopeText  = remember { mutableStateOf("") }
    val t2OffsetText = remember { mutableStateOf("") }
    val t2SlopeText  = remember { mutableStateOf("") }

    // Reference readings the user enters, seeded from the *_TARGET constants.
    val t1OffsetTargetText = remember { mutableStateOf("") }
    val t1SlopeTargetText  = remember { mutableStateOf("") }
    val t2OffsetTargetText = remember { mutableStateOf("") }
    val t2SlopeTargetText  = remember { mutableStateOf("") }

    // ---------------- режим одна точка (K) ----------------
    var modeK by remember { mutableStateOf(AdjMode.FACTORY) }

    // The one-point fields are seeded from the same T1 constants as the two-point section.
    val kOffsetText      = remember { mutableStateOf("") }
    val kInclineText     = remember { mutableStateOf("") }
    val kOffsetTargetText  = remember { mutableStateOf("") }
    val kInclineTargetText = remember { mutableStateOf("") }

    // ---------------- режим датчика давления (P) ----------------
    val pMeasText = remember { mutableStateOf("") }
    // Measured name, units and the four range values for the analog sensor, all seeded from the
    // block.
    val pUnitsText = remember { mutableStateOf("") }
    val pMinText   = remember { mutableStateOf("") }
    val pMaxText   = remember { mutableStateOf("") }
    val pUMinText  = remember { mutableStateOf("") }
    val pUMaxText  = remember { mutableStateOf("") }

    // При появлении блока — выставляем фабричные значения по умолчанию и поля датчика из блока.
    LaunchedEffect(calibrBlock) {
        // A ByteArray key is compared by identity, so every new block instance from the flow
        // reruns this effect. Each rerun overwrites all fields and discards unsaved edits. A null
        // block leaves the fields untouched.
        val b = calibrBlock ?: return@LaunchedEffect

        // 2PT defaults
        // Offsets are shown multiplied by FACTORY_CONVF and slopes divided by it. These fields
        // start from the factory constants, not from the block.
        t1OffsetText.value = floatToText((AdjLegacyDefaults.FACTORY_T1_OFFSET * AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        // With the constants as defined, 0.0 * 1.0 = 0.0 shows as "0.0" and 1.0 / 1.0 = 1.0 shows
        // as "1.0".
        t1SlopeText.value  = floatToText((AdjLegacyDefaults.FACTORY_T1_SLOPE / AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        t2OffsetText.value = floatToText((AdjLegacyDefaults.FACTORY_T2_OFFSET * AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        t2SlopeText.value  = floatToText((AdjLegacyDefaults.FACTORY_T2_SLOPE / AdjLegacyDefaults.FACTORY_CONVF).toFloat())

        // Targets are shown without the CONVF scaling applied to the coefficients above.
        t1OffsetTargetText.value = floatToText(AdjLegacyDefaults.FACTORY_T1_OFFSET_TARGET.toFloat())
        t1SlopeTargetText.value  = floatToText(AdjLegacyDefaults.FACTORY_T1_SLOPE_TARGET.toFloat())
        t2OffsetTargetText.value = floatToText(AdjLegacyDefaults.FACTORY_T2_OFFSET_TARGET.toFloat())
        t2SlopeTargetText.value  = floatToText(AdjLegacyDefaults.FACTORY_T2_SLOPE_TARGET.toFloat())

        // K defaults
        kOffsetText.value  = floatToText((AdjLegacyDefaults.FACTORY_T1_OFFSET * AdjLegacyDefaults.FACTORY_CONVF).toFloat())
        kInclineText.value = floatToText((AdjLegacyDefaults.FACTORY_T1_SLOPE / AdjLegacyDefaults.FACTORY_CONVF).toFloat())

        // The one-point targets reuse the T1 target constants.
        kOffsetTargetText.value  = floatToText(AdjLegacyDefaults.FACTORY_T1_OFFSET_TARGET.toFloat())
        kInclineTargetText.value = floatToText(AdjLegacyDefaults.FACTORY_T1_SLOPE_TARGET.toFloat())

        // P defaults
        val meas = decodeFixedCp1251(b, 2, 15)
        // Decodes the name at bytes 2 to 16 and the units at bytes 17 to 26, so the block must be
        // at least 27 bytes here.
        val units = decodeFixedCp1251(b, 17, 10)
        // An empty or whitespace-only name from the block is replaced with the default Russian
        // labels. The P save button applies the same defaults.
        pMeasText.value = meas.ifBlank { "Давление" }
        pUnitsText.value = units.ifBlank { "бар" }
        // readF32LE throws IndexOutOfBoundsException if the block is shorter than 77 bytes, and
        // that exception would propagate out of this effect.
        pMinText.value  = floatToText(readF32LE(b, 61))
        pMaxText.value  = floatToText(readF32LE(b, 65))
        pUMinText.value = floatToText(readF32LE(b, 69))
        pUMaxText.value = floatToText(readF32LE(b, 73))
    }

    // Local helper that only sets the status text. It has the same name as the top-level overload
    // but takes no state parameter.
    fun showFailDialog(text: String) {
        message.value = text
    }

    // Общая функция записи блока
    fun launchWrite(updatedPayload: ByteArray, okMsg: String) {
        // The buttons are already disabled when offline; this check covers any call that gets past
        // them.
        if (isOffline) {
            message.value = "Устройство не в сети"
            return
        }
        // writeEclLegacyCalibrBlock suspends, so the call runs inside a coroutine. Its Boolean
        // result picks either the section's confirmation or the generic write error.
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
        // The column takes 78% of the available height and scrolls, so the three sections can be
        // taller than the card.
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

            // With no block read yet, return@Column stops the column content after this hint. The
            // sections and the status line are not composed at all in that case.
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

                    // Picking a mode only updates mode2Pt. None of the text fields change as a
                    // result.
                    ModeDropdown(isDark, mode2Pt) { mode2Pt = it }

                    Text("Текущие коэффициенты")
                    // The last argument is readOnly = false, so every field here can be edited.
                    SimpleTextField(t1OffsetText.value, { t1OffsetText.value = it }, "T1 Смещение", false)
                    SimpleTextField(t1SlopeText.value,  { t1SlopeText.value = it },  "T1 Наклон", false)
                    SimpleTextField(t2OffsetText.value, { t2OffsetText.value = it }, "T2 Смещение", false)
                    SimpleTextField(t2SlopeText.value,  { t2SlopeText.value = it },  "T2 Наклон", false)

                    Text("Опорные показания приборов")
                    SimpleTextField(t1OffsetTargetText.value, { t1OffsetTargetText.value = it }, "T1 Опорное смещение", false)
                    SimpleTextField(t1SlopeTargetText.value,  { t1SlopeTargetText.value = it },  "T1 Опорный наклон", false)
                    SimpleTextField(t2OffsetTargetText.value, { t2OffsetTargetText.value = it }, "T2 Опорное смещение", false)
                    SimpleTextField(t2SlopeTargetText.value,  { t2SlopeTargetText.value = it },  "T2 Опорный наклон", false)

                    // Reads the block from the latest device state at click time instead of the
                    // calibrBlock captured during composition, so the patch starts from the
                    // freshest copy. Without a device or block the click does nothing. Fields are
                    // parsed in order, and the first one that fails sets the message and returns
                    // before anything is built or written.
                    Button(
                        onClick = {
                            val d = deviceState.value ?: return@Button
                            val b = d.eclLegacyCalibrBlock() ?: return@Button
                            val t1Offset = parseFloatText(t1OffsetText.value) ?: return@Button showFailDialog("Неверное T1 Смещение")
                            val t1Slope = parseFloatText(t1SlopeText.value)  ?: return@Button showFailDialog("Неверное T1 Наклон")
                            val t2Offset = parseFloatText(t2OffsetText.value) ?: return@Button showFailDialog("Неверное T2 Смещение")
                            val t2Slope = parseFloatText(t2SlopeText.value)  ?: return@Button showFailDialog("Неверное T2 Наклон")

                            val updated = build2PtBlock(b, t1Offset, t1Slope, t2Offset, t2Slope)
                            launchWrite(updated, "2PT сохранён")
                        },
                        enabled = !isOffline,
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

                    // Same flow as the two-point save, with only two fields. The target fields are
                    // not part of the block written here.
                    Button(
                        onClick = {
                            val d = deviceState.value ?: return@Button
                            val b = d.eclLegacyCalibrBlock() ?: return@Button
                            val off = parseFloatText(kOffsetText.value) ?: return@Button showFailDialog("Неверный offset")
                            val incl = parseFloatText(kInclineText.value) ?: return@Button showFailDialog("Неверный incline")

                            val updated = buildKBlock(b,off, incl)
                            launchWrite(updated, "K сохранён")
                        },
                        enabled = !isOffline,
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

                    // Unlike the other two sections, this handler uses the captured calibrBlock,
                    // which is smart-cast to non-null because composition returned early when it
                    // was null. Blank names are replaced with the defaults before encoding.
                    Button(
                        onClick = {
                            val pmin = parseFloatText(pMinText.value) ?: return@Button showFailDialog("Неверный PMIN")
                            val pmax = parseFloatText(pMaxText.value) ?: return@Button showFailDialog("Неверный PMAX")
                            val umin = parseFloatText(pUMinText.value) ?: return@Button showFailDialog("Неверный UMIN")
                            val umax = parseFloatText(pUMaxText.value) ?: return@Button showFailDialog("Неверный UMAX")

                            val updated = buildPBlock(
                                block0 = calibrBlock,
                                measValue = pMeasText.value.ifBlank { "Давление" },
                                units = pUnitsText.value.ifBlank { "бар" },
                                pMin = pmin, pMax = pmax, uMin = umin, uMax = umax
                            )
                            launchWrite(updated, "Датчик давления сохранён")
                        },
                        enabled = !isOffline,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text("Сохранить (0x4F)") }
                }
            }

            // Only the save confirmations are green. Write, offline and parse messages are red.
            Text(
                message.value,
                style = MaterialTheme.typography.bodyLarge,
                color = if (message.value.endsWith("сохранён")) Color(0xFF34C759) else Color(0xFFFF3B30),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            // Extra space at the bottom so the status line is not hidden behind the end of the
            // scroll area.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * From here on, the helpers take MutableState holders as parameters, so any composable that owns
 * the state can read or set it outside a composable scope.
 */
private fun readMessage(message: MutableState<String>): String = message.value

private fun writeMessage(
    message: MutableState<String>,
    value: String?
) {
    // null clears the message to an empty string; the OK button below uses this to dismiss the
    // message.
    message.value = value ?: ""
}

/**
 * The mode accessors follow the same pattern as the text accessors around them.
 */
private fun readMode2Pt(mode2Pt: MutableState<AdjMode>): AdjMode = mode2Pt.value

private fun writeMode2Pt(
    mode2Pt: MutableState<AdjMode>,
    value: AdjMode
) {
    mode2Pt.value = value
}

/**
 * Each text accessor pair reads or replaces the whole string; none of them parse or check the
 * content.
 */
private fun readT1OffsetText(t1OffsetText: MutableState<String>): String = t1OffsetText.value

private fun writeT1OffsetText(
    t1OffsetText: MutableState<String>,
    value: String
) {
    t1OffsetText.value = value
}

private fun readT1SlopeText(t1SlopeText: MutableState<String>): String = t1SlopeText.value

private fun writeT1SlopeText(
    t1SlopeText: MutableState<String>,
    value: String
) {
    t1SlopeText.value = value
}

private fun readT2OffsetText(t2OffsetText: MutableState<String>): String = t2OffsetText.value

private fun writeT2OffsetText(
    t2OffsetText: MutableState<String>,
    value: String
) {
    t2OffsetText.value = value
}

private fun readT2SlopeText(t2SlopeText: MutableState<String>): String = t2SlopeText.value

private fun writeT2SlopeText(
    t2SlopeText: MutableState<String>,
    value: String
) {
    t2SlopeText.value = value
}

private fun readT1OffsetTargetText(t1OffsetTargetText: MutableState<String>): String =
    t1OffsetTargetText.value

private fun writeT1OffsetTargetText(
    t1OffsetTargetText: MutableState<String>,
    value: String
) {
    t1OffsetTargetText.value = value
}

private fun readT1SlopeTargetText(t1SlopeTargetText: MutableState<String>): String =
    t1SlopeTargetText.value

private fun writeT1SlopeTargetText(
    t1SlopeTargetText: MutableState<String>,
    value: String
) {
    t1SlopeTargetText.value = value
}

private fun readT2OffsetTargetText(t2OffsetTargetText: MutableState<String>): String =
    t2OffsetTargetText.value

private fun writeT2OffsetTargetText(
    t2OffsetTargetText: MutableState<String>,
    value: String
) {
    t2OffsetTargetText.value = value
}

private fun readT2SlopeTargetText(t2SlopeTargetText: MutableState<String>): String =
    t2SlopeTargetText.value

private fun writeT2SlopeTargetText(
    t2SlopeTargetText: MutableState<String>,
    value: String
) {
    t2SlopeTargetText.value = value
}

private fun readModeK(modeK: MutableState<AdjMode>): AdjMode = modeK.value

private fun writeModeK(
    modeK: MutableState<AdjMode>,
    value: AdjMode
) {
    modeK.value = value
}

private fun readKOffsetText(kOffsetText: MutableState<String>): String = kOffsetText.value

private fun writeKOffsetText(
    kOffsetText: MutableState<String>,
    value: String
) {
    kOffsetText.value = value
}

private fun readKInclineText(kInclineText: MutableState<String>): String = kInclineText.value

private fun writeKInclineText(
    kInclineText: MutableState<String>,
    value: String
) {
    kInclineText.value = value
}

private fun readKOffsetTargetText(kOffsetTargetText: MutableState<String>): String =
    kOffsetTargetText.value

private fun writeKOffsetTargetText(
    kOffsetTargetText: MutableState<String>,
    value: String
) {
    kOffsetTargetText.value = value
}

private fun readKInclineTargetText(kInclineTargetText: MutableState<String>): String =
    kInclineTargetText.value

private fun writeKInclineTargetText(
    kInclineTargetText: MutableState<String>,
    value: String
) {
    kInclineTargetText.value = value
}

/**
 * The same pattern applied to a hex text state.
 */
private fun readKCrcHex(kCrcHex: MutableState<String>): String = kCrcHex.value

private fun writeKCrcHex(
    kCrcHex: MutableState<String>,
    value: String
) {
    kCrcHex.value = value
}

/**
 * The P-field accessors are the ones saveCalibration uses to read the user's input.
 */
private fun readPMeasText(pMeasText: MutableState<String>): String = pMeasText.value

private fun writePMeasText(
    pMeasText: MutableState<String>,
    value: String
) {
    pMeasText.value = value
}

private fun readPUnitsText(pUnitsText: MutableState<String>): String = pUnitsText.value

private fun writePUnitsText(
    pUnitsText: MutableState<String>,
    value: String
) {
    pUnitsText.value = value
}

private fun readPMinText(pMinText: MutableState<String>): String = pMinText.value

private fun writePMinText(
    pMinText: MutableState<String>,
    value: String
) {
    pMinText.value = value
}

private fun readPMaxText(pMaxText: MutableState<String>): String = pMaxText.value

private fun writePMaxText(
    pMaxText: MutableState<String>,
    value: String
) {
    pMaxText.value = value
}

private fun readPUMinText(pUMinText: MutableState<String>): String = pUMinText.value

private fun writePUMinText(
    pUMinText: MutableState<String>,
    value: String
) {
    pUMinText.value = value
}

private fun readPUMaxText(pUMaxText: MutableState<String>): String = pUMaxText.value

private fun writePUMaxText(
    pUMaxText: MutableState<String>,
    value: String
) {
    pUMaxText.value = value
}

/** Показывает пользователю сообщение об успешном применении. */
private fun showOkDialog(message: MutableState<String>, text: String) {
    // The body is the same as showFailDialog; the screen chooses the message colour from the
    // text's ending, not from which of the two was called.
    message.value = text
}

/** Показывает пользователю сообщение об ошибке. */
private fun showFailDialog(message: MutableState<String>, text: String) {
    message.value = text
}

/** Записывает подготовленный payload после проверки режима `OFF` и фиксирует результат. */
private fun launchWrite(
    isOff: Boolean,
    scope: CoroutineScope,
    message: MutableState<String>,
    manager: DeviceManager,
    updatedPayload: ByteArray,
    okMsg: String
) {
    // Writing proceeds only when isOff is true. Otherwise the user is told the device must be
    // switched off, and no coroutine is started.
    if (!isOff) {
        showFailDialog(message, "Прибор должен быть `Выключен`.")
        return
    }

    // Both the write and the check run on Dispatchers.Default, while the message updates happen
    // back in the scope's own context.
    scope.launch {
        val ok = withContext(Dispatchers.Default) {
            writePayload(manager, updatedPayload)
        }

        // A failed write sets the error text and ends the coroutine, so the check and the
        // confirmation are skipped.
        if (!ok) {
            showFailDialog(message, "Не удалось записать юстировку.")
            return@launch
        }

        // Runs only after a successful write, and always before the confirmation is shown.
        withContext(Dispatchers.Default) {
            verifyPayload(manager)
        }

        showOkDialog(message, okMsg)
    }
}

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
    // Returns without a message when there is no device or no calibration block.
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: return

    // The return inside run exits saveCalibration itself, so a bad field stops the save before any
    // block is built.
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

    // Passes the name and units through as typed, with no blank-value defaults, so an empty field
    // is stored as all zero bytes.
    val updated = buildPBlock(
        block0 = block0,
        measValue = readPMeasText(pMeasText),
        units = readPUnitsText(pUnitsText),
        pMin = pmin, pMax = pmax, uMin = umin, uMax = umax
    )
    // "P сохранён" ends in "сохранён", the same ending as the screen's confirmations.
    launchWrite(isOff, scope, message, manager, updated, "P сохранён")
}

@Composable
private fun CalibrationActionButton(
    isDark: Boolean,
    message: MutableState<String>
) {
    // Shows the current message above an OK button that clears it.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An empty message shows as an empty line rather than hiding the text.
        Text(
            text = readMessage(message),
            modifier = Modifier.padding(bottom = 14.dp),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodyLarge
        )
        // Passing null to writeMessage stores an empty string.
        PrimaryButton(
            text = "ОК",
            onClick = { writeMessage(message, null) }
        )
    }
}

@Composable
private fun ColumnScope.UnavailableNotice(isDark: Boolean) {
    // A title and an explanation shown instead of the calibration controls.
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

// Elevated rounded surface that holds the calibration message content.
@Composable
private fun calibrationSurfaceContent(isDark: Boolean, message: MutableState<String>) {
    // The tonal elevation of 6.dp tints the surface to set it apart from the background.
    Surface(shape = RoundedCornerShape(12.dp), color = DS.surface(isDark), tonalElevation = 6.dp) {
        CalibrationActionButton(isDark, message)
    }
}

// Read-only field showing the current adjustment mode, with a menu to pick another one.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.modeDropdownBoxContent(mode: AdjMode, isDark: Boolean, expanded: MutableState<Boolean>, onModeChange: (AdjMode) -> Unit) {
    // Any mode other than AUTO is shown as "Ручной", including FACTORY and ZERO.
    val modeText = if (mode == AdjMode.AUTO) "Авто" else "Ручной"
    // The menu anchor is not editable and is enabled. Open/closed state lives in the caller's
    // MutableState, unlike ModeDropdown, which remembers its own.
    OutlinedTextField(value = modeText, onValueChange = {}, readOnly = true, singleLine = true, modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true), trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) }, colors = ExposedDropdownMenuDefaults.textFieldColors(focusedContainerColor = DS.surface(isDark), unfocusedContainerColor = DS.surface(isDark)))
    // Dismissing the menu only closes it and does not report a mode.
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Each item closes the menu before reporting its mode.
        DropdownMenuItem(text = { Text("Авто") }, onClick = { expanded.value = false; onModeChange(AdjMode.AUTO) })
        DropdownMenuItem(text = { Text("Ручной") }, onClick = { expanded.value = false; onModeChange(AdjMode.MANUAL) })
    }
}

/** How the coefficient fields are seeded: factory values, zeros, or automatic / manual entry. */
enum class AdjMode { FACTORY, ZERO, AUTO, MANUAL }

/**
 * Factory calibration of a legacy logger: the identity correction (offset 0, slope 1) and the
 * reference readings it corresponds to. FACTORY_CONVF converts stored values to displayed ones;
 * the block holds display units, so it is 1.
 */
object AdjLegacyDefaults {
    const val FACTORY_T1_OFFSET = 0.0
    const val FACTORY_T1_SLOPE = 1.0
    const val FACTORY_T2_OFFSET = 0.0
    const val FACTORY_T2_SLOPE = 1.0
    /**
     * Because this is 1.0, the multiply and divide steps in the screen leave the factory values as
     * they are.
     */
    const val FACTORY_CONVF = 1.0
    const val FACTORY_T1_OFFSET_TARGET = 0.0
    const val FACTORY_T1_SLOPE_TARGET = 1.0
    const val FACTORY_T2_OFFSET_TARGET = 0.0
    const val FACTORY_T2_SLOPE_TARGET = 1.0
}

/** Reads a little-endian 32-bit float at [offset]. */
fun readF32LE(b: ByteArray, offset: Int): Float =
    ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat(offset)

/** A single-line labelled text field in the calibration screen's style. */
@Composable
private fun SimpleTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    readOnly: Boolean
) {
    // Each field reads the system theme itself, so the field colours follow dark mode even when
    // the caller's isDark is different.
    val isDark = isSystemInDarkTheme()
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        readOnly = readOnly,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedContainerColor = if (isDark) Color(0xFF2A2E35) else Color(0xFFF2F2F7),
            unfocusedContainerColor = if (isDark) Color(0xFF2A2E35) else Color(0xFFF2F2F7)
        ),
        modifier = Modifier.fillMaxWidth()
    )
}

/** Writes the block to the logger (which reads it back). */
private suspend fun writePayload(manager: DeviceManager, payload: ByteArray): Boolean =
    manager.writeEclLegacyCalibrBlock(payload)

/** True when the block the logger now holds carries a valid Fletcher-16 checksum. */
private fun verifyPayload(manager: DeviceManager): Boolean {
    // Checks whatever block the manager holds at the moment of the call. No device, no block, or a
    // block shorter than three bytes counts as a failure.
    val b = manager.deviceFlow.value?.eclLegacyCalibrBlock() ?: return false
    if (b.size < 3) return false
    // Masking with 0xFFFF turns the signed short into an unsigned value. For example, stored bytes
    // 0x34 then 0xB2 read as short 0xB234 = -19916, and the mask makes it 45620.
    val stored = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(b.size - 2).toInt() and 0xFFFF
    // Covers the same range as setCrcFletcher16: every byte except the last two, including the
    // length byte.
    return stored == Checksum.fletcher16(b.copyOfRange(0, b.size - 2))
}
