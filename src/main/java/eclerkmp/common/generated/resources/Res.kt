/*
 * Maps each icon name to a Compose DrawableResource whose one unqualified item points at
 * drawable/<name>.png. Each accessor builds its resource lazily on first use and reuses it
 * afterwards. The file-level opt-in is needed because the DrawableResource and ResourceItem
 * constructors belong to the internal resource API.
 */
@file:OptIn(InternalResourceApi::class)

package eclerkmp.common.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The app's resource accessors, written by hand (no resource code generator runs in this build).
 * Each drawable is a PNG under resources/drawable/, loaded from the classpath.
 */
object Res {
    /**
     * An empty object that only serves as the receiver for the extension properties below, so
     * icons read as Res.drawable.ic_check.
     */
    object drawable
}

/**
 * For example, "ic_check" gives the id "drawable:ic_check" and the path "drawable/ic_check.png".
 */
private fun icon(name: String): DrawableResource =
    DrawableResource("drawable:$name", setOf(ResourceItem(emptySet(), "drawable/$name.png", -1, -1)))

val Res.drawable.ic_alert_triangle: DrawableResource by lazy { icon("ic_alert_triangle") }
val Res.drawable.ic_cable: DrawableResource by lazy { icon("ic_cable") }
val Res.drawable.ic_calendar: DrawableResource by lazy { icon("ic_calendar") }
val Res.drawable.ic_check: DrawableResource by lazy { icon("ic_check") }
val Res.drawable.ic_chevron_down: DrawableResource by lazy { icon("ic_chevron_down") }
val Res.drawable.ic_close: DrawableResource by lazy { icon("ic_close") }
val Res.drawable.ic_download: DrawableResource by lazy { icon("ic_download") }
val Res.drawable.ic_info: DrawableResource by lazy { icon("ic_info") }
val Res.drawable.ic_layers: DrawableResource by lazy { icon("ic_layers") }
val Res.drawable.ic_nav_device: DrawableResource by lazy { icon("ic_nav_device") }
val Res.drawable.ic_refresh: DrawableResource by lazy { icon("ic_refresh") }
val Res.drawable.ic_thermostat: DrawableResource by lazy { icon("ic_thermostat") }
