package org.landara.lite.ui.theme

/**
 * The connection as the UI shows it; [Error] carries the message the service broadcast.
 */
sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
