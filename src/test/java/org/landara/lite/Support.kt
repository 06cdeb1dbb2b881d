package org.landara.lite

import android.content.Context
import android.content.SharedPreferences
import org.landara.lite.stubs.Device
import java.io.File

/** Shared by the tests: the app's prefs, its torrc, its child processes and its screen. */
val prefs: SharedPreferences get() = Device.app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

val torrc: File get() = File(Device.app.filesDir, "torrc")

const val OBFS4_LINE = "obfs4 192.0.2.10:443 0123456789ABCDEF0123456789ABCDEF01234567 cert=AAAA iat-mode=0"

/** Live processes started by this JVM whose command line contains [marker]. */
fun processes(marker: String): List<ProcessHandle> = ProcessHandle.current().descendants()
    .filter { it.isAlive && it.info().commandLine().orElse("").contains(marker) }.toList()

/** Tor as stubs/bin/tor runs it. */
fun torProcesses() = processes("--DisableNetwork")

/** Opens the app as the launcher does. */
fun launch(): MainActivity = Device.launch(MainActivity::class.java).get()
    .also { Device.runUntil(it, 0) }

fun MainActivity.shows(text: String) = text in Device.texts(this)

fun MainActivity.waitFor(text: String) = Device.runUntil(this) { shows(text) }

fun MainActivity.tap(vararg labels: String) = labels.forEach { check(Device.tap(this, it)) { "no \"$it\" on screen" } }

fun MainActivity.pressBack() {
    onBackPressedDispatcher.onBackPressed()
    Device.runUntil(this, 0)
}

fun MainActivity.connect() {
    tap("Connect")
    check(waitFor("Connected")) { Device.texts(this).toString() }
}
