/*
 * Runs as a foreground service that starts and stops the Tor daemon on request and reports its
 * state to the rest of the app. Intent actions arrive in onStartCommand and go to startTor,
 * stopTor, the bridge toggles or the VPN stop handler. startTor reads bridge flags from
 * preferences, launches the process and authenticates to the control port, then hands that
 * connection to the bandwidth tracker and configures the kill switch. stopTorInternal tears these
 * down and is gated by isTorRunning. Status and bandwidth changes go out as package-scoped
 * broadcasts, and the ongoing notification is updated under one id.
 */
package org.landara.lite.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import org.landara.lite.Constants
import org.landara.lite.KillSwitch
import org.landara.lite.MainActivity
import org.landara.lite.tor.BandwidthTracker
import org.landara.lite.tor.BridgeConfig
import org.landara.lite.tor.TorControlConnection
import org.landara.lite.tor.TorProcessManager

class TorService : Service() {

    private val tag = "TorService"

    // Core components
    private var torProcessManager: TorProcessManager? = null
    /**
     * Created by each successful startTor, handed to the bandwidth tracker, and set to null by
     * stopTorInternal.
     */
    private var torControlConnection: TorControlConnection? = null
    /**
     * Created once in onCreate and kept across restarts; after that it is only started and
     * stopped.
     */
    private var bandwidthTracker: BandwidthTracker? = null
    private var killSwitch: KillSwitch? = null
    private var bridgeConfig: BridgeConfig? = null

    // State
    private var isTorRunning = false
    /**
     * Cached bridge flags, reloaded from preferences at every startTor and passed to
     * TorProcessManager.startTor.
     */
    private var isSnowflakeEnabled = false
    private var isObfs4Enabled = false
    private var isWebTunnelEnabled = false

    private val notificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        // The kill switch reports an unexpected loss through this callback, which becomes an ERROR
        // status broadcast.
        killSwitch = KillSwitch(this).apply {
            setOnKillSwitchTriggered {
                broadcastStatus("ERROR", "Kill switch triggered — Tor disconnected unexpectedly")
            }
        }

        bridgeConfig = BridgeConfig(this)
        // The callback receives current speeds and running totals; broadcastBandwidth relays them
        // and refreshes the notification.
        bandwidthTracker = BandwidthTracker { speedDown, speedUp, bytesDown, bytesUp ->
            broadcastBandwidth(speedDown, speedUp, bytesDown, bytesUp)
        }

        Log.d(tag, "TorService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote to foreground immediately
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, startForeground must be called soon after a foreground start. It
            // runs for every action, including STOP_TOR. The id is reused by updateNotification, so
            // later text replaces this notification.
            startForeground(Constants.NOTIFICATION_ID, buildNotification("Starting Tor…"))
        }

        // After a START_STICKY restart the system may pass a null intent, which falls into the
        // else branch and is only logged.
        when (intent?.action) {
            "org.landara.lite.START_TOR" -> startTor()
            "org.landara.lite.STOP_TOR" -> stopTor()
            "org.landara.lite.TOGGLE_SNOWFLAKE" -> toggleSnowflake()
            "org.landara.lite.TOGGLE_OBFS4" -> toggleObfs4()
            "org.landara.lite.STOP_VPN" -> handleVpnStop()
            else -> Log.w(tag, "Unknown action: ${intent?.action}")
        }

