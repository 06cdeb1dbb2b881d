/*
 * Stores bridge choices in the app's private shared preferences and turns them into torrc lines
 * for Tor. Snowflake, obfs4 and WebTunnel are on/off flags, and each expands to a fixed block of a
 * plugin line, Bridge lines and "UseBridges 1". Custom bridges are kept as one newline-joined
 * string. Pasted text goes through parseAndAddBridges, which rewrites URI forms into bridge lines,
 * then filters and dedupes them before saving. getActiveBridgeConfig merges the enabled blocks
 * with the custom bridges and adds plugin lines only for transports that nothing else covers.
 */
package org.landara.lite.tor

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.URLDecoder
import org.landara.lite.Constants

/**
 * Bridge Configuration Manager.
 * 
 * Manages Tor pluggable transport bridges for censorship circumvention.
 * Built-in bridge sets can be enabled, and users can add custom bridges.
 */
class BridgeConfig(private val context: Context) {

    private val tag = "BridgeConfig"
    /**
     * Opened on first use. Every method below reads and writes the same file and keys, and apply()
     * updates the in-memory values at once, so a read right after a set sees the new value.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("landara_lite_prefs", Context.MODE_PRIVATE)
    }

    // ──────────────────────────────────────────────────────────────────────
    // Snowflake
    // ──────────────────────────────────────────────────────────────────────

    fun isSnowflakeEnabled(): Boolean = prefs.getBoolean("snowflake_enabled", false)

    fun setSnowflakeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("snowflake_enabled", enabled).apply()
        Log.i(tag, "Snowflake ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Each block is self-contained with its own "UseBridges 1", so enabling several sets repeats
     * that line in the combined config.
     */
    fun getSnowflakeConfig(): List<String> {
        return listOf(
            "ClientTransportPlugin snowflake exec ${context.filesDir.absolutePath}/snowflake-client",
            // Default Snowflake bridge
            "Bridge snowflake 192.0.2.3:80 2B280B23E1107BB62ABFC40DDCC8824814F80A72 fingerprint=2B280B23E1107BB62ABFC40DDCC8824814F80A72 url=https://snowflake-broker.torproject.net/ fronts=cdn.sstatic.net ice=stun:stun.antisip.com:3478,stun:stun.bluesip.net:3478,stun:stun.sipnet.cz:3478",
            "UseBridges 1"
        )
    }

    // ──────────────────────────────────────────────────────────────────────
    // obfs4
    // ──────────────────────────────────────────────────────────────────────

    fun isObfs4Enabled(): Boolean = prefs.getBoolean("obfs4_enabled", false)

    fun setObfs4Enabled(enabled: Boolean) {
        prefs.edit().putBoolean("obfs4_enabled", enabled).apply()
        Log.i(tag, "obfs4 ${if (enabled) "enabled" else "disabled"}")
    }

    fun getObfs4Config(): List<String> {
        val lines = mutableListOf(
            "ClientTransportPlugin obfs4 exec ${context.filesDir.absolutePath}/obfs4proxy"
        )
        // Constants entries carry no "Bridge " prefix. It is added here, one line per entry.
        Constants.DEFAULT_OBFS4_BRIDGES.forEach {
            lines.add("Bridge $it")
        }
        lines.add("UseBridges 1")
        return lines
    }

    // ──────────────────────────────────────────────────────────────────────
    // WebTunnel
    // ──────────────────────────────────────────────────────────────────────

    fun isWebTunnelEnabled(): Boolean = prefs.getBoolean("webtunnel_enabled", false)

