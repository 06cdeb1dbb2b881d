package org.landara.lite.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.File

import org.landara.lite.Constants
import org.landara.lite.MainActivity

/**
 * Android [VpnService] that routes traffic through Tor via tun2socks.
 *
 * When started, this service:
 * 1. Creates a TUN interface using [Builder]
 * 2. Starts tun2socks to route IP → SOCKS5 (Tor)
 * 3. Pushes all traffic through the VPN tunnel
 *
 * Runs as a foreground service with a persistent notification.
 *
 * Always-on VPN:
 * - Started by the system with [VpnService.SERVICE_INTERFACE], or with [ACTION_VPN_ALWAYS_ON],
 *   which also makes sure Tor is started
 * - [onRevoke] handles shutdown when VPN is revoked
 */
class TorVpnService : VpnService() {

    private val tag = "TorVpnService"
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tun2socksProcess: Process? = null
    private var isRunning = false

    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        Log.d(tag, "TorVpnService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start as foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Foreground mode is entered before the action is handled, even for STOP_VPN. The id is
            // reused by updateNotification, so that call replaces this notification instead of
            // adding a second one.
            startForeground(Constants.VPN_NOTIFICATION_ID, buildNotification("VPN active"))
        }

        when (intent?.action) {
            // A stopped VPN service also ends itself, so no sticky restart brings the tunnel back.
            "org.landara.lite.STOP_VPN" -> { stopVpn(); stopSelf() }
            // When always-on VPN triggers us, ensure Tor is running
            ACTION_VPN_ALWAYS_ON, SERVICE_INTERFACE -> startVpn(isAlwaysOn = true)
            // Any other or no action (e.g. a START_STICKY restart) — ensure VPN is running
            else -> startVpn()
        }
        // After the system kills the service, it restarts it with a null intent. The else branch
        // above turns that into a fresh startVpn call.
        return START_STICKY
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Called when the VPN permission is revoked (e.g. user granted VPN to another app,
     * always-on VPN was disabled, or the system needs to reclaim the VPN connection).
     *
     * Tears down the TUN interface, marks VPN and Tor as disconnected in preferences
     * and broadcasts the new status.
     */
    override fun onRevoke() {
        Log.w(tag, "VPN permission revoked — always-on VPN disabled or permission withdrawn")
        // stopVpn does nothing when the tunnel was never running. The preferences and broadcast
        // below are still updated in that case.
        stopVpn()

        // Update shared preferences so UI reflects reality
        val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
        prefs.edit()
            .putBoolean("vpn_enabled", false)
            .putBoolean("tor_connected", false)
            .apply()

        // Notify UI if bound/activities are listening
        val statusIntent = Intent("org.landara.lite.STATUS_UPDATE").apply {
            putExtra("tor_status", "DISCONNECTED")
            putExtra("vpn_status", "REVOKED")
            // setPackage limits delivery to receivers inside this app.
            setPackage(packageName)
        }
        sendBroadcast(statusIntent)

        super.onRevoke()
    }

