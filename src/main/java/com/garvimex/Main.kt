/*
 * Starts the desktop program and draws its main window. main builds one DeviceManager from the
 * simulated-logger system properties, binds it to MassConfigWriteController and wraps it in
 * AppDependencies before the window exists, so every recomposition reuses that instance. AppRoot
 * collects appearance, language, UI mode and the pending update manifest as Compose state and
 * hands them down as composition locals. It switches between three screens with a tab row.
 * DeviceScreen shows the live device or else the offline one, and swaps the config card for legacy
 * calibration on request.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.garvimex.common.InterfaceSettings
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.device.masswrite.MassConfigWriteHost
import com.garvimex.device.ui.DeviceConfigCard
import com.garvimex.hid.DeviceManager
import com.garvimex.stub.SimulatedLoggers
import com.garvimex.theme.ActionToastHost
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.ui.report.DataScreen
import com.garvimex.ui.settings.SettingsScreen
import com.garvimex.update.UpdateAvailableDialog
import com.garvimex.update.UpdateUiCoordinator

fun main() {
    // This runs outside the application block, so the manager and its mass-write binding are
    // created once per process rather than once per composition.
    val manager = DeviceManager(SimulatedLoggers.fromSystemProperties())
    MassConfigWriteController.attach(manager)
    val deps = AppDependencies(manager)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = AppBuildInfo.PRODUCT_NAME,
            state = rememberWindowState(width = 1280.dp, height = 860.dp),
        ) {
            // The same AppDependencies object is passed in here and also provided to the tree as
            // LocalAppDependencies inside AppRoot.
            AppRoot(deps)
        }
    }
}

/**
 * AppRoot draws one tab per entry in declaration order, so reordering or adding entries changes
 * the tab row directly, and the when over screen must gain a branch for each new entry.
 */
enum class AppScreen(val titleKey: TrKey) {
    DEVICE(TrKey.NAV_DEVICE),
    DATA(TrKey.NAV_DATA),
    SETTINGS(TrKey.NAV_SETTINGS),
}

@OptIn(InternalComposeUiApi::class)
@Composable
fun AppRoot(deps: AppDependencies) {
    // collectAsState turns each settings flow into Compose state, so changing a setting anywhere
    // recomposes the whole window with the new colors, language or mode.
    val isDark by InterfaceSettings.isDark.collectAsState()
    val language by InterfaceSettings.language.collectAsState()
    val uiMode by InterfaceSettings.uiMode.collectAsState()
    val updateManifest by UpdateUiCoordinator.dialogManifest.collectAsState()
    // The chosen tab lives only in this composition and is not written to settings, so every start
    // opens on DEVICE.
    var screen by remember { mutableStateOf(AppScreen.DEVICE) }
    // The Unit key makes the update check run once when AppRoot enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) { startupUpdateCheck() }

    MaterialTheme(colorScheme = if (isDark) darkColorScheme() else lightColorScheme()) {
        // Every screen below reads language, dependencies and dark mode from these locals, so
        // anything drawn outside this provider falls back to the locals' defaults.
        CompositionLocalProvider(
            LocalAppLanguage provides language,
            LocalAppDependencies provides deps,
            // Screens that follow isSystemInDarkTheme() take the chosen appearance.
            LocalSystemTheme provides if (isDark) SystemTheme.Dark else SystemTheme.Light,
        ) {
            Surface(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize().padding(12.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The current tab is drawn as the primary button and the others as
                            // secondary; clicking the current tab sets the same value and changes
                            // nothing.
                            AppScreen.entries.forEach { s ->
                                if (s == screen) {
                                    CompactPrimaryButton(text = t(s.titleKey), onClick = { screen = s })
                                } else {
                                    CompactSecondaryButton(text = t(s.titleKey), onClick = { screen = s }, isDark = isDark)
                                }
                            }
                        }
                        // The UI mode is read by the screens outside composition state, so a change recreates them.
                        key(uiMode) {
                            // The when is exhaustive over AppScreen, so only the selected screen
                            // is in composition and the others lose their remembered state when
                            // the user leaves them.
                            when (screen) {
                                AppScreen.DEVICE -> DeviceScreen(deps.manager, isDark)
                                AppScreen.DATA -> DataScreen(isDark)
                                AppScreen.SETTINGS -> SettingsScreen(isDark)
                            }
                        }
                    }
                    // Drawn after the Column in the same Box, so toasts lie on top of whichever
                    // screen is shown.
                    ActionToastHost(isDark)
                }
                // Placed after the Box, so the mass-write host is drawn after the screens and
                // toasts.
                MassConfigWriteHost(isDark)
                // The dialog exists only while the coordinator holds a manifest; dismissing clears
                // it there, and the next null emission removes the dialog.
                updateManifest?.let { m ->
                    UpdateAvailableDialog(m, isDark, onDismiss = { UpdateUiCoordinator.dismissDialog() })
                }
            }
        }
    }
}

/** The connected logger's card (or the last known one, read-only) and, for a legacy logger, its calibration. */
@Composable
fun DeviceScreen(manager: DeviceManager, isDark: Boolean) {
    val live by manager.deviceFlow.collectAsState()
    val offline by manager.ecl.offlineDevice.collectAsState()
    // The live device wins whenever both are present; the offline copy is shown only while nothing
    // is connected, for example after unplugging once a last known device exists.
    val device = live ?: offline
    var showCalibration by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        // return@Column leaves only the Column's content lambda, so with no device the screen
        // shows just the muted message.
        if (device == null) {
            Text(t(TrKey.DEVICE_NOT_CONNECTED), color = DS.textMuted(isDark))
            return@Column
        }
        // Checked on every recomposition, so the button appears or disappears as soon as the shown
        // device changes.
        val calibrationAllowed = device.eclLegacyCalibrBlock() != null
        if (calibrationAllowed) {
            CompactSecondaryButton(
                text = t(if (showCalibration) TrKey.CONFIG_SECTION_TITLE else TrKey.DEVICE_CALIBRATION),
                onClick = { showCalibration = !showCalibration },
                isDark = isDark,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // The calibration screen scrolls by itself, so it takes the place of the card.
        if (showCalibration && calibrationAllowed) {
            // showCalibration can still be true after switching to a device without a legacy
            // block, so the calibrationAllowed check in the condition falls back to the card
            // instead of calibrating the wrong logger.
            CalibrationScreenLegacy(manager, device)
        } else {
            // Only the card is wrapped in a scrolling Column, so the toggle button above stays in
            // place while the card scrolls.
            Column(Modifier.verticalScroll(rememberScrollState())) { DeviceConfigCard(device, isDark) }
        }
    }
}
