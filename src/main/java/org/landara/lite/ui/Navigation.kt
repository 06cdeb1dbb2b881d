/*
 * Shows whichever screen the shared app state currently selects, cross-fading over 200 ms when
 * that selection changes; every screen receives the same state object.
 */
package org.landara.lite.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import org.landara.lite.ui.screens.AppSelectionScreen
import org.landara.lite.ui.screens.BandwidthScreen
import org.landara.lite.ui.screens.BridgeScreen
import org.landara.lite.ui.screens.HomeScreen
import org.landara.lite.ui.screens.SettingsScreen

@Composable
fun LandaRaNavigation(
    appState: LandaRaAppState
) {
    // Content must switch on the lambda's screen, not appState.currentScreen, so the outgoing
    // screen keeps rendering during the fade.
    Crossfade(
        targetState = appState.currentScreen,
        animationSpec = tween(200),
        label = "screenTransition"
    ) { screen ->
        when (screen) {
            Screen.Home -> HomeScreen(appState)
            Screen.Settings -> SettingsScreen(appState)
            Screen.Bridges -> BridgeScreen(appState)
            Screen.Bandwidth -> BandwidthScreen(appState)
            Screen.AppSelection -> AppSelectionScreen(appState)
        }
    }
}
