package com.garvimex.device

import com.garvimex.StoragePaths

/**
 * The fields of the last config written successfully, for "use the previous config". Stored as
 * JSON in the same layout as a [LoggerTemplate].
 */
object LastConfigStore {
    data class Entry(
        val name: String,
        val period: Int,
        val recordType: DeviceConfig.RecordType,
        val startType: DeviceConfig.StartType,
        val isBlinking: Boolean,
    )

    val hasData: Boolean get() = load() != null

    fun save(
        name: String,
        period: Int,
        recordType: DeviceConfig.RecordType,
        startType: DeviceConfig.StartType,
        isBlinking: Boolean,
    ) {
        val t = LoggerTemplate(name, period, recordType.name, startType.name, isBlinking)
        StoragePaths.lastConfigFile().writeText(t.toJson())
    }

    /** Runs [block] with the stored entry; does nothing when none is stored. */
    fun apply(block: (Entry) -> Unit) {
        load()?.let(block)
    }

    private fun load(): Entry? {
        val t = LoggerTemplate.load(StoragePaths.lastConfigFile()) ?: return null
        return runCatching {
            Entry(
                t.name,
                t.period,
                DeviceConfig.RecordType.valueOf(t.recordType),
                DeviceConfig.StartType.valueOf(t.startType),
                t.isBlinking,
            )
        }.getOrNull()
    }
}
