/*
 * Shows the three transport switches, the stored custom bridges and a clipboard import. The import
 * hands the clipboard's lines to the state's onImportBridges callback.
 */
package org.landara.lite.ui.screens

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.sp
import org.landara.lite.ui.LandaRaAppState
import org.landara.lite.ui.theme.JetBrainsMonoFontFamily
import org.landara.lite.ui.theme.LandaRaColors

@Composable
fun BridgeScreen(appState: LandaRaAppState) {
    val clipboard = LocalClipboardManager.current
    ScreenFrame("Bridges", onBack = { appState.navigateBack() }) {
        // The switches only call the state's update functions. What gets stored or restarted is
        // decided by the callbacks set on the state.
        SwitchRow("Snowflake", appState.isSnowflakeEnabled) { appState.updateSnowflake(it) }
        SwitchRow("obfs4", appState.isObfs4Enabled) { appState.updateObfs4(it) }
        SwitchRow("WebTunnel", appState.isWebTunnelEnabled) { appState.updateWebTunnel(it) }

        Caption("Custom bridges")
        appState.customBridges.forEach {
            Text(it, color = LandaRaColors.textPrimary, fontFamily = JetBrainsMonoFontFamily, fontSize = 11.sp)
        }
        // A clipboard with no text becomes an empty string, and if no import callback is set the
        // tap does nothing.
        OutlinedButton(onClick = {
            val text = clipboard.getText()?.text.orEmpty()
            appState.onImportBridges?.invoke(text.lines())
        }) { Text("Import from clipboard") }
    }
}
