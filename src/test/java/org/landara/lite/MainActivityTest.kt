/*
 * Drives MainActivity end to end with the Device stub: each test installs the fake native library
 * folder, launches the activity and acts through on-screen labels with the shared tap, shows and
 * waitFor helpers. Services the app starts, broadcasts and Compose frames only advance while
 * Device.runUntil pumps them, so checks on Tor, statuses and notifications wait through it rather
 * than asserting at once. Teardown destroys every service Device runs, so none carries into the
 * next test.
 */
package org.landara.lite

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.landara.lite.stubs.Device
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 open, J2 connect / disconnect, J3 bandwidth, J7 kill switch, J13 navigation. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Device.install()

    @After
    fun tearDown() = Device.stopAll()

    /**
     * A getter, so the shadow is read again on each use and sees notifications posted after
     * earlier reads.
     */
    private val notifications get() =
        shadowOf(Device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun openingTheAppLoadsTheStoredState() {
        // Stored before launch, so the activity can only know them by reading prefs as it is
        // created; PREF_TOR_CONNECTED true is what the home screen is expected to show as
        // Connected.
        prefs.edit()
            .putBoolean(Constants.PREF_VPN_ENABLED, true)
            .putBoolean(Constants.PREF_KILL_SWITCH_ENABLED, false)
            .putBoolean(Constants.PREF_AUTO_START, true)
            .putBoolean(Constants.PREF_WEBTUNNEL_ENABLED, true)
            .putString(Constants.PREF_CUSTOM_BRIDGES, OBFS4_LINE)
            .putBoolean(Constants.PREF_KINDNESS_ENABLED, true)
            .putString(Constants.PREF_APP_ICON, "music")
            .putBoolean(Constants.PREF_TOR_CONNECTED, true)
            .apply()
        val app = launch()
        assertTrue(app.shows("Connected"))
        // nextStartedService is null only if the app asked for no service start, so restoring
        // switches from prefs must not fire the callbacks that start services.
        assertNull("loading the state calls no callback", shadowOf(Device.app).nextStartedService)

        app.tap("Settings")
        // The switch labels get (on) or (off) from Device.texts; the check mark is expected on the
        // icon stored as music.
        for (text in listOf("VPN mode (on)", "Kill switch (off)", "Auto-start (on)", "Kindness mode (on)", "✓ Beat Player")) {
            assertTrue(text, app.shows(text))
        }
        app.tap("Bridges")
        // Only WebTunnel was stored as on, so the other bridge switches are expected off; the
        // custom line must appear exactly as stored.
        for (text in listOf("Snowflake (off)", "obfs4 (off)", "WebTunnel (on)", OBFS4_LINE)) {
            assertTrue(text, app.shows(text))
        }
    }

    @Test
    fun connectRunsTorAndDisconnectEndsIt() {
        val app = launch()
        app.tap("Connect")
        assertTrue(app.shows("Connecting…"))
        assertTrue(app.waitFor("Connected"))
        // The app writes torrc before Tor runs; the control port setting is what the app's own
        // control connection depends on.
        assertTrue(torrc.readText().contains("ControlPort 9051"))
        assertEquals(1, torProcesses().size)

        app.tap("Disconnect")
        assertTrue(app.waitFor("Disconnected"))
        // Process exit is asynchronous, so the test polls instead of checking once.
        assertTrue(Device.runUntil { torProcesses().isEmpty() })
        // Statuses are taken from every status broadcast sent so far, in the order they were sent.
        val statuses = shadowOf(Device.app).broadcastIntents
            .filter { it.action == Constants.ACTION_STATUS_UPDATE }.map { it.getStringExtra("tor_status") }
        // The kill switch is on by default, so the stop is reported before DISCONNECTED.
        assertEquals(listOf("CONNECTING", "CONNECTED", "ERROR", "DISCONNECTED"), statuses)

        // The notification's Disconnect action stops Tor too.
        app.connect()
        // Sending the action's PendingIntent acts like a tap on Disconnect; the waitFor that
        // follows pumps services and the looper so the tap takes effect.
        notifications.getNotification(Constants.NOTIFICATION_ID).actions
            .single { it.title == "Disconnect" }.actionIntent.send()
        assertTrue(app.waitFor("Disconnected"))
        assertTrue(Device.runUntil { torProcesses().isEmpty() })
    }

    @Test
    fun missingTorBinaryShowsAsError() {
        // Reinstalls the library folder without libtor.so, so starting Tor finds nothing to run.
        Device.install(except = setOf(Constants.BINARY_TOR))
        val app = launch()
        app.tap("Connect")
        assertTrue(app.waitFor("Failed to start Tor process"))
    }

    @Test
    fun bandwidthReachesTheScreensAndTheNotification() {
        val app = launch()
        // Speeds as the notification formats them, totals in B / KB / MB.
        Device.app.sendBroadcast(Intent(Constants.ACTION_BANDWIDTH_UPDATE).setPackage(Device.app.packageName)
            .putExtra(Constants.EXTRA_SPEED_DOWN, 1536L).putExtra(Constants.EXTRA_SPEED_UP, 500L)
            .putExtra(Constants.EXTRA_BYTES_DOWN, 2_621_440L).putExtra(Constants.EXTRA_BYTES_UP, 2048L))
        // With a zero timeout, runUntil makes one pass: it runs started services, idles the looper
        // 300 ms and returns.
        Device.runUntil(app, 0)
        assertTrue(app.shows("↓ 1.5 KB/s   ↑ 500 B/s"))
        app.tap("Bandwidth")
        for (text in listOf("1.5 KB/s", "500 B/s", "2.5 MB", "2.0 KB")) assertTrue(text, app.shows(text))
        app.tap("Back")

        // While connected, the tracker's polls and events are broadcast and shown.
        app.connect()
        // "android.text" is the notification's text extra, where the speeds are written.
        val text = { notifications.getNotification(Constants.NOTIFICATION_ID).extras.getString("android.text") }
        assertTrue(Device.runUntil(app) { text()?.startsWith("↓ ") == true })
        // No traffic flows here, so the first update shows zero rates; the notification puts two
        // spaces between the arrows, the home screen three.
        assertEquals("↓ 0 KB/s  ↑ 0 KB/s", text())
        assertTrue(app.shows("↓ 0 KB/s   ↑ 0 KB/s"))
        assertTrue(Device.runUntil(app) {
            // Counting the broadcast sent above, more than three updates show that the tracker
            // keeps sending while connected.
            shadowOf(Device.app).broadcastIntents.count { it.action == Constants.ACTION_BANDWIDTH_UPDATE } > 3
        })
    }

    @Test
    fun killSwitchReportsTorGoingDownOnlyWhenOn() {
        val app = launch()
        app.tap("Settings")
        assertTrue(app.shows("Kill switch (on)"))
        app.tap("Kill switch", "Back")
        assertFalse(KillSwitch.isEnabledInPrefs(Device.app))

        // Android stopping the service takes Tor down.
        app.connect()
        // Destroys the services without a user disconnect; with the kill switch off, the home
        // screen is expected to keep Connected.
        Device.stopAll()
        Device.runUntil(app, 0)
        assertTrue(app.shows("Connected"))

        // Turns the kill switch back on before the same unexpected stop, which must now show the
        // error text.
        app.tap("Disconnect", "Settings", "Kill switch", "Back")
        assertTrue(KillSwitch.isEnabledInPrefs(Device.app))
        app.connect()
        Device.stopAll()
        assertTrue(app.waitFor("Kill switch triggered — Tor disconnected unexpectedly"))
    }

    @Test
    fun screensOpenFromTheirButtonsAndBackFollowsNavigateBack() {
        val app = launch()
        app.tap("Settings", "Bridges")
        assertTrue(app.shows("Import from clipboard"))
        // From Bridges, back leads to Settings, whose kill switch label shows it arrived.
        app.pressBack()
        assertTrue(app.shows("Kill switch (on)"))
        app.tap("App selection")
        assertTrue(app.shows("Only selected apps use Tor (off)"))
        // Two backs: App selection to Settings, then Settings to Home.
        app.pressBack()
        app.pressBack()
        assertTrue(app.shows("Connect"))
        app.tap("Bandwidth")
        assertTrue(app.shows("Waiting for data…"))
        app.tap("Back")
        assertTrue(app.shows("Connect"))
        // Back at Home is the only back expected to finish the activity.
        assertFalse(app.isFinishing)
        app.pressBack()
        assertTrue(app.isFinishing)
    }
}
