package com.garvimex.device

/** Logger models the program tells apart. */
enum class DeviceType {
    /** Two-probe temperature logger. */
    ECLERK_M_2PT,

    /** Temperature and humidity logger. */
    TEMP_HUMIDITY,
}
