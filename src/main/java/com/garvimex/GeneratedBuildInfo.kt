/*
 * Compile-time build constants read by AppBuildInfo, visible only inside this module.
 */
package com.garvimex

internal object GeneratedBuildInfo {
    const val VERSION_BUILD: String = "2.0.1.6.429bf6a"
    const val BUILD_DATE: String = "22.10.2026"
    const val UPDATE_MANIFEST_URL: String =
        "https://downloads.example/apps/eclerk-20/update/update.json"
}