    /**
     * @param isAlwaysOn True if started by always-on VPN. In this mode
     *                   TorService is started if Tor is not yet connected, and
     *                   log messages note the always-on mode.
     */
    private fun startVpn(isAlwaysOn: Boolean = false) {
        // This guard keeps a repeated start command, such as a sticky restart, from establishing a
        // second TUN interface.
        if (isRunning) {
            Log.w(tag, "VPN already running")
            return
        }

        if (isAlwaysOn) {
            Log.i(tag, "Starting VPN tunnel (always-on mode)…")
        } else {
            Log.i(tag, "Starting VPN tunnel…")
        }

        try {
            // Create the TUN interface
            val builder = Builder()
                .setSession("LandaRa Lite")
                .setMtu(Constants.VPN_MTU)
                .addAddress(Constants.VPN_ADDRESS, Constants.VPN_ROUTE_PREFIX)
                .addRoute("0.0.0.0", 0)  // Route ALL traffic through Tor
                .addDnsServer(Constants.VPN_DNS) // Our internal DNS

            // Apply app-based routing preferences. LandaRa Lite itself stays out of the tunnel to
            // avoid loops: it is left off the allowed list, or disallowed where no app is allowed,
            // since the builder refuses a mix of allowed and disallowed apps.
            val appSelection = AppSelectionManager(this)
            // Each package is added inside its own try, so one failure is logged and the remaining
            // packages are still applied.
            when (appSelection.getRoutingMode()) {
                RoutingMode.SELECTED_ONLY -> {
                    val selected = appSelection.getSelectedApps()
                    // With an empty selection, no allowed app is added. Every app except this one
                    // is then routed into the tunnel.
                    if (selected.isNotEmpty()) {
                        for (pkg in selected) {
                            try {
                                builder.addAllowedApplication(pkg)
                            } catch (e: Exception) {
                                Log.w(tag, "Cannot allow unknown package: $pkg", e)
                            }
                        }
                    } else {
                        // SELECTED_ONLY mode but no apps selected — default to all on Tor
                        Log.i(tag, "SELECTED_ONLY mode with no apps selected, routing all apps")
                        builder.addDisallowedApplication(packageName)
                    }
                }
                RoutingMode.ALL -> {
                    // Exclude specific apps from Tor
                    builder.addDisallowedApplication(packageName)
                    for (pkg in appSelection.getExcludedApps()) {
                        try {
                            builder.addDisallowedApplication(pkg)
                        } catch (e: Exception) {
                            Log.w(tag, "Cannot exclude unknown package: $pkg", e)
                        }
                    }
                }
            }

            // Set HTTP proxy (for Android 10+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setHttpProxy exists only from API 29. Older versions get no proxy hint and rely
                // on the tunnel alone.
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy("127.0.0.1", Constants.TOR_HTTP_PORT)
                )
            }

            // establish() returns null when this app does not currently hold the VPN permission,
            // for example after another app took it over.
            vpnInterface = builder.establish()

            if (vpnInterface == null) {
                val alwaysOnNote = if (isAlwaysOn) {
                    " (always-on mode — user may need to re-grant VPN permission)"
                } else ""
                Log.e(tag, "Failed to establish VPN interface$alwaysOnNote")
                // Returning here leaves isRunning false, so a later start command tries again.
                return
            }

            // Start tun2socks to bridge TUN ↔ SOCKS5
            startTun2Socks()

            // This is set before the remaining steps because stopVpn returns at once while
            // isRunning is false. From here on, a throw reaches the catch block's stopVpn with
            // something to tear down. startTun2Socks above logs its own failures rather than
            // throwing, so this line is reached either way.
            isRunning = true

            // For always-on VPN mode, ensure Tor is actually running.
            // If TorService hasn't started (e.g. device just booted with always-on),
            // start it via the service intent.
            if (isAlwaysOn) {
                // ensureTorStarted reads tor_connected, so it must run before the preference write
                // below sets that key to true. If the two were swapped, Tor would never be started
                // from here.
                ensureTorStarted()
            }

            // Update preferences
            val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
            prefs.edit()
                .putBoolean("vpn_enabled", true)
                .putBoolean("tor_connected", true)
                .apply()

