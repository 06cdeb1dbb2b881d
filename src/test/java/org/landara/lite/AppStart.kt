package org.landara.lite

import org.junit.Test
import org.junit.runner.RunWith
import org.landara.lite.stubs.Device
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this host: launches MainActivity as the launcher does, then taps each label of
 * -Dtaps= (comma-separated) in turn, lets the services it started run, and prints the screen after
 * each step. Everything started is stopped at the end.
 *
 *     mvn -B -q test -Dtest=AppStart -Dtaps=Connect,Disconnect
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Device.install()
        val launch = Device.launch(MainActivity::class.java)
        val activity = launch.get()
        try {
            Device.runUntil(activity, 1000)
            println("== LandaRa Lite started\n${Device.texts(activity).joinToString(" | ")}")
            val taps = System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (label in taps) {
                check(Device.tap(activity, label)) { "Nothing on the screen shows \"$label\"" }
                Device.runUntil(activity, 3000)
                println("== after tapping \"$label\"\n${Device.texts(activity).joinToString(" | ")}")
            }
        } finally {
            launch.destroy()
            Device.stopAll()
        }
    }
}
