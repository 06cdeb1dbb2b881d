package org.landara.lite.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

import org.landara.lite.R

/**
 * Quick Settings tile that lets the user toggle connection to the Tor network
 * directly from the notification shade or Quick Settings panel.
 *
 * Appears as a tile labeled "LandaRa" with an onion icon and a state
 * that reflects whether Tor is currently connected.
 *
 * Tapping the tile:
 *   - If disconnected → starts TorService
 *   - If connected → stops TorService and TorVpnService
 *
 * The tile's state is updated in [onClick] and via broadcasts from the
 * service while the tile is listening.
 */
class ConnectTileService : TileService() {

    private val tag = "ConnectTileService"

    private val prefs by lazy {
        getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
    }

    private var statusReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * Matches on the action alone, with no data or categories.
         */
        private val statusFilter = IntentFilter("org.landara.lite.STATUS_UPDATE")
    }

    override fun onTileAdded() {
        super.onTileAdded()
        Log.d(tag, "Tile added")
        updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        Log.d(tag, "Tile start listening")

        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = intent.getStringExtra("tor_status")
                Log.d(tag, "Status update received: $status")
                // Any status other than exactly "CONNECTED", including a missing extra, counts as
                // disconnected.
                val connected = status == "CONNECTED"
                prefs.edit()
                    .putBoolean("tor_connected", connected)
                    .apply()
                updateTile()
            }
        }

        // The receiver lives only between onStartListening and onStopListening. Status broadcasts
        // sent while the panel is closed are not seen.
        registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED)

        // Initial state refresh
        updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
        Log.d(tag, "Tile stop listening")
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // swallowed, so a repeated stop does no harm.
            statusReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {
            // Already unregistered
        }
        statusReceiver = null
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        Log.d(tag, "Tile removed")
    }

    override fun onClick() {
        super.onClick()

        // The tile reads the cached "tor_connected" flag rather than asking the service. The flag
        // is written on tap and by status broadcasts, and those arrive only while listening, so it
        // can trail the real state.
        val connected = prefs.getBoolean("tor_connected", false)

        if (connected) {
            // Currently connected → stop everything
            Log.i(tag, "Toggling OFF — stopping Tor")

            // Stop TorService
            val stopIntent = Intent(this, TorService::class.java).apply {
                action = "org.landara.lite.STOP_TOR"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(stopIntent)
            } else {
                startService(stopIntent)
            }

            // Also stop VPN service if it was running
            val vpnIntent = Intent(this, TorVpnService::class.java).apply {
                action = "org.landara.lite.STOP_VPN"
            }
            startService(vpnIntent)

            // Update prefs immediately (don't wait for broadcast)
            prefs.edit()
                .putBoolean("tor_connected", false)
                .putBoolean("vpn_enabled", false)
                .apply()
        } else {
            // Currently disconnected → start Tor
            Log.i(tag, "Toggling ON — starting Tor")

            // Start TorService
            val startIntent = Intent(this, TorService::class.java).apply {
                action = "org.landara.lite.START_TOR"
            }
            // The flag is set to true below without waiting for Tor. The tile shows Connected at
            // once until a status broadcast received while listening overwrites it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startIntent)
            } else {
                startService(startIntent)
            }

            // Update prefs
            prefs.edit()
                .putBoolean("tor_connected", true)
                .apply()
        }

        // Refresh visual state
        updateTile()
    }

    // ─── Visual ─────────────────────────────────────────────────────────────────

    private fun updateTile() {
        // Returns without drawing when no tile is bound to this service.
        val tile = qsTile ?: return
        val connected = prefs.getBoolean("tor_connected", false)

        if (connected) {
            tile.state = Tile.STATE_ACTIVE
            tile.label = "LandaRa"
            tile.subtitle = "Connected"
            tile.icon = Icon.createWithResource(this, R.drawable.ic_tile_onion)
        } else {
            tile.state = Tile.STATE_INACTIVE
            tile.label = "LandaRa"
            tile.subtitle = "Disconnected"
            tile.icon = Icon.createWithResource(this, R.drawable.ic_tile_onion)
        }

        // Changes to state, label, subtitle and icon show only after this push.
        tile.updateTile()
    }
}
