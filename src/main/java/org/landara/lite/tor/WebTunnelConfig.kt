package org.landara.lite.tor

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.landara.lite.Constants

/**
 * WebTunnelConfig — manages WebTunnel bridge configuration.
 *
 * Users can:
 *  - Use built-in default WebTunnel bridges
 *  - Add custom bridge lines
 */
class WebTunnelConfig(private val context: Context) {
    private val tag = "WebTunnelConfig"

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
    }

    /** Whether WebTunnel bridges are enabled. */
    fun isWebTunnelEnabled(): Boolean {
        return prefs.getBoolean("webtunnel_enabled", false)
    }

    /** Enable or disable WebTunnel. */
    fun setWebTunnelEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("webtunnel_enabled", enabled).apply()
        Log.i(tag, "WebTunnel ${if (enabled) "enabled" else "disabled"}")
    }

    /** Get the built-in default WebTunnel bridge definitions. */
    fun getDefaultBridges(): List<String> {
        return Constants.DEFAULT_WEBTUNNEL_BRIDGES
    }

    /** Get user-added custom WebTunnel bridges. */
    fun getCustomBridges(): List<String> {
        // A missing value becomes "". Splitting that gives one empty entry, which the filter
        // drops, so the result is an empty list.
        val saved = prefs.getString("webtunnel_custom_bridges", "") ?: ""
        return saved.split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.startsWith("webtunnel") }
    }

    /** Save user-added custom WebTunnel bridges. */
    fun setCustomBridges(bridges: List<String>) {
        // A bridge string containing a newline is read back as several separate entries.
        prefs.edit().putString("webtunnel_custom_bridges", bridges.joinToString("\n")).apply()
        Log.i(tag, "Saved ${bridges.size} custom WebTunnel bridge(s)")
    }

    /** Get the combined WebTunnel configuration for torrc. */
    fun getWebTunnelConfig(): List<String> {
        // obfs4proxy (lyrebird) is also the WebTunnel client, as in BridgeConfig.
        val lines = mutableListOf("ClientTransportPlugin webtunnel exec ${context.filesDir.absolutePath}/obfs4proxy")
        for (bridge in getDefaultBridges()) {
            lines.add("Bridge $bridge")
        }
        for (bridge in getCustomBridges()) {
            lines.add("Bridge $bridge")
        }
        // "UseBridges 1" is appended even when both bridge lists are empty.
        lines.add("UseBridges 1")
        return lines
    }

    /** The WebTunnel torrc lines if WebTunnel is enabled, otherwise an empty list. */
    fun getActiveConfig(): List<String> {
        // Disabled returns an empty list, so callers can append the result unconditionally.
        if (!isWebTunnelEnabled()) return emptyList()
        return getWebTunnelConfig()
    }
}
