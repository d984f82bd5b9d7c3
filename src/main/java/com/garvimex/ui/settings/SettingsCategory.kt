/*
 * Defines the fixed set of settings sections and the Compose pieces that draw the settings sidebar
 * and the header above a section. SettingsCategoryNav lists every enum entry, highlights the one
 * equal to selected and reports clicks through onSelect. It holds no selection state of its own,
 * so the highlight moves only when the caller passes the new value back in. SettingsCategoryHeader
 * shows one category's translated title and description. toSettingsCategory maps an onboarding
 * target to the section that contains it, and every composable takes isDark to choose its DS
 * colours.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_cable
import eclerkmp.common.generated.resources.ic_calendar
import eclerkmp.common.generated.resources.ic_info
import eclerkmp.common.generated.resources.ic_layers
import eclerkmp.common.generated.resources.ic_nav_device
import eclerkmp.common.generated.resources.ic_refresh
import eclerkmp.common.generated.resources.ic_thermostat
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** Settings categories, each with a title key, a description key and an icon. */
enum class SettingsCategory(
    val titleKey: TrKey,
    val descKey: TrKey,
    val iconRes: DrawableResource,
) {
    /**
     * Declaration order matters: the sidebar iterates entries, so reordering these constants
     * reorders the navigation list.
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
    System(
        TrKey.SETTINGS_CAT_SYSTEM,
        TrKey.SETTINGS_CAT_SYSTEM_DESC,
        Res.drawable.ic_info,
    ),
}

/**
 * Three interface-related targets (UI mode, appearance, language) all collapse to Interface, while
 * any target not listed here falls to else and yields null, so callers get no category for it and
 * must handle the nullable result.
 */
fun ProOnboardingTarget.toSettingsCategory(): SettingsCategory? = when (this) {
    ProOnboardingTarget.SettingsUiMode,
    ProOnboardingTarget.SettingsAppearance,
    ProOnboardingTarget.SettingsLanguage -> SettingsCategory.Interface
    ProOnboardingTarget.SettingsUnits -> SettingsCategory.Units
    ProOnboardingTarget.SettingsDateFormat -> SettingsCategory.DateTime
    ProOnboardingTarget.SettingsDiagnostics -> SettingsCategory.System
    else -> null
}

@Composable
fun SettingsCategoryNav(
    selected: SettingsCategory,
    onSelect: (SettingsCategory) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Remembered so the scroll position survives recomposition; verticalScroll lets the
    // fixed-width column scroll when the title plus seven rows exceed the available height.
    val scroll = rememberScrollState()
    Column(
        modifier
            .width(232.dp)
            .fillMaxHeight()
            .padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 8.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            t(TrKey.SETTINGS_TITLE),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Each row recomputes its colours from selected and its own hover state on every
        // recomposition.
        SettingsCategory.entries.forEach { category ->
            val isSelected = category == selected
            // Keyed by category so each row keeps its own interaction source across
            // recompositions; the same instance feeds hoverable and clickable, so hover tracking
            // and clicks share one source.
            val interaction = remember(category) { MutableInteractionSource() }
            val hovered by interaction.collectIsHoveredAsState()
            // Selection wins over hover: a selected row keeps its selected background while
            // hovered, and only unselected rows show the hover background. In dark mode the
            // selected fill is blue600 at 22% alpha over the surface rather than an opaque colour.
            val bg = when {
                isSelected -> if (isDark) DS.blue600.copy(alpha = 0.22f) else DS.blue50
                hovered -> DS.buttonSecondaryBaseBg(isDark)
                else -> DS.surface(isDark)
            }
            // Foreground is shared by icon and label and depends only on selection, so hovering
            // changes the background but not the text colour.
            val fg = if (isSelected) (if (isDark) DS.blue400 else DS.blue700) else DS.textSub(isDark)
            // Clicking runs onSelect even for the row that is already selected. With indication
            // set to null there is no ripple, so the background change above is the only hover
            // feedback.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(Radius.controlShape)
                    .background(bg, Radius.controlShape)
                    .hoverable(interaction)
                    .clickable(interactionSource = interaction, indication = null, onClick = { onSelect(category) })
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // contentDescription is null because the text label beside the icon already names
                // the row.
                Icon(
                    painter = painterResource(category.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = fg,
                )
                Text(
                    t(category.titleKey),
                    color = fg,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Shows the section's translated title above its muted description, with 4dp between them and 4dp
 * below.
 */
@Composable
fun SettingsCategoryHeader(category: SettingsCategory, isDark: Boolean) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            t(category.titleKey),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            t(category.descKey),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Displays message exactly as passed, without running it through t, so the caller supplies already
 * translated text.
 */
@Composable
fun SettingsEmptyState(message: String, isDark: Boolean) {
    Text(
        message,
        modifier = Modifier.padding(vertical = 12.dp),
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.bodyMedium,
    )
}
