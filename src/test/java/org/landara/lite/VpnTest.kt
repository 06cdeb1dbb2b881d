/*
 * Covers VPN mode and per-app routing: the consent flow, the tunnel TorVpnService establishes, the
 * always-on and revoke paths, and AppSelectionManager's modes and sets. Tunnel settings are read
 * from ShadowVpnServiceBuilder.lastEstablished, and tun2socks is found as a child process by its
 * binary name, so tests wait with Device.runUntil until it starts or ends. runUntil given the
 * activity also answers the consent dialog with OK, so a refusal has to be answered by hand before
 * any such call.
 */
package org.landara.lite

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.landara.lite.service.AppSelectionManager
import org.landara.lite.service.RoutingMode
import org.landara.lite.service.TorVpnService
import org.landara.lite.stubs.Device
import org.landara.lite.stubs.ShadowVpnServiceBuilder
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J5 VPN mode, J6 per-app routing and AppSelectionManager's rules. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @Before
    fun setUp() = Device.install()

    @After
    fun tearDown() = Device.stopAll()

    /**
     * Throws until a tunnel has been established, so it is read only once tun2socks is seen
     * running.
     */
    private val tunnel get() = ShadowVpnServiceBuilder.lastEstablished!!

    private fun tun2socks() = processes(Constants.BINARY_TUN2SOCKS)

    /**
     * Adds a package to the shadow package manager; internet decides whether it asks for INTERNET,
     * and system sets FLAG_SYSTEM.
     */
    private fun installApp(pkg: String, label: String, internet: Boolean = true, system: Boolean = false) {
        shadowOf(Device.app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = if (internet) arrayOf(Manifest.permission.INTERNET) else null
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
    }

    @Test
    fun vpnSwitchAsksConsentBuildsTheTunnelAndStopsIt() {
        val app = launch()
        app.tap("Settings", "VPN mode")
        // The consent request is answered as cancelled here, before any runUntil with the activity
        // could grant it.
        val consent = shadowOf(app).nextStartedActivityForResult
        shadowOf(app).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        Device.runUntil(app, 0)
        assertTrue("a refusal turns the switch back", app.shows("VPN mode (off)"))
        // A refusal must start no service.
        assertNull(shadowOf(Device.app).nextStartedService)

        // The second tap's consent is granted by runUntil with the activity.
        app.tap("VPN mode")
        assertTrue(Device.runUntil(app) { tun2socks().size == 1 })
        assertEquals(listOf("10.0.0.2/32"), tunnel.addresses)
        assertEquals(listOf("0.0.0.0/0"), tunnel.routes)
        assertEquals(listOf("10.0.0.1"), tunnel.dnsServers)
        // The app's own package is kept out of the tunnel.
        assertEquals(listOf(Device.app.packageName), tunnel.disallowedApps)
        // tun2socks must send traffic to the SOCKS proxy and DNS to the resolver on loopback
        // ports.
        assertTrue(tun2socks().single().info().commandLine().get().contains("--proxy 127.0.0.1:9050 --dns 127.0.0.1:5400"))
        assertTrue(prefs.getBoolean(Constants.PREF_VPN_ENABLED, false))
        val notifications = shadowOf(Device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals("LandaRa Lite — VPN active",
            notifications.getNotification(Constants.VPN_NOTIFICATION_ID).extras.getString("android.text"))

        app.tap("Back")
        app.connect()
        // One more second of pumping, so a late status change would show before the check.
        Device.runUntil(app, 1000)
        assertTrue(app.shows("Connected"))

        // Tapping the switch again turns VPN off: tun2socks ends and the pref is stored as false.
        app.tap("Settings", "VPN mode")
        assertTrue(Device.runUntil(app) { tun2socks().isEmpty() })
        assertFalse(prefs.getBoolean(Constants.PREF_VPN_ENABLED, true))
    }

    @Test
    fun alwaysOnStartsTorAndRevokeClearsTheState() {
        // SELECTED_ONLY with nothing selected routes every app but this one.
        AppSelectionManager(Device.app).setMode(RoutingMode.SELECTED_ONLY)
        val app = launch()
        // A VPN stopped from its notification's Disconnect ends its service and its claim on Tor.
        Device.app.startService(Intent(Device.app, TorVpnService::class.java).setAction(Constants.ACTION_START_VPN))
        assertTrue(Device.runUntil(app) { tun2socks().size == 1 })
        val notifications = shadowOf(Device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notifications.getNotification(Constants.VPN_NOTIFICATION_ID).actions
            .single { it.title == "Disconnect" }.actionIntent.send()
        // Both conditions are needed: the service gone from Device and the tun2socks process
        // ended.
        assertTrue(Device.runUntil(app) { Device.service(TorVpnService::class.java) == null && tun2socks().isEmpty() })

        // SERVICE_INTERFACE is the action the system uses to start a VPN service; this start is
        // expected to bring up Tor as well, ending Connected with one Tor process.
        Device.app.startService(Intent(Device.app, TorVpnService::class.java).setAction(VpnService.SERVICE_INTERFACE))
        assertTrue(app.waitFor("Connected"))
        assertEquals(1, torProcesses().size)
        assertEquals(listOf(Device.app.packageName), tunnel.disallowedApps)
        assertEquals(emptyList<String>(), tunnel.allowedApps)

        // Called directly as the system does when the VPN permission is taken away; both prefs
        // must then be cleared and tun2socks ended.
        Device.service(TorVpnService::class.java)!!.onRevoke()
        assertTrue(app.waitFor("Disconnected"))
        assertFalse(prefs.getBoolean(Constants.PREF_VPN_ENABLED, true))
        assertFalse(prefs.getBoolean(Constants.PREF_TOR_CONNECTED, true))
        assertTrue(Device.runUntil { tun2socks().isEmpty() })
    }

    @Test
    fun appSelectionListsNetworkAppsAndTheVpnRoutesOnlySelectedOnes() {
        // Four packages: two user apps with INTERNET, a system app and one without INTERNET.
        installApp("com.example.zeta", "Zeta")
        installApp("com.example.alpha", "alpha")
        installApp("com.example.system", "Aardvark System", system = true)
        installApp("com.example.offline", "Offline", internet = false)
        val app = launch()
        app.tap("Settings", "App selection")
        val listed = Device.texts(app).filter { it.endsWith(" (on)") || it.endsWith(" (off)") }
        // Offline lacks INTERNET and is not listed; alpha comes before Zeta regardless of case,
        // and the system app comes after the user apps even though its name sorts first; in ALL
        // mode every app starts on.
        assertEquals(listOf("Only selected apps use Tor (off)", "alpha (on)", "Zeta (on)", "Aardvark System (on)"), listed)

        // Nothing is selected yet, so switching to SELECTED_ONLY turns every listed app off.
        app.tap("Only selected apps use Tor")
        assertEquals(RoutingMode.SELECTED_ONLY, AppSelectionManager(Device.app).getRoutingMode())
        assertTrue(app.shows("alpha (off)"))
        app.tap("alpha", "Zeta")
        assertEquals(setOf("com.example.alpha", "com.example.zeta"), AppSelectionManager(Device.app).getSelectedApps())

        app.tap("Back", "VPN mode")
        assertTrue(Device.runUntil(app) { tun2socks().size == 1 })
        // In SELECTED_ONLY the tunnel uses an allowed list only, leaving the disallowed list
        // empty.
        assertEquals(setOf("com.example.alpha", "com.example.zeta"), tunnel.allowedApps.toSet())
        assertEquals(emptyList<String>(), tunnel.disallowedApps)
    }

    @Test
    fun routingFollowsTheModeAndAnUnknownModeFallsBackToAll() {
        val selection = AppSelectionManager(Device.app)
        // In ALL an app is routed unless it is excluded, so only a is off.
        selection.setAppTorRouted("com.example.a", false)
        assertFalse(selection.isAppTorRouted("com.example.a"))
        assertTrue(selection.isAppTorRouted("com.example.b"))

        selection.setMode(RoutingMode.SELECTED_ONLY)
        assertFalse(selection.isAppTorRouted("com.example.b"))
        // Selecting b in SELECTED_ONLY leaves ALL's excluded set unchanged.
        selection.setAppTorRouted("com.example.b", true)
        assertTrue(selection.isAppTorRouted("com.example.b"))
        assertEquals("each mode keeps its own set", setOf("com.example.a"), selection.getExcludedApps())

        // An unknown stored mode reads as ALL, where a's exclusion applies again.
        prefs.edit().putString(Constants.PREF_APP_ROUTING_MODE, "SOMETHING_ELSE").apply()
        assertEquals(RoutingMode.ALL, selection.getRoutingMode())
        assertFalse(selection.isAppTorRouted("com.example.a"))
    }
}
