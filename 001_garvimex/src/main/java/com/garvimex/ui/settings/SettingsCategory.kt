package com.garvimex.ui.settings

import com.garvimex.TrKey
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_cable
import eclerkmp.common.generated.resources.ic_calendar
import eclerkmp.common.generated.resources.ic_info
import eclerkmp.common.generated.resources.ic_layers
import eclerkmp.common.generated.resources.ic_nav_device
import eclerkmp.common.generated.resources.ic_refresh
import eclerkmp.common.generated.resources.ic_thermostat
import org.jetbrains.compose.resources.DrawableResource

/** Settings categories, each with a title key, a description key and an icon. */
internal enum class SettingsCategory(
    val titleKey: TrKey,
    val descKey: TrKey,
    val iconRes: DrawableResource,
) {
    /**
     * Declaration order sets each entry's ordinal and the order of entries and values(), so moving
     * an entry changes both for any code that iterates or compares by ordinal.
     */
    Interface(
        TrKey.SETTINGS_CAT_INTERFACE,
        TrKey.SETTINGS_CAT_INTERFACE_DESC,
        Res.drawable.ic_layers,
    ),
    Units(
        TrKey.SETTINGS_CAT_UNITS,
        TrKey.SETTINGS_CAT_UNITS_DESC,
        Res.drawable.ic_thermostat,
    ),
    DateTime(
        TrKey.SETTINGS_CAT_DATETIME,
        TrKey.SETTINGS_CAT_DATETIME_DESC,
        Res.drawable.ic_calendar,
    ),
    Connection(
        TrKey.SETTINGS_CAT_CONNECTION,
        TrKey.SETTINGS_CAT_CONNECTION_DESC,
        Res.drawable.ic_cable,
    ),
    Device(
        TrKey.SETTINGS_CAT_DEVICE,
        TrKey.SETTINGS_CAT_DEVICE_DESC,
        Res.drawable.ic_nav_device,
    ),
    Updates(
        TrKey.SETTINGS_CAT_UPDATES,
        TrKey.SETTINGS_CAT_UPDATES_DESC,
        Res.drawable.ic_refresh,
    ),
    /**
     * Inside this enum an unqualified System names this entry rather than java.lang.System, so
     * code in the enum body must qualify the platform class.
     */
    System(
        TrKey.SETTINGS_CAT_SYSTEM,
        TrKey.SETTINGS_CAT_SYSTEM_DESC,
        Res.drawable.ic_info,
    ),
}
