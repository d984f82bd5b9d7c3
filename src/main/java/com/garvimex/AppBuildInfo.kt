/*
 * Holds product and version metadata; build-specific values are read from generated constants on
 * each access, and an update manifest URL is derived for the detected desktop OS.
 */
package com.garvimex

import com.garvimex.update.DesktopOs
import com.garvimex.update.canonicalUpdateManifestUrl

object AppBuildInfo {
    const val PRODUCT_NAME: String = "Eclerk 2.0"
    const val VERSION_BASE: String = "2.0"
    val versionBuild: String get() = GeneratedBuildInfo.VERSION_BUILD
    val buildDate: String get() = GeneratedBuildInfo.BUILD_DATE
    val updateManifestUrl: String get() = GeneratedBuildInfo.UPDATE_MANIFEST_URL

    fun updateManifestUrlForCurrentPlatform(): String = canonicalUpdateManifestUrl(DesktopOs.detect())
}
