package com.garvimex

import androidx.compose.runtime.staticCompositionLocalOf
import com.garvimex.hid.DeviceManager

/** The program's long-lived objects, handed to the screens through [LocalAppDependencies]. */
class AppDependencies(val manager: DeviceManager)

val LocalAppDependencies = staticCompositionLocalOf<AppDependencies> {
    error("LocalAppDependencies is not provided")
}
