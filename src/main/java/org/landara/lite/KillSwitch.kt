package org.landara.lite

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

/**
 * Kill switch — reacts when Tor disconnects.
 *
 * In VPN mode the TUN forwarder stops forwarding once Tor is down, so
 * traffic is already blocked; this class logs the event and notifies
 * the registered callback.
 *
 * For non-VPN mode: we cannot enforce traffic blocking.
 */
class KillSwitch(private val context: Context) {

    private val tag = "KillSwitch"
    private var isEnabled = false
    private var onKillSwitchTriggered: (() -> Unit)? = null
    private var isVpnMode = false

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        Log.d(tag, "Kill switch ${if (enabled) "enabled" else "disabled"}")
    }

    fun setVpnMode(vpnActive: Boolean) {
        isVpnMode = vpnActive
    }

    /**
     * Only one callback is held, so a later call replaces the earlier one.
     */
    fun setOnKillSwitchTriggered(callback: () -> Unit) {
        onKillSwitchTriggered = callback
    }

    /**
     * Called when Tor is detected to be down.
     * Does nothing unless the kill switch is enabled; otherwise logs
     * the situation and invokes the callback.
     */
    fun onTorDisconnected() {
        // When disabled, nothing is logged and the callback is never invoked.
        if (!isEnabled) return

        Log.w(tag, "Tor disconnected — kill switch triggered!")

        // This branch only changes the log message; both paths reach the callback.
        if (isVpnMode) {
            Log.i(tag, "VPN mode active — traffic is blocked by dead TUN forwarder")
        } else {
            // Non-VPN mode: can't block other networks
            Log.w(tag, "Non-VPN mode — cannot enforce traffic blocking")
        }

        // Notify the service of the kill switch event
        onKillSwitchTriggered?.invoke()
    }

    /**
     * Check if any network is currently available.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNet = cm.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as unavailable.
        return activeNet != null && activeNet.isConnectedOrConnecting
    }

    companion object {
        fun isEnabledInPrefs(context: Context): Boolean {
            val prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key reads as true, so the kill switch is on until it is explicitly turned
            // off.
            return prefs.getBoolean(Constants.PREF_KILL_SWITCH_ENABLED, true) // default ON
        }

        fun setEnabledInPrefs(context: Context, enabled: Boolean) {
            val prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(Constants.PREF_KILL_SWITCH_ENABLED, enabled).apply()
        }
    }
}
