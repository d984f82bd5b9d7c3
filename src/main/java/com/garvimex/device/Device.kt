package com.garvimex.device

/** A logger as the screens see it: a live connection, or one known only from a saved file. */
sealed class Device {
    abstract val serialNumber: String
    /** The logger's own (model) name; the configurable name is [DeviceConfig.name]. */
    abstract val name: String
    abstract val type: DeviceType
    abstract val config: DeviceConfig

    /** Loggers that report a start delay support the delayed BUTTON start. */
    fun hasStartDelayFeature(): Boolean = config.startDelayMinutes != null

    internal abstract val calibrBlock: ByteArray?

    /** The legacy calibration block (0xED) as last read from the logger; null if it has none. */
    fun eclLegacyCalibrBlock(): ByteArray? = calibrBlock?.copyOf()

    /** A connected logger. [config] is a working copy that the card edits in place before a write. */
    class Online(
        override val serialNumber: String,
        override val name: String,
        override val type: DeviceType,
        override val config: DeviceConfig,
        override val calibrBlock: ByteArray?,
    ) : Device()

    /** The last known logger, read from a file while nothing is connected; shown read-only. */
    class Offline(
        override val serialNumber: String,
        override val name: String,
        override val type: DeviceType,
        override val config: DeviceConfig,
        override val calibrBlock: ByteArray? = null,
    ) : Device()
}
