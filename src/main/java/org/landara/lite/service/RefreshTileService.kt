/*
 * Shows a Quick Settings tile that asks the running Tor daemon for fresh circuits. While the tile
 * is visible, a receiver stores in shared preferences whether the latest status broadcast was
 * CONNECTED, and updateTile draws the tile from that stored flag. A tap checks the same flag, then
 * sends NEWNYM on a background thread over a control connection of its own. As feedback, the tile
 * shows ACTIVE for two seconds before updateTile restores the stored state.
 */
package org.landara.lite.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import org.landara.lite.Constants
import org.landara.lite.R
import org.landara.lite.tor.TorControlConnection
import org.landara.lite.tor.TorProcessManager

/**
 * Quick Settings tile that requests a new Tor circuit.
 *
 * States:
 * - ACTIVE: briefly shown after a new circuit was requested
 * - INACTIVE: Tor connected, tap sends NEWNYM signal
 * - UNAVAILABLE: Tor not connected
 */
class RefreshTileService : TileService() {

    private val tag = "RefreshTileService"

    /**
     * Created in onStartListening and cleared in onStopListening, so it exists only while the tile
     * is visible.
     */
    private var statusReceiver: BroadcastReceiver? = null

    /**
     * Same preference file TorService reads, but only this class writes the tor_connected key.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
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
                // Every status other than CONNECTED, such as CONNECTING, ERROR or DISCONNECTED,
                // stores false, which makes taps return early.
                val connected = status == "CONNECTED"
                prefs.edit().putBoolean("tor_connected", connected).apply()
                updateTile()
            }
        }

        // Not exported, so only broadcasts from inside this app arrive; TorService also addresses
        // its status intents to this package.
        registerReceiver(
            statusReceiver,
            statusFilter,
            Context.RECEIVER_NOT_EXPORTED
        )

        // Redraws right away from the stored flag, because no broadcast may arrive until the
        // status next changes.
        updateTile()
    }

    override fun onStopListening() {
        super.onStopListening()
        Log.d(tag, "Tile stop listening")
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch ignores that.
            statusReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        statusReceiver = null
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        Log.d(tag, "Tile removed")
    }

    override fun onClick() {
        super.onClick()

        // The stored flag changes only when a status broadcast arrives while the tile is
        // listening.
        val isConnected = prefs.getBoolean("tor_connected", false)

        if (!isConnected) {
            Log.w(tag, "Cannot request new circuit — Tor not connected")
            return
        }

        Log.i(tag, "Requesting new Tor circuit (NEWNYM)")
        // Send NEWNYM signal via control port
        Thread {
            try {
                // A new connection, separate from the one TorService holds, so each tap
                // authenticates on its own and disconnects afterwards.
                val controlConn = TorControlConnection(this@RefreshTileService)
                val cookieFile = TorProcessManager(this@RefreshTileService).getControlCookieFile()
                // The port matches the one TorService connects to. The cookie path is taken from
                // TorProcessManager, which writes the torrc that places it.
                val connected = controlConn.connect(
                    Constants.TOR_CONTROL_PORT,
                    cookieFile
                )
                if (connected) {
                    val success = controlConn.signal("NEWNYM")
                    if (success) {
                        Log.i(tag, "NEWNYM signal sent successfully")
                    } else {
                        Log.e(tag, "NEWNYM signal failed")
                    }
                    controlConn.disconnect()
                } else {
                    Log.e(tag, "Failed to connect to Tor control port for NEWNYM")
                }
            } catch (e: Exception) {
                Log.e(tag, "Error sending NEWNYM signal", e)
            }
        }.start()

        // Visual feedback
        qsTile?.let { tile ->
            tile.state = Tile.STATE_ACTIVE
            tile.subtitle = "New Circuit Requested"
            tile.updateTile()
            // After 2000 ms updateTile re-reads the flag and replaces the ACTIVE state and
            // subtitle set above, whether or not NEWNYM succeeded.
            Handler(Looper.getMainLooper()).postDelayed({ updateTile() }, 2000)
        }
    }

    private fun updateTile() {
        // qsTile is null when the tile is not bound, and then nothing is drawn.
        val tile = qsTile ?: return

        val isConnected = prefs.getBoolean("tor_connected", false)

        when {
            isConnected -> {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "New Circuit"
                tile.subtitle = "Refresh Tor path"
                tile.icon = Icon.createWithResource(this, R.drawable.ic_tile_refresh)
            }
            else -> {
                tile.state = Tile.STATE_UNAVAILABLE
                tile.label = "New Circuit"
                tile.subtitle = "Tor not connected"
                tile.icon = Icon.createWithResource(this, R.drawable.ic_tile_refresh)
            }
        }

        tile.updateTile()
    }

    companion object {
        /**
         * A single filter shared by all instances; its action matches the intent that
         * TorService.broadcastStatus sends.
         */
        private val statusFilter = IntentFilter("org.landara.lite.STATUS_UPDATE")
    }
}