            updateNotification("LandaRa Lite — VPN active")
            Log.i(tag, "VPN started successfully" +
                if (isAlwaysOn) " (always-on)" else "")
        } catch (e: Exception) {
            Log.e(tag, "Error starting VPN", e)
            stopVpn()
        }
    }

    /**
     * When started by always-on VPN (e.g. after device reboot), ensure that
     * the TorService is running so traffic can actually be routed through
     * the SOCKS proxy.
     *
     * If Tor isn't connected yet, start TorService with a START_TOR action.
     * If already connected, nothing is done.
     */
    private fun ensureTorStarted() {
        val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
        // The default is false, so a missing key counts as not connected and TorService is
        // started.
        val torConnected = prefs.getBoolean("tor_connected", false)

        if (!torConnected) {
            Log.i(tag, "Always-on VPN: starting TorService to ensure proxy is available")
            val torIntent = Intent(this, TorService::class.java).apply {
                action = "org.landara.lite.START_TOR"
            }
            startService(torIntent)
        }
    }

    private fun stopVpn() {
        // The guard makes repeated calls harmless, for example onRevoke followed by onDestroy.
        if (!isRunning) return

        Log.i(tag, "Stopping VPN tunnel…")

        try {
            // The tun2socks process is ended before the descriptor it was given is closed.
            tun2socksProcess?.destroy()
            tun2socksProcess = null
        } catch (e: Exception) {
            Log.e(tag, "Error stopping tun2socks", e)
        }

        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (e: Exception) {
            Log.e(tag, "Error closing VPN interface", e)
        }

        isRunning = false
        Log.i(tag, "VPN stopped")

        // Update preferences
        val prefs = getSharedPreferences("landara_lite_prefs", MODE_PRIVATE)
        // tor_connected, which startVpn set without asking Tor, is cleared with vpn_enabled, so a
        // later always-on start does not take Tor for connected.
        prefs.edit().putBoolean("vpn_enabled", false).putBoolean("tor_connected", false).apply()
    }

    /**
     * Start tun2socks to bridge the TUN interface fd to Tor's SOCKS5 proxy.
     *
     * tun2socks reads raw IP packets from the TUN fd and forwards them
     * through the SOCKS5 proxy. This makes all apps route through Tor.
     */
    private fun startTun2Socks() {
        val pfd = vpnInterface ?: run {
            Log.e(tag, "No VPN file descriptor available")
            return
        }

        val fd = pfd.fd
        // tun2socks ships as a lib*.so in the native library directory and is run as an
        // executable.
        val tun2socksPath = "${applicationInfo.nativeLibraryDir}/libtun2socks.so"

        if (!File(tun2socksPath).exists()) {
            Log.e(tag, "libtun2socks.so not found at $tun2socksPath")
            return
        }

        val socksAddr = "127.0.0.1:${Constants.TOR_SOCKS_PORT}"
        val dnsAddr = "127.0.0.1:${Constants.TOR_DNS_PORT}" // Our DNSPort

        try {
            // The TUN descriptor is passed by its number. SOCKS and DNS ports are both on
            // loopback.
            val process = ProcessBuilder(
                tun2socksPath,
                "--tun-fd", fd.toString(),
                "--proxy", socksAddr,
                "--dns", dnsAddr,
                "--loglevel", "error"
            ).start()

            tun2socksProcess = process
            Log.i(tag, "tun2socks started — fd=$fd, proxy=$socksAddr, dns=$dnsAddr")
        } catch (e: Exception) {
            Log.e(tag, "Failed to start tun2socks from $tun2socksPath", e)
        }
    }

    // ── Notification ───────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // This runs from onCreate, so the channel exists before startForeground or notify post to
        // NOTIFICATION_CHANNEL_ID on Android 8+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "LandaRa Lite VPN",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Persistent notification for LandaRa Lite VPN service"
                setShowBadge(false)
                // IMPORTANCE_LOW keeps the channel silent, and VISIBILITY_SECRET hides the
                // notification from the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the content and stop PendingIntents distinct. A mutability
        // flag such as FLAG_IMMUTABLE is required for apps targeting Android 12 or higher.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Stop action
        val stopIntent = Intent(this, TorVpnService::class.java).apply {
            action = "org.landara.lite.STOP_VPN"
        }
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("LandaRa Lite")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", stopPending)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(text: String) {
        try {
            notificationManager.notify(Constants.VPN_NOTIFICATION_ID, buildNotification(text))
        } catch (e: Exception) {
            Log.e(tag, "Failed to update notification", e)
        }
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "landara_vpn"

        /**
         * Intent action that starts the VPN in always-on mode.
         *
         * In this mode, [startVpn] is called with `isAlwaysOn = true`, which
         * also starts TorService if Tor is not yet connected.
         */
        const val ACTION_VPN_ALWAYS_ON = "org.landara.lite.VPN_ALWAYS_ON"
    }
}
