/*
 * Holds the app's UI state as Compose snapshot state, so composables that read these properties
 * recompose when they change. The setters are internal, so code outside the module changes state
 * only through the methods. Each settings toggle is stored first and then passed to an optional
 * callback, but only when the value really changes. The connection state sets a derived progress
 * value. Bandwidth text and a rolling speed history are pushed in from outside.
 */
package org.landara.lite.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.landara.lite.ui.theme.ConnectionState

class LandaRaAppState {
    // Navigation
    var currentScreen by mutableStateOf<Screen>(Screen.Home)
        internal set

    // Connection State
    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.Disconnected)
        internal set

    // Settings State
    var isVpnMode by mutableStateOf(false)
        internal set

    /**
     * The kill switch starts on, while every other toggle starts off.
     */
    var isKillSwitchEnabled by mutableStateOf(true)
        internal set

    var isAutoStart by mutableStateOf(false)
        internal set

    var isSnowflakeEnabled by mutableStateOf(false)
        internal set

    var isObfs4Enabled by mutableStateOf(false)
        internal set

    var isWebTunnelEnabled by mutableStateOf(false)
        internal set

    var isKindnessEnabled by mutableStateOf(false)
        internal set

    var customBridges by mutableStateOf<List<String>>(emptyList())
        internal set

    var uploadSpeed by mutableStateOf("0 KB/s")
        internal set
    var downloadSpeed by mutableStateOf("0 KB/s")
        internal set
    var totalUploaded by mutableStateOf("0 B")
        internal set
    var totalDownloaded by mutableStateOf("0 B")
        internal set

    /**
     * Oldest sample first, with at most 60 entries kept by addSpeedDataPoint.
     */
    var speedDataPoints by mutableStateOf<List<Float>>(emptyList())
        internal set

    var connectionProgress by mutableFloatStateOf(0f)
        internal set

    var currentIcon by mutableStateOf("default")
        internal set

    /**
     * The callbacks are plain fields, not state, so setting them causes no recomposition. While
     * they are null, the update methods change state silently.
     */
    var onVpnToggle: ((Boolean) -> Unit)? = null
    var onKillSwitchToggle: ((Boolean) -> Unit)? = null
    var onSnowflakeToggle: ((Boolean) -> Unit)? = null
    var onObfs4Toggle: ((Boolean) -> Unit)? = null
    var onWebTunnelToggle: ((Boolean) -> Unit)? = null
    var onKindnessToggle: ((Boolean) -> Unit)? = null
    var onAutoStartToggle: ((Boolean) -> Unit)? = null
    var onConnectToggle: (() -> Unit)? = null
    var onImportBridges: ((List<String>) -> Unit)? = null

    fun updateCurrentIcon(icon: String) {
        currentIcon = icon
    }

    /**
     * This replaces the whole list and does not call onImportBridges.
     */
    fun updateCustomBridges(bridges: List<String>) {
        customBridges = bridges
    }

    fun navigateTo(screen: Screen) {
        currentScreen = screen
    }

    /**
     * Each screen has a fixed parent here, not a history stack. For example, Bridges always goes
     * back to Settings. The when must cover every Screen, so a new screen needs a branch here.
     */
    fun navigateBack() {
        currentScreen = when (currentScreen) {
            Screen.Settings -> Screen.Home
            Screen.Bridges -> Screen.Settings
            Screen.Bandwidth -> Screen.Home
            Screen.AppSelection -> Screen.Settings
            Screen.Home -> Screen.Home // Already at root
        }
    }

    /**
     * Error resets progress to 0 like Disconnected, and Connecting sits at 0.5. No callback fires
     * here.
     */
    fun updateConnectionState(state: ConnectionState) {
        connectionState = state
        connectionProgress = when(state) {
            is ConnectionState.Disconnected -> 0f
            is ConnectionState.Connecting -> 0.5f
            is ConnectionState.Connected -> 1f
            is ConnectionState.Error -> 0f
        }
    }

    /**
     * The early return stops a repeated value from firing the callback again. State is set before
     * the callback, so the listener reads the new value. The other update methods below follow the
     * same pattern.
     */
    fun updateVpnMode(enabled: Boolean) {
        if (isVpnMode == enabled) return
        isVpnMode = enabled
        onVpnToggle?.invoke(enabled)
    }

    fun updateKillSwitch(enabled: Boolean) {
        if (isKillSwitchEnabled == enabled) return
        isKillSwitchEnabled = enabled
        onKillSwitchToggle?.invoke(enabled)
    }

    fun updateAutoStart(enabled: Boolean) {
        if (isAutoStart == enabled) return
        isAutoStart = enabled
        onAutoStartToggle?.invoke(enabled)
    }

    fun updateSnowflake(enabled: Boolean) {
        if (isSnowflakeEnabled == enabled) return
        isSnowflakeEnabled = enabled
        onSnowflakeToggle?.invoke(enabled)
    }

    fun updateObfs4(enabled: Boolean) {
        if (isObfs4Enabled == enabled) return
        isObfs4Enabled = enabled
        onObfs4Toggle?.invoke(enabled)
    }

    fun updateWebTunnel(enabled: Boolean) {
        if (isWebTunnelEnabled == enabled) return
        isWebTunnelEnabled = enabled
        onWebTunnelToggle?.invoke(enabled)
    }

    fun updateKindness(enabled: Boolean) {
        if (isKindnessEnabled == enabled) return
        isKindnessEnabled = enabled
        onKindnessToggle?.invoke(enabled)
    }

    /**
     * The values are stored as already-formatted text and are never parsed.
     */
    fun updateBandwidth(upload: String, download: String, totalUp: String, totalDown: String) {
        uploadSpeed = upload
        downloadSpeed = download
        totalUploaded = totalUp
        totalDownloaded = totalDown
    }

    fun addSpeedDataPoint(speed: Float) {
        // A new list is built and reassigned, because observers are told only when the property is
        // assigned.
        val current = speedDataPoints.toMutableList()
        current.add(speed)
        // One sample is added per call, so removing one keeps the size at 60. For example, 60
        // samples plus a new one makes 61, and the oldest is dropped.
        if (current.size > 60) { 
            current.removeAt(0) // Keep last 60 samples
        }
        speedDataPoints = current
    }

    fun toggleConnection() {
        // Both Connecting and Connected go to Disconnected, and Error goes back to Connecting. The
        // progress follows the new state, and the listener hears of the toggle.
        updateConnectionState(when (connectionState) {
            is ConnectionState.Disconnected -> ConnectionState.Connecting
            is ConnectionState.Connected -> ConnectionState.Disconnected
            is ConnectionState.Connecting -> ConnectionState.Disconnected
            is ConnectionState.Error -> ConnectionState.Connecting
        })
        // The callback takes no argument, so the listener reads connectionState to learn the new
        // state.
        onConnectToggle?.invoke()
    }
}
