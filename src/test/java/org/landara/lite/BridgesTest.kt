/*
 * Drives the bridge feature end to end. One test does it through the UI: it taps screens, imports
 * from the clipboard, connects and inspects the torrc and tor processes. The others call
 * BridgeConfig, WebTunnelConfig, TorProcessManager and TorService directly. Device.install
 * prepares the host before each test, and Device.stopAll tears it down after, so one test's
 * services and processes never reach the next. The tests cover both where a bridge setting is
 * stored and what it turns into in tor's configuration.
 */
package org.landara.lite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.landara.lite.service.TorService
import org.landara.lite.stubs.Device
import org.landara.lite.tor.BridgeConfig
import org.landara.lite.tor.TorProcessManager
import org.landara.lite.tor.WebTunnelConfig
import org.robolectric.RobolectricTestRunner

/** J4 bridges, the torrc's bridge sections, BridgeConfig's import rules and J14's bridge calls. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    /**
     * Each test starts from a freshly installed host.
     */
    @Before
    fun setUp() = Device.install()

    /**
     * Stops whatever a test started, so running tor processes cannot mix with the next test's pid
     * checks.
     */
    @After
    fun tearDown() = Device.stopAll()

    /**
     * The torrc's expected plugin paths point into the native library directory.
     */
    private val libDir get() = Device.app.applicationInfo.nativeLibraryDir

    @Test
    fun bridgesScreenShapesTheTorrcAndTogglesRestartTor() {
        val app = launch()
        // Snowflake and WebTunnel are toggled while disconnected, so their flags are stored
        // directly rather than sent to TorService.
        app.tap("Settings", "Bridges", "Snowflake", "WebTunnel")
        assertTrue(BridgeConfig(Device.app).isSnowflakeEnabled())
        assertTrue(BridgeConfig(Device.app).isWebTunnelEnabled())

        val clipboard = Device.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("bridges",
            "$OBFS4_LINE\nnot a bridge\nbridge://snowflake 192.0.2.4:80 2B280B23E1107BB62ABFC40DDCC8824814F80A72\n$OBFS4_LINE"))
        app.tap("Import from clipboard")
        assertTrue(app.shows(OBFS4_LINE))
        assertTrue(app.shows("snowflake 192.0.2.4:80 2B280B23E1107BB62ABFC40DDCC8824814F80A72"))
        assertFalse(app.shows("not a bridge"))

        app.tap("Back", "Back")
        app.connect()
        val config = torrc.readText()
        assertTrue(config.contains("ClientTransportPlugin snowflake exec $libDir/libsnowflake.so"))
        assertTrue(config.contains("Bridge ${Constants.DEFAULT_WEBTUNNEL_BRIDGES[0]}"))
        assertTrue(config.contains("ClientTransportPlugin webtunnel exec $libDir/libobfs4proxy.so"))
        assertTrue(config.contains("Bridge $OBFS4_LINE\n"))
        assertTrue(config.contains("Bridge snowflake 192.0.2.4:80 2B280B23E1107BB62ABFC40DDCC8824814F80A72\n"))
        // With the obfs4 set off, the imported obfs4 bridge still gets its plugin.
        assertTrue(config.contains("ClientTransportPlugin obfs4 exec $libDir/libobfs4proxy.so"))
        // Splitting on the text gives one more piece than it has occurrences. A result of 1 means
        // the snowflake plugin line appears once, even though the transport is on and a custom
        // snowflake bridge was also imported.
        assertEquals(1, config.split("ClientTransportPlugin snowflake").size - 1)

        // While connected, obfs4 goes through TorService, which restarts tor with it.
        val firstTor = torProcesses().single().pid()
        app.tap("Settings", "Bridges", "obfs4")
        // A single tor process with a new pid shows that tor was restarted, not merely left
        // running.
        assertTrue(Device.runUntil(app) { torProcesses().singleOrNull()?.pid()?.let { it != firstTor } == true })
        assertTrue(torrc.readText().contains("ClientTransportPlugin obfs4 exec $libDir/libobfs4proxy.so"))
        // The stored flag was flipped by TorService, not by the screen.
        assertTrue(BridgeConfig(Device.app).isObfs4Enabled())
        app.tap("Back", "Back")
        assertTrue(app.waitFor("Connected"))
    }

    @Test
    fun torrcConfiguresOnlyTransportsWhosePluginIsPresent() {
        // Leaves out the obfs4proxy and tor binaries while keeping snowflake.
        Device.install(except = setOf(Constants.BINARY_OBFS4PROXY, Constants.BINARY_TOR))
        // Without libtor.so nothing is launched, but the torrc is written.
        assertFalse(TorProcessManager(Device.app).startTor(useSnowflake = true, useObfs4 = true, useWebTunnel = false))
        val config = torrc.readText()
        assertTrue(config.contains("ClientTransportPlugin snowflake exec $libDir/libsnowflake.so"))
        // A missing plugin leaves a warning comment in place of its transport lines.
        assertTrue(config.contains("# WARNING: obfs4 requested but libobfs4proxy.so not found"))
        assertFalse(config.contains("Bridge obfs4"))
        assertFalse(config.contains("webtunnel"))
        // The default obfs4 bridges are left out along with their plugin.
        assertFalse(config.contains("Bridge ${Constants.DEFAULT_OBFS4_BRIDGES[0]}"))
    }

    @Test
    fun aToggleReachingAFreshServiceFlipsTheStoredValue() {
        BridgeConfig(Device.app).setObfs4Enabled(true)
        // TorService gets the toggle while tor is not running, and the stored true should become
        // false.
        Device.app.startService(Intent(Device.app, TorService::class.java).setAction(Constants.ACTION_TOGGLE_OBFS4))
        Device.runUntil(timeoutMs = 0)
        assertFalse(BridgeConfig(Device.app).isObfs4Enabled())
    }

    @Test
    fun importReadsEachFormDropsInvalidAndRepeatedLines() {
        val config = BridgeConfig(Device.app)
        val added = config.parseAndAddBridges("""
            $OBFS4_LINE
            bridge://obfs4 192.0.2.11:443 1111111111111111111111111111111111111111 cert=BBBB iat-mode=0
            obfs4://192.0.2.12:443/2222222222222222222222222222222222222222?cert=C%2BD%2F&iat-mode=1
            snowflake://192.0.2.3:80/2B280B23E1107BB62ABFC40DDCC8824814F80A72?url=https%3A%2F%2Fbroker.example%2F
            webtunnel://192.0.2.13:443/3333333333333333333333333333333333333333?url=https%3A%2F%2Fexample.org%2Fwt&ver=0.4.0
            obfs4://192.0.2.15:443/4444444444444444444444444444444444444444?cert=E+F/G&iat-mode=0
            vanilla 192.0.2.14:443
            $OBFS4_LINE
        """.trimIndent())
        val expected = listOf(
            OBFS4_LINE,
            "obfs4 192.0.2.11:443 1111111111111111111111111111111111111111 cert=BBBB iat-mode=0",
            "obfs4 192.0.2.12:443 2222222222222222222222222222222222222222 cert=C+D/ iat-mode=1",
            "snowflake 192.0.2.3:80 2B280B23E1107BB62ABFC40DDCC8824814F80A72 url=https://broker.example/",
            "webtunnel 192.0.2.13:443 3333333333333333333333333333333333333333 url=https://example.org/wt ver=0.4.0",
            "obfs4 192.0.2.15:443 4444444444444444444444444444444444444444 cert=E+F/G iat-mode=0"
        )
        // Eight lines in, six added: the vanilla line is rejected and the repeated first line is
        // dropped as a duplicate.
        assertEquals(6, added)
        assertEquals(expected, config.getCustomBridges())
        // Re-importing a line already stored, together with an invalid line, adds nothing and
        // leaves the list as it was.
        assertEquals(0, config.parseAndAddBridges("$OBFS4_LINE\nnot a bridge"))
        assertEquals(expected, config.getCustomBridges())
    }

    @Test
    fun activeConfigRemovalAndDisableAll() {
        val config = BridgeConfig(Device.app)
        config.setObfs4Enabled(true)
        config.setCustomBridges(listOf(OBFS4_LINE, "meek 192.0.2.20:443", "junk"))
        val active = config.getActiveBridgeConfig()
        // The obfs4 transport lines come first, then one Bridge line per valid custom line in
        // order. "junk" is left out and UseBridges 1 appears once.
        assertEquals(config.getObfs4Config() + listOf("Bridge $OBFS4_LINE", "Bridge meek 192.0.2.20:443"), active)
        assertEquals(1, active.count { it == "UseBridges 1" })

        // Index 5 is past the end of the list. The stored list afterwards holds only the two valid
        // lines.
        config.removeCustomBridge(5)
        assertEquals(listOf(OBFS4_LINE, "meek 192.0.2.20:443"), config.getCustomBridges())
        config.setObfs4Enabled(false)
        // With obfs4 off, the custom obfs4 line still brings its plugin line, placed ahead of the
        // Bridge lines.
        assertEquals(listOf("ClientTransportPlugin obfs4 exec ${Device.app.filesDir}/obfs4proxy",
            "Bridge $OBFS4_LINE", "Bridge meek 192.0.2.20:443", "UseBridges 1"), config.getActiveBridgeConfig())
        config.removeCustomBridge(0)
        // Once no obfs4 bridge is left, no plugin line remains, and the meek line is kept without
        // one.
        assertEquals(listOf("Bridge meek 192.0.2.20:443", "UseBridges 1"), config.getActiveBridgeConfig())
        config.setWebTunnelEnabled(true)
        assertEquals("ClientTransportPlugin webtunnel exec ${Device.app.filesDir}/obfs4proxy", config.getActiveBridgeConfig()[0])

        config.setSnowflakeEnabled(true)
        // Disabling everything empties the active config, even with custom bridges still stored.
        config.disableAllBridges()
        assertEquals(emptyList<String>(), config.getActiveBridgeConfig())
    }

    @Test
    fun webTunnelConfigJoinsDefaultAndCustomLines() {
        val webTunnel = WebTunnelConfig(Device.app)
        assertEquals(emptyList<String>(), webTunnel.getActiveConfig())
        // Turning WebTunnel on through WebTunnelConfig is visible through BridgeConfig, so the two
        // read the same stored flag.
        webTunnel.setWebTunnelEnabled(true)
        webTunnel.setCustomBridges(listOf("webtunnel 192.0.2.30:443 FP url=https://example.org/x", OBFS4_LINE))
        assertTrue(BridgeConfig(Device.app).isWebTunnelEnabled())
        // The order is plugin, default bridges, custom webtunnel lines, then UseBridges 1. The
        // custom obfs4 line is not part of WebTunnelConfig's output.
        assertEquals(
            listOf("ClientTransportPlugin webtunnel exec ${Device.app.filesDir}/obfs4proxy") +
                Constants.DEFAULT_WEBTUNNEL_BRIDGES.map { "Bridge $it" } +
                listOf("Bridge webtunnel 192.0.2.30:443 FP url=https://example.org/x", "UseBridges 1"),
            webTunnel.getActiveConfig()
        )
    }
}
