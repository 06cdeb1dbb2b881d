package org.landara.lite.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.File

import org.landara.lite.Constants
import org.landara.lite.MainActivity

/**
 * LandaRa Lite — Kindness Mode Service.
 *
 * Runs a Snowflake proxy as a foreground service. The Snowflake proxy
 * binary is bundled in the APK's native library directory
 * (libsnowflake-proxy.so) and launched via [ProcessBuilder].
 *
 * When explicitly stopped, the service does **NOT** auto-restart.
 */
class KindnessService : Service() {

    private val tag = "KindnessService"

    private var proxyProcess: Process? = null
    private var monitorThread: Thread? = null

    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    companion object {
        /** Delay before auto-restart when the proxy process crashes. */
        private const val RESTART_DELAY_MS = 5000L

        /** Start the service with kindness mode enabled (persisted in prefs). */
        fun start(context: Context) {
            val prefs = context.getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("kindness_enabled", true).apply()

            val intent = Intent(context, KindnessService::class.java).apply {
                action = "org.landara.lite.START_KINDNESS"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Stop the service and disable kindness mode in prefs. */
        fun stop(context: Context) {
            val prefs = context.getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
            // The pref is cleared before STOP is sent, so a monitor waiting out RESTART_DELAY_MS
            // finds it disabled and does not relaunch.
            prefs.edit().putBoolean("kindness_enabled", false).apply()

            val intent = Intent(context, KindnessService::class.java).apply {
                action = "org.landara.lite.STOP_KINDNESS"
            }
            context.startService(intent)
        }

        /** Returns true if kindness mode is enabled in preferences. */
        fun isEnabledInPrefs(context: Context): Boolean {
            val prefs = context.getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
            return prefs.getBoolean("kindness_enabled", false)
        }
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        Log.d(tag, "KindnessService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs before any action, even STOP, because a service started through
            // startForegroundService must call startForeground promptly. updateNotification reuses
            // the id, so later text replaces this notification.
            startForeground(Constants.KINDNESS_NOTIFICATION_ID, buildNotification("Starting Snowflake proxy…"))
        }

        when (intent?.action) {
            "org.landara.lite.START_KINDNESS" -> startProxy()
            "org.landara.lite.STOP_KINDNESS" -> stopProxy()
            else -> startProxy() // default to start
        }
        // If the system re-creates the service after a kill it passes a null intent. That falls to
        // the else branch, so the proxy starts again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopProxyInternal()
        super.onDestroy()
    }

    // ─── Proxy Management ──────────────────────────────────────────────────────

    /**
     * Start the Snowflake proxy daemon process.
     *
     * Launches `libsnowflake-proxy.so` from the native library directory
     * with the broker URL, domain front, STUN servers and log level as
     * command-line arguments.
     */
    @Synchronized
    private fun startProxy() {
        // A non-null process means one is running or its monitor has not cleared it yet. A second
        // start only refreshes the notification.
        if (proxyProcess != null) {
            Log.w(tag, "Snowflake proxy is already running")
            updateNotification("Snowflake proxy active")
            return
        }

        Log.i(tag, "Starting Snowflake proxy…")
        try {
            val binary = getProxyBinary()
            if (binary == null) {
                Log.e(tag, "Failed to locate snowflake-proxy binary")
                updateNotification("Snowflake proxy — binary not found")
                broadcastKindnessStatus(false)
                return
            }

            val args = listOf(
                binary.absolutePath,
                "-broker", "https://snowflake-broker.torproject.net/",
                "-front", "cdn.sstatic.net",
                "-ice", "stun:stun.antisip.com:3478,stun:stun.bluesip.net:3478,stun:stun.sipnet.cz:3478",
                "-log", "info"
            )

            val pb = ProcessBuilder(args)
            pb.environment().apply {
                // Support running from app data directory
                put("HOME", filesDir.absolutePath)
            }
            pb.redirectErrorStream(true)

            proxyProcess = pb.start()

            // Monitor the process in a background thread
            startProcessMonitor()

            updateNotification("Helping censored users — Snowflake proxy active")
            broadcastKindnessStatus(true)

            Log.i(tag, "Snowflake proxy started (PID: ${getPid()})")
        } catch (e: Exception) {
            Log.e(tag, "Failed to start Snowflake proxy", e)
            updateNotification("Snowflake proxy — error")
            broadcastKindnessStatus(false)
        }
    }

    /**
     * Stop the Snowflake proxy and disable kindness mode in preferences.
     * No auto-restart occurs when explicitly stopped.
     */
    private fun stopProxy() {
        stopProxyInternal()
        updateNotification("Snowflake proxy stopped")
        broadcastKindnessStatus(false)

        val prefs = getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
        // Repeated here so a STOP from the notification action also disables auto-restart.
        prefs.edit().putBoolean("kindness_enabled", false).apply()

        stopSelf()
    }

    /** Internal: tear down the proxy process and monitor thread. */
    @Synchronized
    private fun stopProxyInternal() {
        try {
            // The monitor is interrupted before the process is destroyed. Its waitFor then throws
            // InterruptedException, so the exit this causes is never treated as a crash to
            // restart.
            monitorThread?.interrupt()
            monitorThread = null

            proxyProcess?.destroy()
            proxyProcess = null

            Log.i(tag, "Snowflake proxy stopped")
        } catch (e: Exception) {
            Log.e(tag, "Error stopping Snowflake proxy", e)
        }
    }

    /**
     * Locate the bundled `snowflake-proxy` binary in the app's native
     * library directory.  Returns null if the binary is missing; marks it
     * executable if it is not.
     */
    private fun getProxyBinary(): File? {
        val nativeDir = applicationInfo.nativeLibraryDir
        val binary = File(nativeDir, "libsnowflake-proxy.so")
        if (!binary.exists()) {
            Log.e(tag, "libsnowflake-proxy.so not found in $nativeDir")
            return null
        }
        if (!binary.canExecute()) {
            // Try to make it executable
            binary.setExecutable(true, false)
        }
        Log.d(tag, "Found snowflake-proxy binary: ${binary.absolutePath}")
        return binary
    }

    /**
     * Background thread that monitors the proxy process.  If the process
     * crashes (non-zero exit code) and kindness mode is still enabled in
     * preferences, it automatically restarts after a delay.
     */
    private fun startProcessMonitor() {
        monitorThread = Thread({
            try {
                val process = proxyProcess ?: return@Thread
                // Reads the proxy's log to the end, so the proxy never blocks on a full pipe, then
                // blocks this thread until the proxy exits.
                process.inputStream.bufferedReader().forEachLine { Log.d(tag, it) }
                val exitCode = process.waitFor()

                Log.w(tag, "Snowflake proxy exited with code $exitCode")
                // Cleared so the guard in startProxy allows a new launch.
                proxyProcess = null

                // Only auto-restart if kindness is still enabled in prefs
                val prefs = getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
                val enabled = prefs.getBoolean("kindness_enabled", false)

                // Restarts only after a non-zero exit while kindness is still enabled. A clean
                // exit with code 0, or a disabled mode, is reported as stopped.
                if (enabled && exitCode != 0) {
                    Log.i(tag, "Attempting Snowflake proxy restart…")
                    Thread.sleep(RESTART_DELAY_MS)
                    // Double-check the pref hasn't been turned off during sleep. Under the
                    // service's lock, a stop either comes first and has interrupted this thread,
                    // or comes after and ends the new process.
                    synchronized(this@KindnessService) {
                        if (prefs.getBoolean("kindness_enabled", false) && !Thread.currentThread().isInterrupted) {
                            // Runs on this monitor thread. startProxy starts a fresh monitor for
                            // the new process, and this thread then ends.
                            startProxy()
                        }
                    }
                } else {
                    updateNotification("Snowflake proxy stopped")
                    broadcastKindnessStatus(false)
                }
            } catch (e: InterruptedException) {
                Log.d(tag, "Process monitor interrupted")
            } catch (e: Exception) {
                Log.e(tag, "Process monitor error", e)
            }
        }, "SnowflakeProxyMonitor").apply {
            // A daemon thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
    }

    // ─── Notifications ────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "landara_kindness",
                "Kindness Mode",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Persistent notification for Snowflake proxy service"
                setShowBadge(false)
                // Hides this notification on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(text: String): Notification {
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request codes 0 and 1 keep the content and stop PendingIntents distinct.
        // FLAG_UPDATE_CURRENT refreshes the stored intent on every rebuild.
        val contentPending = PendingIntent.getActivity(
            this, 0, contentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, KindnessService::class.java).apply {
            action = "org.landara.lite.STOP_KINDNESS"
        }
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, "landara_kindness")
            .setContentTitle("Kindness Mode")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(contentPending)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                stopPending
            )
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(text: String) {
        try {
            notificationManager.notify(Constants.KINDNESS_NOTIFICATION_ID, buildNotification(text))
        } catch (e: Exception) {
            Log.e(tag, "Failed to update notification", e)
        }
    }

    // ─── Broadcast helpers ────────────────────────────────────────────────────

    private fun broadcastKindnessStatus(isActive: Boolean) {
        val intent = Intent("org.landara.lite.KINDNESS_UPDATE").apply {
            putExtra("kindness_active", isActive)
            // setPackage limits delivery to receivers in this app.
            setPackage(packageName)
        }
        sendBroadcast(intent)
        Log.d(tag, "Kindness status broadcast: ${if (isActive) "active" else "inactive"}")
    }

    /** Safely retrieve the PID of the proxy process (API 26+). */
    private fun getPid(): Long {
        return try {
            val p = proxyProcess ?: return -1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val method = Process::class.java.getMethod("pid")
                // pid() is looked up by reflection. A null process or any failure yields -1, and
                // the value is only logged.
                method.invoke(p) as? Long ?: -1
            } else {
                -1
            }
        } catch (_: Exception) {
            -1
        }
    }
}
