/*
 * Lists the installed apps with a routing switch for each, under one switch that chooses between
 * the two routing modes. Every change is written to AppSelectionManager at once, and the switches
 * keep local Compose state so they redraw without reading storage again.
 */
package org.landara.lite.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import org.landara.lite.service.AppSelectionManager
import org.landara.lite.service.RoutingMode
import org.landara.lite.ui.LandaRaAppState

@Composable
fun AppSelectionScreen(appState: LandaRaAppState) {
    val context = LocalContext.current
    // The manager and the app list are kept across recompositions. The list is read once, when the
    // screen enters the composition.
    val manager = remember { AppSelectionManager(context) }
    val apps = remember { manager.getInstalledApps() }
    var mode by remember { mutableStateOf(manager.getRoutingMode()) }

    ScreenFrame("App selection", onBack = { appState.navigateBack() }) {
        SwitchRow("Only selected apps use Tor", mode == RoutingMode.SELECTED_ONLY) {
            mode = if (it) RoutingMode.SELECTED_ONLY else RoutingMode.ALL
            // The new mode is stored first. Because the rows' state is keyed on mode, each row
            // then re-reads its value for that mode.
            manager.setMode(mode)
        }
        Caption(if (mode == RoutingMode.ALL) "All apps use Tor except those switched off" else "Only apps switched on use Tor")
        apps.forEach { app ->
            // Read again when the mode changes, since each mode keeps its own set.
            var routed by remember(mode) { mutableStateOf(manager.isAppTorRouted(app.packageName)) }
            SwitchRow(app.appName, routed) {
                manager.setAppTorRouted(app.packageName, it)
                // The local state is set after storing, so the switch follows the tap without
                // another read.
                routed = it
            }
        }
    }
}
