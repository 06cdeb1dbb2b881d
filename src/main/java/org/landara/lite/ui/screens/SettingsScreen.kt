/*
 * Shows the settings switches, links to Bridges and App selection, and a list of app icons with
 * the current one ticked.
 */
package org.landara.lite.ui.screens

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.landara.lite.ui.LandaRaAppState
import org.landara.lite.ui.Screen
import org.landara.lite.ui.theme.LandaRaColors
import org.landara.lite.util.IconSwitcher

@Composable
fun SettingsScreen(appState: LandaRaAppState) {
    val context = LocalContext.current
    ScreenFrame("Settings", onBack = { appState.navigateBack() }) {
        // Each switch only updates the state. Storage and service work happen in the callbacks set
        // on the state.
        SwitchRow("VPN mode", appState.isVpnMode) { appState.updateVpnMode(it) }
        SwitchRow("Kill switch", appState.isKillSwitchEnabled) { appState.updateKillSwitch(it) }
        SwitchRow("Auto-start", appState.isAutoStart) { appState.updateAutoStart(it) }
        SwitchRow("Kindness mode", appState.isKindnessEnabled) { appState.updateKindness(it) }
        OutlinedButton(onClick = { appState.navigateTo(Screen.Bridges) }) { Text("Bridges") }
        OutlinedButton(onClick = { appState.navigateTo(Screen.AppSelection) }) { Text("App selection") }

        Caption("App icon")
        // An entry is ticked when its key equals the stored currentIcon key.
        IconSwitcher.AppIcon.entries.forEach { icon ->
            val current = icon.key == appState.currentIcon
            TextButton(onClick = {
                IconSwitcher(context).switchTo(icon)
                appState.updateCurrentIcon(icon.key)
            }) {
                Text(if (current) "✓ ${icon.label}" else icon.label,
                    color = if (current) LandaRaColors.jade else LandaRaColors.textPrimary)
            }
        }
    }
}
