/*
 * Renders the settings panel for app updates: a status card with an auto-check switch, a check
 * button and the last-check time, and a history card listing changelog entries. When
 * AppUpdate.isSupported() is false, only a notice card is drawn. Otherwise the first composition
 * launches a catalog fetch. refreshCatalog marks loading, publishes Checking, awaits
 * AppUpdate.fetchUpdateCatalog and passes the result to applyCatalog, which keeps the manifest and
 * error locally and forwards an UpdateCheckResult to UpdateUiCoordinator. The status line reads
 * back from UpdateUiCoordinator.settingsStatus, so it shows whatever that flow holds, not only
 * checks started here.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.AppBuildInfo
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.DsSwitch
import com.garvimex.update.AppUpdate
import com.garvimex.update.SettingsUpdateStatus
import com.garvimex.update.UpdateCatalogResult
import com.garvimex.update.UpdateChangelogEntry
import com.garvimex.update.UpdateCheckResult
import com.garvimex.update.UpdateHistoryEntries
import com.garvimex.update.UpdateManifest
import com.garvimex.update.UpdatePrefs
import com.garvimex.update.UpdateUiCoordinator
import eclerkmp.common.generated.resources.Res
import eclerkmp.common.generated.resources.ic_alert_triangle
import eclerkmp.common.generated.resources.ic_check
import eclerkmp.common.generated.resources.ic_chevron_down
import eclerkmp.common.generated.resources.ic_close
import eclerkmp.common.generated.resources.ic_download
import eclerkmp.common.generated.resources.ic_refresh
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun SettingsUpdatesSection(isDark: Boolean) {
    // Returns before any state is remembered or any fetch is launched, so on unsupported platforms
    // the notice card is the whole section.
    if (!AppUpdate.isSupported()) {
        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(t(TrKey.SETTINGS_UPDATES_SECTION), isDark = isDark)
            Text(
                text = t(TrKey.SETTINGS_UPDATES_NOT_SUPPORTED),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }
    // The scope is bound to this composition, so a fetch started by refreshCatalog is cancelled if
    // the section leaves the screen mid-request.
    val scope = rememberCoroutineScope()
    val lang = LocalAppLanguage.current
    // Chooses which language ChangelogEntryRow asks for in release notes; every language other
    // than EN is treated as non-English.
    val isEn = lang == AppLanguage.EN
    // Seeded once from UpdatePrefs. After that only the switch changes it, and the switch writes
    // both this state and the prefs so the two stay in step.
    var autoCheck by remember { mutableStateOf(UpdatePrefs.autoCheckEnabled()) }
    // Status is shared coordinator state rather than local state; collectAsState recomposes this
    // section on each value the flow emits.
    val status by UpdateUiCoordinator.settingsStatus.collectAsState()
    // This screen never computes the timestamp itself. applyCatalog re-reads it from prefs after
    // every fetch, so the label shows whatever the fetch path stored.
    var lastCheckMs by remember { mutableStateOf(UpdatePrefs.lastCheckEpochMs()) }
    // Stays null until the first Ok result, and the history card uses null to pick its fallback
    // branches. No branch resets it to null, so a later Offline or Failed result keeps the last
    // manifest on screen.
    var catalogManifest by remember { mutableStateOf<UpdateManifest?>(null) }
    var historyLoading by remember { mutableStateOf(false) }
    // Holds only a Failed message. Ok and Offline both clear it, so the history card says
    // "unavailable" only after a real failure, never when merely offline.
    var historyError by remember { mutableStateOf<String?>(null) }

    // Maps a catalog result onto the coordinator's check result: Ok becomes Available or UpToDate,
    // Offline becomes SkippedOffline, and Failed becomes Failed with the same message. lastCheckMs
    // is refreshed first, whatever the outcome.
    fun applyCatalog(result: UpdateCatalogResult, showDialogIfAvailable: Boolean) {
        lastCheckMs = UpdatePrefs.lastCheckEpochMs()
        when (result) {
            is UpdateCatalogResult.Ok -> {
                catalogManifest = result.manifest
                historyError = null
                val checkResult = if (result.updateAvailable) {
                    UpdateCheckResult.Available(result.manifest)
                } else {
                    UpdateCheckResult.UpToDate
                }
                // The dialog flag reaches the coordinator as true only when the caller asked for
                // it and an update exists. For example, Check now with an up-to-date catalog
                // passes false.
                if (showDialogIfAvailable && result.updateAvailable) {
                    UpdateUiCoordinator.applyCheckResult(checkResult, showDialogIfAvailable = true)
                } else {
                    UpdateUiCoordinator.applyCheckResult(checkResult, showDialogIfAvailable = false)
                }
            }
            // Offline leaves catalogManifest untouched, so history fetched earlier stays visible.
            UpdateCatalogResult.Offline -> {
                historyError = null
                UpdateUiCoordinator.applyCheckResult(UpdateCheckResult.SkippedOffline, false)
            }
            is UpdateCatalogResult.Failed -> {
                historyError = result.message
                UpdateUiCoordinator.applyCheckResult(
                    UpdateCheckResult.Failed(result.message),
                    showDialogIfAvailable = false,
                )
            }
        }
    }

    // historyLoading stays true for the whole fetch, which disables both buttons. Checking is
    // published before the suspending call so the status row switches at once. If the fetch call
    // throws, the lines after it do not run.
    fun refreshCatalog(showDialogIfAvailable: Boolean) {
        scope.launch {
            historyLoading = true
            UpdateUiCoordinator.setSettingsStatus(SettingsUpdateStatus.Checking)
            applyCatalog(AppUpdate.fetchUpdateCatalog(), showDialogIfAvailable)
            historyLoading = false
        }
    }

    // The Unit key runs this once per entry into composition, not on recomposition. The automatic
    // refresh never asks for the update dialog; only the buttons do.
    LaunchedEffect(Unit) {
        refreshCatalog(showDialogIfAvailable = false)
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(t(TrKey.SETTINGS_UPDATES_SECTION), isDark = isDark)
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_NUMBER), AppBuildInfo.versionBuild, isDark)
                Spacer(Modifier.height(Dimens.sm))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight lets the label column take the leftover width, so long hint text
                    // wraps instead of pushing the switch off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            t(TrKey.SETTINGS_UPDATES_AUTO),
                            color = DS.textPrimary(isDark),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            t(TrKey.SETTINGS_UPDATES_AUTO_HINT),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    DsSwitch(
                        checked = autoCheck,
                        onCheckedChange = { enabled ->
                            autoCheck = enabled
                            UpdatePrefs.setAutoCheckEnabled(enabled)
                        },
                        isDark = isDark,
                    )
                }
                Spacer(Modifier.height(Dimens.sm))
                // Idle draws nothing. Every other state draws one icon-and-text row followed by an
                // xs spacer, so spacing before the last-check line is the same in each case.
                when (val st = status) {
                    SettingsUpdateStatus.Idle -> Unit
                    SettingsUpdateStatus.Checking -> {
                        UpdateStatusRow(
                            icon = Res.drawable.ic_refresh,
                            text = t(TrKey.SETTINGS_UPDATES_CHECKING),
                            color = DS.blue600,
                            isDark = isDark,
                        )
                        Spacer(Modifier.height(Dimens.xs))
                    }
                    SettingsUpdateStatus.UpToDate -> {
                        UpdateStatusRow(
                            icon = Res.drawable.ic_check,
                            text = t(TrKey.SETTINGS_UPDATES_UP_TO_DATE),
                            color = DS.green600,
                            isDark = isDark,
                        )
                        Spacer(Modifier.height(Dimens.xs))
                    }
                    is SettingsUpdateStatus.Available -> {
                        UpdateStatusRow(
                            icon = Res.drawable.ic_download,
                            text = t(TrKey.SETTINGS_UPDATES_AVAILABLE, st.versionSemver),
                            color = DS.blue600,
                            isDark = isDark,
                        )
                        Spacer(Modifier.height(Dimens.xs))
                    }
                    SettingsUpdateStatus.Offline -> {
                        UpdateStatusRow(
                            icon = Res.drawable.ic_alert_triangle,
                            text = t(TrKey.SETTINGS_UPDATES_NO_NETWORK),
                            color = DS.warningAmber,
                            isDark = isDark,
                        )
                        Spacer(Modifier.height(Dimens.xs))
                    }
                    is SettingsUpdateStatus.Error -> {
                        UpdateStatusRow(
                            icon = Res.drawable.ic_close,
                            text = t(TrKey.SETTINGS_UPDATES_ERROR, st.message),
                            color = DS.red600,
                            isDark = isDark,
                        )
                        Spacer(Modifier.height(Dimens.xs))
                    }
                }
                // With no recorded check, formatLastCheck yields a dash, so this line always has
                // text.
                Text(
                    t(TrKey.SETTINGS_UPDATES_LAST_CHECK, formatLastCheck(lastCheckMs)),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(Dimens.sm))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while a check is publishing Checking or a fetch from this screen is
                    // in flight, which stops overlapping fetches. A Checking status published
                    // elsewhere also disables it.
                    SecondaryButton(
                        text = t(TrKey.SETTINGS_UPDATES_CHECK_NOW),
                        onClick = { refreshCatalog(showDialogIfAvailable = true) },
                        isDark = isDark,
                        enabled = status !is SettingsUpdateStatus.Checking && !historyLoading,
                    )
                    // Shown only while the status is Available. Its click runs the same fetch with
                    // the dialog flag set, so any install dialog appears through applyCatalog and
                    // the coordinator rather than directly from here.
                    if (status is SettingsUpdateStatus.Available) {
                        PrimaryButton(
                            text = t(TrKey.UPDATE_DIALOG_INSTALL),
                            onClick = { refreshCatalog(showDialogIfAvailable = true) },
                            enabled = status !is SettingsUpdateStatus.Checking && !historyLoading,
                        )
                    }
                }
            }
        }

        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(t(TrKey.SETTINGS_UPDATES_HISTORY), isDark = isDark)
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                // Branch order matters. The "checking" text appears only while loading with no
                // manifest yet. Once a manifest exists, later refreshes keep the list visible
                // instead of blanking it.
                when {
                    historyLoading && catalogManifest == null -> {
                        Text(
                            t(TrKey.SETTINGS_UPDATES_CHECKING),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    catalogManifest == null -> {
                        // Without a catalog, forDisplay(null) supplies whatever entries are
                        // available locally. If that list is empty, a single line tells a failure
                        // apart from simply having no history.
                        val fallback = UpdateHistoryEntries.forDisplay(null)
                        if (fallback.isEmpty()) {
                            Text(
                                text = if (historyError != null) {
                                    t(TrKey.SETTINGS_UPDATES_HISTORY_UNAVAILABLE)
                                } else {
                                    t(TrKey.SETTINGS_UPDATES_HISTORY_EMPTY)
                                },
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // Entries exist but the fetch failed, so a small notice sits above the
                            // local list to flag that it may be incomplete.
                            if (historyError != null) {
                                Text(
                                    t(TrKey.SETTINGS_UPDATES_HISTORY_UNAVAILABLE),
                                    modifier = Modifier.padding(bottom = 8.dp),
                                    color = DS.textMuted(isDark),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Dividers go only between entries, and only the first entry
                                // starts expanded. For three entries that gives two dividers and
                                // one open row.
                                fallback.forEachIndexed { index, entry ->
                                    if (index > 0) {
                                        HorizontalDivider(color = DS.border(isDark))
                                    }
                                    ChangelogEntryRow(
                                        entry = entry,
                                        isEn = isEn,
                                        isDark = isDark,
                                        initiallyExpanded = index == 0,
                                    )
                                }
                            }
                        }
                    }
                    else -> {
                        // The same rendering as the fallback list, but built from the fetched
                        // manifest.
                        val entries = UpdateHistoryEntries.forDisplay(catalogManifest)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            entries.forEachIndexed { index, entry ->
                                if (index > 0) {
                                    HorizontalDivider(color = DS.border(isDark))
                                }
                                ChangelogEntryRow(
                                    entry = entry,
                                    isEn = isEn,
                                    isDark = isDark,
                                    initiallyExpanded = index == 0,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One collapsible changelog row. Tapping the header toggles the notes, and the chevron rotates to
 * match.
 */