        return START_STICKY
    }

    /**
     * Binding is not supported; clients control the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Tears down before the superclass; this does nothing if Tor was not marked running.
        stopTorInternal()
        super.onDestroy()
    }

    // ──────────────────────────────────────────────────────────────
    // Start / Stop
    // ──────────────────────────────────────────────────────────────

    private fun startTor() {
        // A repeated start broadcasts CONNECTED again, so a listener that missed the first
        // broadcast still learns the state.
        if (isTorRunning) {
            Log.w(tag, "Tor is already running")
            broadcastStatus("CONNECTED")
            return
        }

        Log.i(tag, "Starting Tor daemon…")
        // Sent before any work begins; receivers such as the tile treat it as not connected.
        broadcastStatus("CONNECTING")

        try {
            // Read preferences
            val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
            // Missing keys default to false, so with nothing stored all three flags are false.
            isSnowflakeEnabled = prefs.getBoolean("snowflake_enabled", false)
            isObfs4Enabled = prefs.getBoolean("obfs4_enabled", false)
            isWebTunnelEnabled = prefs.getBoolean("webtunnel_enabled", false)

            // Start Tor process
            torProcessManager = TorProcessManager(this)
            val configResult = torProcessManager!!.startTor(
                isSnowflakeEnabled,
                isObfs4Enabled,
                isWebTunnelEnabled
            )

            // The early returns leave isTorRunning false, so stopTorInternal treats Tor as not
            // running; once tor is launched, they stop its process themselves.
            if (!configResult) {
                Log.e(tag, "Failed to start Tor process")
                broadcastStatus("ERROR", "Failed to start Tor process")
                return
            }

            // Connect to control port
            torControlConnection = TorControlConnection(this)
            // Authenticates with the cookie file named by the same manager that launched the
            // process.
            val connected = torControlConnection!!.connect(
                Constants.TOR_CONTROL_PORT,
                torProcessManager!!.getControlCookieFile()
            )
            if (!connected) {
                torProcessManager?.stopTor()
                Log.e(tag, "Failed to connect to Tor control port")
                broadcastStatus("ERROR", "Failed to connect to Tor control port")
                return
            }

            // Start bandwidth tracking
            bandwidthTracker?.start(torControlConnection!!)

            // Set only once the control connection works; stopTorInternal and the notification
            // update in broadcastBandwidth both check it.
            isTorRunning = true

            // Enable kill switch for VPN mode
            killSwitch?.setEnabled(KillSwitch.isEnabledInPrefs(this))
            killSwitch?.setVpnMode(isVpnActive())

            broadcastStatus("CONNECTED")
            updateNotification("LandaRa Lite — Connected")

            Log.i(tag, "Tor started successfully")

        } catch (e: Exception) {
            Log.e(tag, "Error starting Tor", e)
            // torProcessManager is still null if the failure came before it was assigned, and the
            // ?. call then skips it.
            torProcessManager?.stopTor()
            broadcastStatus("ERROR", e.message ?: "Unknown error starting Tor")
        }
    }

    /**
     * Always broadcasts DISCONNECTED and updates the notification, even when Tor was not running.
     */
    private fun stopTor() {
        stopTorInternal()
        broadcastStatus("DISCONNECTED")
        updateNotification("LandaRa Lite — Disconnected")
    }

    private fun stopTorInternal() {
        if (!isTorRunning) return

        Log.i(tag, "Stopping Tor daemon…")

        // The tracker stops before the control connection it uses is closed, and the process is
        // stopped last.
        bandwidthTracker?.stop()
        torControlConnection?.disconnect()
        torProcessManager?.stopTor()

        // Only the process and connection objects are dropped, so the next startTor creates new
        // ones; the tracker, kill switch and bridge config are kept.
        torProcessManager = null
        torControlConnection = null
        isTorRunning = false

        killSwitch?.onTorDisconnected()

        Log.i(tag, "Tor stopped")
    }

    // ──────────────────────────────────────────────────────────────
    // Toggles
    // ──────────────────────────────────────────────────────────────

    private fun toggleSnowflake() {
        // apply() writes the in-memory prefs immediately, so the startTor below reads the new
        // value. Tor is restarted only if it is running.
        // The stored value is flipped: a service created just for this toggle has not loaded it.
        val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
        isSnowflakeEnabled = !prefs.getBoolean("snowflake_enabled", false)
        prefs.edit().putBoolean("snowflake_enabled", isSnowflakeEnabled).apply()
        Log.i(tag, "Snowflake ${if (isSnowflakeEnabled) "enabled" else "disabled"}")

        // Restart Tor with new config
        if (isTorRunning) {
            stopTorInternal()
            // startTor reads all flags from preferences again, so the restarted process uses the
            // value written above.
            startTor()
        }
    }

    /**
     * Same flow as toggleSnowflake, applied to the obfs4 flag; no action here toggles
     * webtunnel_enabled, which is only read in startTor.
     */
    private fun toggleObfs4() {
        // The stored value is flipped: a service created just for this toggle has not loaded it.
        val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
        isObfs4Enabled = !prefs.getBoolean("obfs4_enabled", false)
        prefs.edit().putBoolean("obfs4_enabled", isObfs4Enabled).apply()
        Log.i(tag, "obfs4 ${if (isObfs4Enabled) "enabled" else "disabled"}")

        if (isTorRunning) {
            stopTorInternal()
            startTor()
        }
    }

    private fun handleVpnStop() {
        // Only the kill switch's VPN mode changes; the Tor process keeps running.
        killSwitch?.setVpnMode(false)
        Log.d(tag, "VPN stop signal received")
    }

    // ──────────────────────────────────────────────────────────────
    // Notification
    // ──────────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "landara_service",
                "LandaRa Lite Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Low importance keeps the notification silent, and secret visibility hides it on
                // a secure lock screen.
                description = "Persistent notification for LandaRa Lite Tor service"
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Tapping the notification opens MainActivity, reusing a running instance through CLEAR_TOP
     * with SINGLE_TOP, and the Disconnect action sends STOP_TOR back to this service.
     */
    private fun buildNotification(text: String): Notification {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, mainIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, TorService::class.java).apply {
            action = "org.landara.lite.STOP_TOR"
        }
        // Request code 1 differs from the activity intent's 0, which keeps the two PendingIntents
        // distinct. FLAG_UPDATE_CURRENT refreshes them on reuse, and Android 12 and later require
        // a mutability flag such as FLAG_IMMUTABLE.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, "landara_service")
            .setContentTitle("LandaRa Lite")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", stopPendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(text: String) {
        try {
            // Uses the same id as startForeground, so this replaces the foreground notification
            // rather than adding a second one.
            notificationManager.notify(Constants.NOTIFICATION_ID, buildNotification(text))
        } catch (e: Exception) {
            Log.e(tag, "Failed to update notification", e)
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Broadcasts
    // ──────────────────────────────────────────────────────────────

    private fun broadcastStatus(status: String, errorMessage: String? = null) {
        // The tile's receiver reads tor_status, and error_message is added only for failures.
        // setPackage keeps the broadcast inside this app.
        val intent = Intent("org.landara.lite.STATUS_UPDATE").apply {
            putExtra("tor_status", status)
            if (errorMessage != null) {
                putExtra("error_message", errorMessage)
            }
            setPackage(packageName)
        }
        sendBroadcast(intent)
        Log.d(tag, "Status broadcast: $status")
    }

    private fun broadcastBandwidth(speedDown: Long, speedUp: Long, totalDown: Long, totalUp: Long) {
        val intent = Intent("org.landara.lite.BANDWIDTH_UPDATE").apply {
            putExtra("speed_down", speedDown)
            putExtra("speed_up", speedUp)
            putExtra("bytes_down", totalDown)
            putExtra("bytes_up", totalUp)
            setPackage(packageName)
        }
        sendBroadcast(intent)

        // Update notification with bandwidth
        if (isTorRunning) {
            // Replaces the notification text on every tracker callback while Tor is running, for
            // example ↓ 1.5 KB/s  ↑ 0 KB/s.
            updateNotification("↓ ${formatSpeed(speedDown)}  ↑ ${formatSpeed(speedUp)}")
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────

    private fun isVpnActive(): Boolean {
        // Reads the stored flag only; it does not query the system VPN state.
        val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
        return prefs.getBoolean("vpn_enabled", false)
    }

    companion object {
        /**
         * Uses binary units: 1536 gives 1.5 KB/s, 2621440 gives 2.5 MB/s, 500 gives 500 B/s, and
         * zero or a negative value gives 0 KB/s. format uses the default locale, so the decimal
         * separator can be a comma.
         */
        fun formatSpeed(bytesPerSec: Long): String {
            return when {
                bytesPerSec >= 1_048_576 -> "%.1f MB/s".format(bytesPerSec / 1_048_576.0)
                bytesPerSec >= 1024 -> "%.1f KB/s".format(bytesPerSec / 1024.0)
                bytesPerSec > 0 -> "$bytesPerSec B/s"
                else -> "0 KB/s"
            }
        }
    }
}
