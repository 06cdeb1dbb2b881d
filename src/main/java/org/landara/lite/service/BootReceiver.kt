package org.landara.lite.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Listens for [Intent.ACTION_BOOT_COMPLETED] and optionally starts the
 * LandaRa Lite Tor service when the device finishes booting.
 *
 * Only acts if the user has enabled auto-start in preferences
 * (stored under the SharedPreferences key "pref_auto_start").
 *
 * On API 26+ the service is started via startForegroundService.
 */
class BootReceiver : BroadcastReceiver() {

    private val tag = "BootReceiver"

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any action other than boot-completed is logged and ignored, so nothing
        // starts.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) {
            Log.w(tag, "Ignoring action: ${intent?.action}")
            return
        }

        Log.i(tag, "Boot completed — checking auto-start preference")

        val prefs = context.getSharedPreferences(
            "landara_lite_prefs",
            Context.MODE_PRIVATE
        )

        // Defaults to false, so auto-start stays off until the user has saved the preference.
        val autoStart = prefs.getBoolean("pref_auto_start", false)
        if (!autoStart) {
            Log.i(tag, "Auto-start disabled — skipping")
            return
        }

        Log.i(tag, "Auto-start enabled — starting TorService")

        val serviceIntent = Intent(context, TorService::class.java).apply {
            action = "org.landara.lite.START_TOR"
        }

        try {
            // From API 26 a plain background service start is refused, so the foreground variant
            // is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.e(tag, "Failed to start TorService on boot", e)
        }
    }
}
