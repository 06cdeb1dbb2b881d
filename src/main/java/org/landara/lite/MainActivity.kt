/*
 * Restores the saved settings and last connection flag into one LandaRaAppState before any UI
 * exists, then wires the state's callbacks and draws the Compose navigation from it. Requests from
 * the UI travel one way, as explicit service intents or preference writes made in the callbacks.
 * Results come back the other way, as broadcasts that the receiver maps onto the same state.
 * Compose redraws from that state, so the activity never touches views directly. The receiver is
 * registered in onCreate and removed in onDestroy, which ties broadcast delivery to this
 * activity's lifetime.
 */
package org.landara.lite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import org.landara.lite.service.KindnessService
import org.landara.lite.service.TorService
import org.landara.lite.service.TorVpnService
import org.landara.lite.tor.BridgeConfig
import org.landara.lite.ui.LandaRaAppState
import org.landara.lite.ui.LandaRaNavigation
import org.landara.lite.ui.Screen
import org.landara.lite.ui.theme.ConnectionState
import org.landara.lite.ui.theme.LandaRaTheme
import org.landara.lite.util.IconSwitcher

/**
 * The only activity: loads [LandaRaAppState] from the prefs, joins its callbacks to the services
 * and feeds it the services' broadcasts.
 */
class MainActivity : ComponentActivity() {

