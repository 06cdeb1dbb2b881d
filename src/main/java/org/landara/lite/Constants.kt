/*
 * Gathers the fixed values the app's components share: local Tor ports, Snowflake settings,
 * built-in bridge lines, preference keys, notification IDs, broadcast actions and extras, VPN
 * interface settings, native binary names and file names. Every entry except the two bridge lists
 * is a const val, which the compiler inlines where it is used. KillSwitch and AppSelectionManager
 * both keep their settings in the file named by PREFS_NAME.
 */
package org.landara.lite

object Constants {
    // Tor ports
    const val TOR_SOCKS_PORT = 9050
    const val TOR_DNS_PORT = 5400
    const val TOR_HTTP_PORT = 8118
    /**
     * The four ports must stay distinct, since two local listeners cannot bind the same port.
     */
    const val TOR_CONTROL_PORT = 9051

    // Snowflake
    const val SNOWFLAKE_BROKER_URL = "https://snowflake-broker.torproject.net/"
    const val SNOWFLAKE_FRONT_DOMAIN = "cdn.sstatic.net"
    /**
     * One comma-separated string of three stun: entries, each with host and port, rather than a
     * list.
     */
    const val SNOWFLAKE_ICE_SERVERS = "stun:stun.antisip.com:3478,stun:stun.bluesip.net:3478,stun:stun.sipnet.cz:3478"

    // Default obfs4 bridges
    val DEFAULT_OBFS4_BRIDGES = listOf(
        "obfs4 193.11.166.194:10901 C7B1CD38353F5B6358FFC2A7FEC0E7F19C743F6D cert=c84H9UW6bY1cFdT8OEk+u3jO2O4Y3bcGrQ2NiQemCy7E4vYsVF3VKw iat-mode=0",
        "obfs4 85.31.186.98:443 011F2592C5B56EE5423E624B4A7035B5B3D0B946 cert=Ov4fCC6MxR7GQx8w5Y0CJnDGp5QktT1x5JslU6HHUI8f9Ys0nCGRtQ iat-mode=0",
        "obfs4 85.31.186.26:443 91D625E7104B036D6E45C93E9B7D6FBA0929F510 cert=V0Jj8fCVAaW0Y7gFQThH3x2gUOCWsGs6MSX8F3q+0nY3GQPQ/V5Kwo iat-mode=0"
    )

    // Default WebTunnel bridges
    val DEFAULT_WEBTUNNEL_BRIDGES = listOf(
        "webtunnel 159.69.22.241:443 40D1E0A98733F1E3E0548BD2F2B3C7B6B08C93B7 url=https://wt-1.broker.torproject.org/webtunnel/line/5a5a6463-05a0-4c44-bef7-40e3e2e128f2 ver=0.4.0",
        "webtunnel 37.218.240.2:443 6689A4F6FA2FDA96D6EDAF6D4B85C7E6F0E382B6 url=https://wt-2.broker.torproject.org/webtunnel/line/60A7DE4A11A6BB86C7D9F6E6BEB5C3AC1E5BE6F1 ver=0.4.0"
    )

    // SharedPreferences keys
    const val PREFS_NAME = "landara_lite_prefs"
    /**
     * These strings are the stored keys, so changing a value leaves settings saved under the old
     * key unread and back at their defaults.
     */
    const val PREF_TOR_CONNECTED = "tor_connected"
    const val PREF_LAST_TOTAL_UP = "last_total_up"
    const val PREF_LAST_TOTAL_DOWN = "last_total_down"
    const val PREF_CUSTOM_BRIDGES = "custom_bridges"
    const val PREF_WEBTUNNEL_CUSTOM_BRIDGES = "webtunnel_custom_bridges"
    const val PREF_OBFS4_ENABLED = "obfs4_enabled"
    const val PREF_WEBTUNNEL_ENABLED = "webtunnel_enabled"
    const val PREF_SNOWFLAKE_ENABLED = "snowflake_enabled"
    const val PREF_VPN_ENABLED = "vpn_enabled"
    /**
     * Stores a RoutingMode name; AppSelectionManager reads a missing or unknown name as ALL.
     */
    const val PREF_APP_ROUTING_MODE = "app_routing_mode"
    const val PREF_SELECTED_APPS = "selected_apps"
    const val PREF_EXCLUDED_APPS = "excluded_apps"
    const val PREF_AUTO_START = "pref_auto_start"
    const val PREF_APP_ICON = "app_icon"
    /**
     * KillSwitch.isEnabledInPrefs reads a missing value as true, so the kill switch starts out on.
     */
    const val PREF_KILL_SWITCH_ENABLED = "kill_switch_enabled"
    const val PREF_KINDNESS_ENABLED = "kindness_enabled"

