/*
 * Shows the connection status, the Connect/Disconnect button and the current speeds, with links to
 * Settings and Bandwidth. Everything here is read from the app state. The button only calls
 * toggleConnection, and the callbacks set on the state turn that into service commands.
 */
package org.landara.lite.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.landara.lite.ui.LandaRaAppState
import org.landara.lite.ui.Screen
import org.landara.lite.ui.theme.ConnectionState
import org.landara.lite.ui.theme.JetBrainsMonoFontFamily
import org.landara.lite.ui.theme.LandaRaColors

@Composable
fun HomeScreen(appState: LandaRaAppState) {
    val state = appState.connectionState
    ScreenFrame("LandaRa Lite", onBack = null) {
        // Each ConnectionState gets a text and a colour. For Error, the text shown is the message
        // the service broadcast.
        val (status, color) = when (state) {
            is ConnectionState.Disconnected -> "Disconnected" to LandaRaColors.textSecondary
            is ConnectionState.Connecting -> "Connecting…" to LandaRaColors.statusAmber
            is ConnectionState.Connected -> "Connected" to LandaRaColors.jade
            is ConnectionState.Error -> state.message to LandaRaColors.statusRed
        }
        Text(status, color = color, fontSize = 20.sp)

        // Connecting counts as connected here, so a connection attempt already under way shows
        // Disconnect and can be stopped.
        val connected = state is ConnectionState.Connected || state is ConnectionState.Connecting
        Button(
            onClick = { appState.toggleConnection() },
            colors = ButtonDefaults.buttonColors(
                containerColor = if (connected) LandaRaColors.surface2 else LandaRaColors.jade,
                contentColor = if (connected) LandaRaColors.textPrimary else LandaRaColors.black
            )
        ) { Text(if (connected) "Disconnect" else "Connect") }

        // Shows the preformatted speed strings as they are, in a monospaced font so the digits
        // line up.
        Text("↓ ${appState.downloadSpeed}   ↑ ${appState.uploadSpeed}",
            color = LandaRaColors.textPrimary, fontFamily = JetBrainsMonoFontFamily)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { appState.navigateTo(Screen.Settings) }) { Text("Settings") }
            OutlinedButton(onClick = { appState.navigateTo(Screen.Bandwidth) }) { Text("Bandwidth") }
        }
    }
}