    /**
     * One instance per activity. Every screen reads and writes it, and onCreate refills it from
     * storage each time the activity is created.
     */
    private val appState = LandaRaAppState()
    /**
     * Lazy because field initializers run before the activity has a usable Context; the first read
     * happens in loadState, inside onCreate.
     */
    private val prefs by lazy { getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE) }
    private val bridgeConfig by lazy { BridgeConfig(this) }

    // The system's VPN consent dialog; a refusal turns the switch back without calling it again.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startVpn() else appState.isVpnMode = false
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Maps the status string onto a ConnectionState. An absent or unrecognised status
                // becomes Disconnected, and an ERROR without a message shows "Unknown error".
                Constants.ACTION_STATUS_UPDATE -> appState.updateConnectionState(
                    when (intent.getStringExtra(Constants.EXTRA_TOR_STATUS)) {
                        "CONNECTING" -> ConnectionState.Connecting
                        "CONNECTED" -> ConnectionState.Connected
                        "ERROR" -> ConnectionState.Error(intent.getStringExtra("error_message") ?: "Unknown error")
                        else -> ConnectionState.Disconnected
                    }
                )
                Constants.ACTION_BANDWIDTH_UPDATE -> {
                    // Read once because the same value feeds both the formatted speed and the
                    // graph sample.
                    val speedDown = intent.getLongExtra(Constants.EXTRA_SPEED_DOWN, 0)
                    appState.updateBandwidth(
                        TorService.formatSpeed(intent.getLongExtra(Constants.EXTRA_SPEED_UP, 0)),
                        TorService.formatSpeed(speedDown),
                        formatBytes(intent.getLongExtra(Constants.EXTRA_BYTES_UP, 0)),
                        formatBytes(intent.getLongExtra(Constants.EXTRA_BYTES_DOWN, 0))
                    )
                    // The graph gets the raw number, not the formatted text, so BandwidthScreen
                    // can scale it against the other samples.
                    appState.addSpeedDataPoint(speedDown.toFloat())
                }
                // A broadcast without the extra reads as false, which switches the Kindness row
                // off.
                Constants.ACTION_KINDNESS_UPDATE ->
                    appState.isKindnessEnabled = intent.getBooleanExtra(Constants.EXTRA_KINDNESS_ACTIVE, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadState()
        setCallbacks()

        val filter = IntentFilter().apply {
            addAction(Constants.ACTION_STATUS_UPDATE)
            addAction(Constants.ACTION_BANDWIDTH_UPDATE)
            addAction(Constants.ACTION_KINDNESS_UPDATE)
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app's services
        // can move the state.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)

        onBackPressedDispatcher.addCallback(this) {
            // Back on Home closes the activity. On every other screen it pops to the previous
            // screen.
            if (appState.currentScreen == Screen.Home) finish() else appState.navigateBack()
        }

        setContent { LandaRaTheme { LandaRaNavigation(appState) } }
    }

    override fun onDestroy() {
        // Undoes the registerReceiver from onCreate. Without it, the receiver would outlive a
        // destroyed activity.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    /** Runs before any callback is set, so loading calls none of them. */
    private fun loadState() {
        appState.updateVpnMode(prefs.getBoolean(Constants.PREF_VPN_ENABLED, false))
        appState.updateKillSwitch(KillSwitch.isEnabledInPrefs(this))
        appState.updateAutoStart(prefs.getBoolean(Constants.PREF_AUTO_START, false))
        appState.updateSnowflake(bridgeConfig.isSnowflakeEnabled())
        appState.updateObfs4(bridgeConfig.isObfs4Enabled())
        appState.updateWebTunnel(bridgeConfig.isWebTunnelEnabled())
        appState.updateCustomBridges(bridgeConfig.getCustomBridges())
        appState.updateKindness(KindnessService.isEnabledInPrefs(this))
        appState.updateCurrentIcon(IconSwitcher(this).getCurrentIcon().key)
        // Only a stored true changes the state here. Otherwise the state keeps the initial value
        // appState gave it.
        if (prefs.getBoolean(Constants.PREF_TOR_CONNECTED, false)) {
            appState.updateConnectionState(ConnectionState.Connected)
        }
    }

    private fun setCallbacks() {
        // The callback reads the state after toggleConnection has already changed it, so the new
        // state, not the old one, picks start or stop.
        appState.onConnectToggle = {
            // toggleConnection has already moved the state: Connecting means a connect was asked.
            if (appState.connectionState == ConnectionState.Connecting) {
                startService(serviceIntent(TorService::class.java, Constants.ACTION_START_TOR))
                // In VPN mode, the VPN service is started alongside tor on the same tap.
                if (appState.isVpnMode) startVpn()
            } else {
                startService(serviceIntent(TorService::class.java, Constants.ACTION_STOP_TOR))
                // The VPN service is only told to stop when VPN mode is on, matching the start
                // branch above.
                if (appState.isVpnMode) startService(serviceIntent(TorVpnService::class.java, Constants.ACTION_STOP_VPN))
            }
        }
        appState.onVpnToggle = { enabled ->
            if (enabled) {
                // VpnService.prepare returns an Intent only when the user has not yet granted
                // consent. A null result means the VPN can start at once.
                val consent = VpnService.prepare(this)
                if (consent != null) vpnConsent.launch(consent) else startVpn()
            } else {
                startService(serviceIntent(TorVpnService::class.java, Constants.ACTION_STOP_VPN))
                startService(serviceIntent(TorService::class.java, Constants.ACTION_STOP_VPN))
            }
        }
        appState.onKillSwitchToggle = { KillSwitch.setEnabledInPrefs(this, it) }
        appState.onAutoStartToggle = { prefs.edit().putBoolean(Constants.PREF_AUTO_START, it).apply() }
        // While connected, TorService flips the flag itself and restarts tor with it.
        fun bridgeToggle(toggleAction: String, store: (Boolean) -> Unit): (Boolean) -> Unit = {
            if (appState.connectionState == ConnectionState.Connected) {
                startService(serviceIntent(TorService::class.java, toggleAction))
            } else {
                // When not connected, only the stored flag changes. Tor reads it the next time it
                // starts.
                store(it)
            }
        }
        appState.onSnowflakeToggle = bridgeToggle(Constants.ACTION_TOGGLE_SNOWFLAKE, bridgeConfig::setSnowflakeEnabled)
        appState.onObfs4Toggle = bridgeToggle(Constants.ACTION_TOGGLE_OBFS4, bridgeConfig::setObfs4Enabled)
        // WebTunnel is written straight to BridgeConfig, whatever the connection state.
        appState.onWebTunnelToggle = { bridgeConfig.setWebTunnelEnabled(it) }
        appState.onKindnessToggle = { if (it) KindnessService.start(this) else KindnessService.stop(this) }
        // The list is read back from BridgeConfig after the import, so the screen shows only the
        // lines BridgeConfig kept.
        appState.onImportBridges = { lines ->
            bridgeConfig.parseAndAddBridges(lines.joinToString("\n"))
            appState.updateCustomBridges(bridgeConfig.getCustomBridges())
        }
    }

    private fun startVpn() {
        startService(serviceIntent(TorVpnService::class.java, Constants.ACTION_START_VPN))
    }

    /**
     * An explicit intent naming the service class, with the command carried as its action.
     */
    private fun serviceIntent(service: Class<*>, action: String) = Intent(this, service).setAction(action)

    /**
     * Binary units, for example 1_572_864 gives "1.5 MB", 1536 gives "1.5 KB" and 512 gives "512
     * B". format uses the default locale, so the decimal separator can be a comma.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
        bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }
}