    // Notification
    const val NOTIFICATION_CHANNEL_ID = "landara_service"
    /**
     * Notification IDs 1, 2 and 3 (with KINDNESS_NOTIFICATION_ID) are distinct because posting
     * under an ID already in use replaces that notification.
     */
    const val NOTIFICATION_ID = 1
    const val VPN_NOTIFICATION_ID = 2

    // Broadcast actions
    const val ACTION_STATUS_UPDATE = "org.landara.lite.STATUS_UPDATE"
    /**
     * Every action shares the package name as prefix, which keeps it apart from other apps' action
     * strings.
     */
    const val ACTION_START_TOR = "org.landara.lite.START_TOR"
    const val ACTION_STOP_TOR = "org.landara.lite.STOP_TOR"
    const val ACTION_NEW_CIRCUIT = "org.landara.lite.NEW_CIRCUIT"
    const val ACTION_IMPORT_BRIDGES = "org.landara.lite.IMPORT_BRIDGES"
    const val ACTION_TOGGLE_OBFS4 = "org.landara.lite.TOGGLE_OBFS4"
    const val ACTION_TOGGLE_SNOWFLAKE = "org.landara.lite.TOGGLE_SNOWFLAKE"
    const val ACTION_START_VPN = "org.landara.lite.START_VPN"
    const val ACTION_STOP_VPN = "org.landara.lite.STOP_VPN"
    const val ACTION_VPN_ALWAYS_ON = "org.landara.lite.VPN_ALWAYS_ON"
    const val ACTION_BANDWIDTH_UPDATE = "org.landara.lite.BANDWIDTH_UPDATE"

    // Broadcast extras
    const val EXTRA_TOR_STATUS = "tor_status"
    const val EXTRA_SNOWFLAKE_STATUS = "snowflake_status"
    const val EXTRA_VPN_STATUS = "vpn_status"
    const val EXTRA_BYTES_UP = "bytes_up"
    const val EXTRA_BYTES_DOWN = "bytes_down"
    const val EXTRA_SPEED_UP = "speed_up"
    const val EXTRA_SPEED_DOWN = "speed_down"

    // Broadcast actions — kindness
    const val ACTION_KINDNESS_UPDATE = "org.landara.lite.KINDNESS_UPDATE"
    const val ACTION_START_KINDNESS = "org.landara.lite.START_KINDNESS"
    const val ACTION_STOP_KINDNESS = "org.landara.lite.STOP_KINDNESS"

    // Broadcast extras
    const val EXTRA_KINDNESS_ACTIVE = "kindness_active"

    // Notifications
    const val KINDNESS_NOTIFICATION_CHANNEL_ID = "landara_kindness"
    const val KINDNESS_NOTIFICATION_ID = 3

    // Kill switch — how often to check if Tor is still alive (ms)
    const val KILLSWITCH_CHECK_INTERVAL_MS = 3000L

    // VPN
    const val VPN_ADDRESS = "10.0.0.2"
    const val VPN_ROUTE_PREFIX = 32
    const val VPN_DNS = "10.0.0.1"
    const val VPN_MTU = 1500

    // Binary names
    const val BINARY_TOR = "libtor.so"
    /**
     * The lib prefix and .so suffix follow the naming Android uses for native libraries packaged
     * with an app.
     */
    const val BINARY_TUN2SOCKS = "libtun2socks.so"
    const val BINARY_SNOWFLAKE = "libsnowflake.so"
    const val BINARY_OBFS4PROXY = "libobfs4proxy.so"
    const val BINARY_SNOWFLAKE_PROXY = "libsnowflake-proxy.so"

    // Executable names
    const val EXEC_TOR = "tor"
    const val EXEC_TUN2SOCKS = "tun2socks"
    const val EXEC_SNOWFLAKE = "snowflake-client"
    const val EXEC_OBFS4PROXY = "obfs4proxy"
    const val EXEC_SNOWFLAKE_PROXY = "snowflake-proxy"

    // Config files
    const val TORRC_TEMPLATE = "torrc.template"
    /**
     * TORRC_TEMPLATE, TORRC_FILENAME, TOR_DATA_DIR and TOR_CONTROL_COOKIE are bare names with no
     * directory part.
     */
    const val TORRC_FILENAME = "torrc"

    // Tor data directory
    const val TOR_DATA_DIR = "tor"
    const val TOR_CONTROL_COOKIE = "control_auth_cookie"

    // Tile icon resource names
    const val TILE_ICON_ONION = "ic_tile_onion"
    /**
     * Drawable names are held as strings rather than R ids, so a renamed resource is not caught at
     * compile time.
     */
    const val TILE_ICON_REFRESH = "ic_tile_refresh"
}