    fun setWebTunnelEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("webtunnel_enabled", enabled).apply()
        Log.i(tag, "WebTunnel ${if (enabled) "enabled" else "disabled"}")
    }

    fun getWebTunnelConfig(): List<String> {
        // obfs4proxy (lyrebird) is also the WebTunnel client.
        val lines = mutableListOf(
            "ClientTransportPlugin webtunnel exec ${context.filesDir.absolutePath}/obfs4proxy"
        )
        Constants.DEFAULT_WEBTUNNEL_BRIDGES.forEach {
            lines.add("Bridge $it")
        }
        lines.add("UseBridges 1")
        return lines
    }

    // ──────────────────────────────────────────────────────────────────────
    // Custom bridges
    // ──────────────────────────────────────────────────────────────────────

    fun getCustomBridges(): List<String> {
        // A missing key becomes an empty string. Splitting that gives a single empty element,
        // which the filter drops, so the result is an empty list.
        val raw = prefs.getString("custom_bridges", "") ?: ""
        // Stored lines that fail isValidBridgeLine are dropped on every read, so indices used by
        // callers refer to this filtered list.
        return raw.split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() && isValidBridgeLine(it) }
    }

    fun setCustomBridges(bridges: List<String>) {
        // Stored newline-joined, so an entry that itself contains a newline becomes separate lines
        // on the next read.
        prefs.edit().putString("custom_bridges", bridges.joinToString("\n")).apply()
        Log.i(tag, "Saved ${bridges.size} custom bridge(s)")
    }

    fun removeCustomBridge(index: Int) {
        val current = getCustomBridges().toMutableList()
        // An index outside the filtered list is ignored without writing or logging.
        if (index in current.indices) {
            current.removeAt(index)
            setCustomBridges(current)
            Log.i(tag, "Removed custom bridge at index $index")
        }
    }

    /**
     * Parse bridge lines from arbitrary text (handles bridge://, obfs4://, etc.)
     */
    fun parseAndAddBridges(text: String): Int {
        val currentBridges = getCustomBridges().toMutableList()
        val newBridges = mutableListOf<String>()

        // lines() also splits on "\r\n", so pasted Windows text yields clean lines.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

        for (line in lines) {
            val formattedLine = when {
                // Only the scheme is stripped, and the rest must already read as a bridge line
                // such as "obfs4 host:port ...".
                line.startsWith("bridge://", ignoreCase = true) -> {
                    line.substring("bridge://".length)
                }
                line.startsWith("obfs4://", ignoreCase = true) -> {
                    convertUriToBridgeLine("obfs4", line)
                }
                line.startsWith("snowflake://", ignoreCase = true) -> {
                    convertUriToBridgeLine("snowflake", line)
                }
                line.startsWith("webtunnel://", ignoreCase = true) -> {
                    convertUriToBridgeLine("webtunnel", line)
                }
                else -> line
            }.trim()

            // Dedupe is by exact string, against both saved bridges and earlier lines of this
            // paste, so lines differing only in inner spacing both survive.
            if (formattedLine.isNotEmpty() && isValidBridgeLine(formattedLine) && !currentBridges.contains(formattedLine) && !newBridges.contains(formattedLine)) {
                newBridges.add(formattedLine)
            }
        }

        // Nothing is written when no new line qualified.
        if (newBridges.isNotEmpty()) {
            currentBridges.addAll(newBridges)
            setCustomBridges(currentBridges)
            Log.i(tag, "Parsed and added ${newBridges.size} new bridge(s)")
        }

        // The count covers only the lines added, so 0 means duplicates, blanks or invalid lines
        // only.
        return newBridges.size
    }

    private fun convertUriToBridgeLine(transport: String, uri: String): String {
        // e.g. obfs4://203.0.113.4:443/FINGERPRINT?cert=CERT&iat-mode=0
        val base = uri.substring("$transport://".length)

        // With limit 2, any later '?' stays inside the parameter part.
        val parts = base.split("?", limit = 2)
        // "host:port/FINGERPRINT" becomes "host:port FINGERPRINT", as a torrc Bridge line has it.
        val hostPort = parts[0].trimEnd('/').replace('/', ' ')
        val paramsList = if (parts.size > 1) {
            parts[1].split("&").mapNotNull { param ->
                val kv = param.split("=", limit = 2)
                // Only values are URL-decoded. A literal '+' stays a '+', as base64 certs need.
                // Parameters without '=' are dropped.
                if (kv.size == 2) "${kv[0]}=${URLDecoder.decode(kv[1].replace("+", "%2B"), "UTF-8")}" else null
            }.joinToString(" ")
        } else {
            ""
        }

        // trim removes the trailing space left when there are no parameters.
        return "$transport $hostPort $paramsList".trim()
    }

    private fun isValidBridgeLine(line: String): Boolean {
        // Basic transport prefix check
        val lower = line.lowercase()
        // This is a case-insensitive prefix match only, so "meek" also accepts "meek_lite" lines,
        // and nothing after the prefix is checked.
        return lower.startsWith("obfs4") || lower.startsWith("snowflake") || lower.startsWith("meek") || lower.startsWith("webtunnel")
    }

    /**
     * Compile all active bridge configurations into final Tor config lines.
     */
    fun getActiveBridgeConfig(): List<String> {
        val activeCfg = mutableListOf<String>()

        if (isSnowflakeEnabled()) {
            activeCfg.addAll(getSnowflakeConfig())
        }
        if (isObfs4Enabled()) {
            activeCfg.addAll(getObfs4Config())
        }
        if (isWebTunnelEnabled()) {
            activeCfg.addAll(getWebTunnelConfig())
        }

        val customBridges = getCustomBridges()
        if (customBridges.isNotEmpty()) {
            // A custom bridge's transport gets its plugin line unless an enabled set added it.
            val tools = mapOf("obfs4" to "obfs4proxy", "meek_lite" to "obfs4proxy", "webtunnel" to "obfs4proxy", "snowflake" to "snowflake-client")
            // The transport is taken as the first word of each custom line. A transport with no
            // tool entry, such as plain "meek", gets no plugin line, but its Bridge line is still
            // added below.
            for (transport in customBridges.map { it.substringBefore(' ') }.distinct()) {
                val tool = tools[transport] ?: continue
                // The trailing space in the prefix keeps "obfs4" from matching a plugin line for a
                // longer transport name.
                if (activeCfg.none { it.startsWith("ClientTransportPlugin $transport ") }) {
                    activeCfg.add("ClientTransportPlugin $transport exec ${context.filesDir.absolutePath}/$tool")
                }
            }
            activeCfg.addAll(customBridges.map { "Bridge $it" })
            // Adds one "UseBridges 1" only when no enabled set has already supplied it.
            if (!activeCfg.contains("UseBridges 1")) {
                activeCfg.add("UseBridges 1")
            }
        }

        return activeCfg
    }

    fun disableAllBridges() {
        setSnowflakeEnabled(false)
        setObfs4Enabled(false)
        setWebTunnelEnabled(false)
        // Custom bridges are erased too, not just switched off, so they cannot be restored
        // afterwards.
        setCustomBridges(emptyList())
        Log.i(tag, "All bridges disabled")
    }
}
