/*
 * Exercises the app's background parts with the Device stub: the boot receiver, the kindness proxy
 * service, both quick settings tiles, the launcher icon aliases and the kill switch's network
 * check. Tiles are built directly with Robolectric and driven through onStartListening, onClick
 * and onStopListening, while services the app starts only run when Device.runUntil pumps them.
 * Child processes are found by their command lines, so a test can kill one or wait for it to start
 * or end.
 */
package org.landara.lite

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.service.quicksettings.Tile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.landara.lite.service.ConnectTileService
import org.landara.lite.service.KindnessService
import org.landara.lite.service.RefreshTileService
import org.landara.lite.service.TorService
import org.landara.lite.stubs.Device
import org.landara.lite.util.IconSwitcher
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J8 auto-start, J9 kindness mode, J10 and J11 the tiles, J12 the icon, KillSwitch.isNetworkAvailable. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Before
    fun setUp() = Device.install()

    @After
    fun tearDown() = Device.stopAll()

    /**
     * Live child processes whose command line contains the proxy binary's name.
     */
    private fun proxies() = processes(Constants.BINARY_SNOWFLAKE_PROXY)

    @Test
    fun bootStartsTorOnlyWithAutoStartOn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Fresh prefs have auto-start off, so this boot must start nothing; the zero timeout gives
        // one pump pass, which is enough for any service start the receiver asks for.
        Device.app.sendBroadcast(boot)
        Device.runUntil(timeoutMs = 0)
        assertNull(Device.service(TorService::class.java))

        launch().tap("Settings", "Auto-start")
        assertTrue(prefs.getBoolean(Constants.PREF_AUTO_START, false))
        Device.app.sendBroadcast(boot)
        // The same boot broadcast, now with auto-start stored as on, must bring up exactly one
        // Tor.
        assertTrue(Device.runUntil { torProcesses().size == 1 })
    }

    @Test
    fun kindnessRunsTheProxyAndRestartsItAfterACrashButNotAfterAStop() {
        val app = launch()
        app.tap("Settings", "Kindness mode")
        assertTrue(KindnessService.isEnabledInPrefs(Device.app))
        assertTrue(Device.runUntil(app) { proxies().size == 1 })
        // The proxy's command line is expected to name the broker, the front domain and a STUN
        // server.
        assertTrue(proxies().single().info().commandLine().get()
            .contains("-broker https://snowflake-broker.torproject.net/ -front cdn.sstatic.net -ice stun:"))

        // Kills the proxy as a crash would; only a live proxy with a different pid counts as a
        // restart, not the old one lingering.
        val crashed = proxies().single()
        crashed.destroyForcibly()
        assertTrue(Device.runUntil(app, 12_000) { proxies().singleOrNull()?.pid()?.let { it != crashed.pid() } == true })
        assertTrue(app.shows("Kindness mode (on)"))

        // The notification's Stop, as a user taps it: the broadcast turns the switch off.
        val notifications = shadowOf(Device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notifications.getNotification(Constants.KINDNESS_NOTIFICATION_ID).actions
            .single { it.title == "Stop" }.actionIntent.send()
        assertTrue(app.waitFor("Kindness mode (off)"))
        assertFalse(KindnessService.isEnabledInPrefs(Device.app))
        // runUntil returns false when no proxy showed up within the 7 s, which is what a stop
        // should leave.
        assertFalse("no restart after a stop", Device.runUntil(app, 7_000) { proxies().isNotEmpty() })
    }

    @Test
    fun connectTileTogglesTorAndFollowsStatusBroadcasts() {
        // Built directly rather than started through Device, so its callbacks run only when the
        // test calls them.
        val tile = Robolectric.buildService(ConnectTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("Disconnected", tile.qsTile.subtitle)

        tile.onClick()
        // The subtitle follows status broadcasts, so it is polled together with the Tor process
        // count.
        assertTrue(Device.runUntil { torProcesses().size == 1 && tile.qsTile.subtitle == "Connected" })
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        assertTrue(Device.runUntil { torProcesses().isEmpty() })
        // A second click stops Tor, and the tile is expected to go inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // Tor going down while connected reaches the tile only as a broadcast.
        tile.onClick()
        assertTrue(Device.runUntil { tile.qsTile.subtitle == "Connected" && torProcesses().size == 1 })
        // Destroying the services skips the tile's own click, so it can only learn of the stop
        // from the status broadcast.
        Device.stopAll()
        assertTrue(Device.runUntil { tile.qsTile.subtitle == "Disconnected" })
        tile.onStopListening()
    }

    @Test
    fun newCircuitTileSignalsNewnymOnlyWhenConnected() {
        val tile = Robolectric.buildService(RefreshTileService::class.java).create().get()
        tile.onStartListening()
        // With Tor down the tile is unavailable, and a click only changes the subtitle.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        tile.onClick()
        assertEquals("Tor not connected", tile.qsTile.subtitle)

        // Starts Tor without the tile; once Tor is up the tile turns usable, which shows as
        // inactive rather than active.
        Device.app.startService(Intent(Device.app, TorService::class.java).setAction(Constants.ACTION_START_TOR))
        assertTrue(Device.runUntil { tile.qsTile.state == Tile.STATE_INACTIVE })
        tile.onClick()
        assertEquals("New Circuit Requested", tile.qsTile.subtitle)
        // The subtitle changes at once, but only the log line under the tile's tag shows that the
        // signal got through, so the test waits for it.
        assertTrue(Device.runUntil {
            ShadowLog.getLogsForTag("RefreshTileService").any { it.msg == "NEWNYM signal sent successfully" }
        })
        tile.onStopListening()
    }

    @Test
    fun iconChoiceEnablesOnlyItsAlias() {
        val app = launch()
        app.tap("Settings")
        assertTrue(app.shows("✓ LandaRa Lite"))
        app.tap("Quick Calc")
        assertTrue(app.shows("✓ Quick Calc"))
        assertFalse(app.shows("✓ LandaRa Lite"))
        val pm = Device.app.packageManager
        // Every alias except CALC must end up disabled rather than left at DEFAULT, so only one
        // launcher entry stays visible.
        for (icon in IconSwitcher.AppIcon.entries) {
            val expected = if (icon == IconSwitcher.AppIcon.CALC) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            assertEquals(icon.name, expected, pm.getComponentEnabledSetting(icon.componentName(Device.app.packageName)))
        }
        // The choice is stored under the name calc.
        assertEquals("calc", prefs.getString(Constants.PREF_APP_ICON, null))
    }

    @Test
    fun networkIsAvailableOnlyWithAConnectedDefaultNetwork() {
        val killSwitch = KillSwitch(Device.app)
        assertTrue(killSwitch.isNetworkAvailable())
        // With no active network info the check must report no network.
        shadowOf(Device.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFalse(killSwitch.isNetworkAvailable())
    }
}