@Composable
private fun ChangelogEntryRow(
    entry: UpdateChangelogEntry,
    isEn: Boolean,
    isDark: Boolean,
    initiallyExpanded: Boolean,
) {
    // Keyed on the version, so if this slot is reused for another entry the expanded flag resets
    // to initiallyExpanded instead of carrying over. Taps survive ordinary recomposition.
    var expanded by remember(entry.versionSemver) { mutableStateOf(initiallyExpanded) }
    // Notes are fetched once per composition, and the three-way choice below decides how they are
    // shown.
    val notes = entry.releaseNotes(isEn)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    entry.displayVersion(),
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // publishedAt is shown as given, with no date parsing, and is skipped when blank,
                // so the header holds only the version.
                if (entry.publishedAt.isNotBlank()) {
                    Text(
                        entry.publishedAt,
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The icon is rotated rather than swapped for another, and 180 degrees turns the down
            // chevron into an up one while the row is open.
            Icon(
                painter = painterResource(Res.drawable.ic_chevron_down),
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .rotate(if (expanded) 180f else 0f),
                tint = DS.textMuted(isDark),
            )
        }
        // Expanded shows the notes, or a muted placeholder when they are blank. Collapsed with
        // notes shows a hint to expand. Collapsed without notes shows the placeholder directly,
        // since expanding would reveal nothing more.
        if (expanded) {
            Text(
                text = if (notes.isBlank()) t(TrKey.SETTINGS_UPDATES_HISTORY_NO_NOTES) else notes,
                color = if (notes.isBlank()) DS.textMuted(isDark) else DS.textSub(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (notes.isNotBlank()) {
            Text(
                t(TrKey.SETTINGS_UPDATES_HISTORY_EXPAND_HINT),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            Text(
                t(TrKey.SETTINGS_UPDATES_HISTORY_NO_NOTES),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun UpdateStatusRow(
    icon: DrawableResource,
    text: String,
    color: Color,
    isDark: Boolean,
) {
    // Only green600 is swapped, and only in dark theme: an UpToDate row in dark theme draws in
    // green400. Blue, amber and red pass through unchanged.
    val displayColor = if (color == DS.green600 && isDark) DS.green400 else color
    // Top alignment keeps the icon beside the first line when a long message, such as an error
    // text, wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = displayColor,
        )
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = displayColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Returns a dash for zero or negative values, which stand for "never checked". Otherwise the time
 * is formatted day.month.year with a 24-hour clock, in the default locale and time zone. A fresh
 * SimpleDateFormat is built on each call because that class is not thread-safe to share.
 */
private fun formatLastCheck(ms: Long): String {
    if (ms <= 0L) return "—"
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    return fmt.format(Date(ms))
}
