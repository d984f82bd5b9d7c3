// Stand-in for Android's LocalConfiguration on desktop: Compose for desktop has no such local.
// Only screenHeightDp is provided, taken from the desktop screen size (AWT logical pixels, which
// match dp at the default density); headless runs get a fixed fallback.
package androidx.compose.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

class DesktopConfiguration(val screenHeightDp: Int)

private const val FALLBACK_SCREEN_HEIGHT_DP = 800

private fun desktopScreenHeightDp(): Int =
    if (GraphicsEnvironment.isHeadless()) FALLBACK_SCREEN_HEIGHT_DP
    else runCatching { Toolkit.getDefaultToolkit().screenSize.height }.getOrNull()?.takeIf { it > 0 }
        ?: FALLBACK_SCREEN_HEIGHT_DP

val LocalConfiguration: ProvidableCompositionLocal<DesktopConfiguration> =
    staticCompositionLocalOf { DesktopConfiguration(desktopScreenHeightDp()) }
