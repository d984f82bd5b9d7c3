/*
 * Maps record and start types to translated labels through t(), so these functions must be called
 * from composition. The UNKNOWN entry of each enum uses one shared label.
 */
package com.garvimex.device

import androidx.compose.runtime.Composable
import com.garvimex.TrKey
import com.garvimex.t

@Composable
fun localizedTitle(recordType: DeviceConfig.RecordType): String = t(
    when (recordType) {
        DeviceConfig.RecordType.REWRITE_CYCLIC -> TrKey.CONFIG_RECORD_REWRITE_CYCLIC
        DeviceConfig.RecordType.STOP_WHEN_FULL -> TrKey.CONFIG_RECORD_STOP_WHEN_FULL
        // The when covers every entry, so a new enum entry needs a key here.
        DeviceConfig.RecordType.UNKNOWN -> TrKey.CONFIG_TYPE_UNKNOWN
    }
)

@Composable
fun localizedTitle(startType: DeviceConfig.StartType): String = t(
    when (startType) {
        DeviceConfig.StartType.BUTTON -> TrKey.CONFIG_START_BUTTON
        DeviceConfig.StartType.TIME -> TrKey.CONFIG_START_TIME
        DeviceConfig.StartType.UNKNOWN -> TrKey.CONFIG_TYPE_UNKNOWN
    }
)
