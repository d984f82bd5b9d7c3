package com.garvimex.device.data

import com.garvimex.device.DeviceType
import com.garvimex.reports.DataRow
import java.time.Instant

/** Sensor behind a channel, as the logger reports it. */
enum class SensorKind { TEMPERATURE, HUMIDITY, NEOX_AQS }

/** Where a channel sits in the logger: [rawIndex] is its place in [DataRow.values]. */
data class ChannelInfo(val hasHazard: Boolean, val rawIndex: Int)

data class ChannelData(
    val name: String,
    val unit: String,
    val isTrh: Boolean,
    val isCombo: Boolean,
    val kind: SensorKind?,
    val channel: ChannelInfo,
)

/** One recorded session of the logger's catalog; [size] is its sample count. */
data class SessionInfo(val index: Int, val start: Instant, val end: Instant, val size: Int)

/**
 * Sessions read from one logger: [sessions] is the logger's whole catalog, [rows] the samples of
 * the sessions that were read, in time order.
 */
data class DeviceData(
    val deviceType: DeviceType,
    val channels: List<ChannelData>,
    val sessions: List<SessionInfo>,
    val rows: List<DataRow>,
)
