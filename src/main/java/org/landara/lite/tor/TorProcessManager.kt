/*
 * Starts the tor binary from the app's native library directory as a child process and stops it
 * again. startTor first logs whether the native binaries are present. It then writes a torrc built
 * from the transport flags and the saved custom bridges, runs tor once with --verify-config, and
 * only then launches it. A daemon monitor thread drains tor's merged output into the log and
 * clears the process handle when tor exits. torProcess and monitorThread are shared by startTor,
 * stopTor and the monitor thread, and a non-null torProcess is what marks tor as running.
 */
package org.landara.lite.tor

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File

import org.landara.lite.Constants

/**
 * TorProcessManager — launches and manages the tor C binary as a subprocess.
 *
 * The torrc is generated in [Context.getFilesDir] from [startTor] right before
 * the process is launched.
 */
class TorProcessManager(private val context: Context) {
    private val tag = "TorProcessManager"

    /**
     * Set only by startTorProcess after a successful launch. It is cleared by stopTor, or by the
     * monitor when this same process exits, so a stale handle never blocks a restart.
     */
    private var torProcess: Process? = null
    private var monitorThread: Thread? = null

    /**
     * Returns true right away if a handle exists. Otherwise it returns the launch result, and any
     * exception from the steps maps to false. verifyBinaries only logs, so a missing libtor.so is
     * caught later, in startTorProcess.
     */
    fun startTor(
        useSnowflake: Boolean = false,
        useObfs4: Boolean = false,
        useWebTunnel: Boolean = false
    ): Boolean {
        if (torProcess != null) {
            Log.w(tag, "Tor process already running")
            return true
        }
        return try {
            verifyBinaries()
            generateTorrc(useSnowflake, useObfs4, useWebTunnel)
            startTorProcess()
        } catch (e: Exception) {
            Log.e(tag, "Failed to start Tor", e)
            false
        }
    }

    /**
     * The thread is interrupted before the process is destroyed. Once torProcess is null, the
     * monitor's identity check fails and it leaves any handle alone.
     */
    fun stopTor() {
        try {
            monitorThread?.interrupt()
            monitorThread = null
            torProcess?.destroy()
            torProcess = null
            Log.i(tag, "Tor process stopped")
        } catch (e: Exception) {
            Log.e(tag, "Error stopping Tor process", e)
        }
    }

    // ── Binary verification ───────────────────────────────────────────────────

    private fun verifyBinaries() {
        // Only libtor.so, libobfs4proxy.so and libsnowflake.so are used when building the torrc
        // and launching. Each missing file adds one to the count, and nothing is thrown.
        val required = listOf(
            "libtor.so", "libobfs4proxy.so", "libsnowflake.so",
            "libsnowflake-proxy.so", "libtun2socks.so"
        )
        var missing = 0
        for (lib in required) {
            val file = File(nativeLibDir, lib)
            if (file.exists()) {
                // The second argument false grants execute permission to all users, not only the
                // owner.
                if (!file.canExecute()) file.setExecutable(true, false)
                Log.d(tag, "Found native binary: $lib (${file.length()} bytes)")
            } else {
                Log.e(tag, "CRITICAL: Native binary NOT FOUND: $lib at $nativeLibDir/$lib")
                missing++
            }
        }
        if (missing > 0) {
            Log.e(tag, "$missing native binaries missing! nativeLibraryDir=$nativeLibDir")
            Log.e(tag, "This usually means android:extractNativeLibs is not set to true, or useLegacyPackaging is false, or the .so files are missing from jniLibs/")
        }
    }

    /**
     * A null result is the signal that callers use to leave out plugin lines or to abort the
     * launch.
     */
    private fun getBinaryPath(lib: String): String? {
        val f = File(nativeLibDir, lib)
        return if (f.exists()) f.absolutePath else null
    }

    /** Returns the torrc file inside the app's files directory. */
    private val torrcFile: File
        get() = File(appDataDir, "torrc")

    // ── torrc generation ──────────────────────────────────────────────────────

    /**
     * Writes the torrc, adding bridge sections for the requested transports
     * whose plugin binaries are present.
     */
    private fun generateTorrc(
        useSnowflake: Boolean,
        useObfs4: Boolean,
        useWebTunnel: Boolean
    ) {
        // This becomes tor's DataDirectory, and getControlCookieFile points at the cookie file
        // inside it.
        val torDataDir = File(appDataDir, "tor")
        if (!torDataDir.exists()) torDataDir.mkdirs()

        val snowflakePath = getBinaryPath("libsnowflake.so")
        val obfs4Path = getBinaryPath("libobfs4proxy.so")

        val sb = StringBuilder()
        sb.appendLine("# LandaRa Lite torrc — auto-generated")
        sb.appendLine()
        sb.appendLine("SocksPort ${Constants.TOR_SOCKS_PORT}")
        sb.appendLine("HTTPTunnelPort ${Constants.TOR_HTTP_PORT}")
        sb.appendLine("ControlPort ${Constants.TOR_CONTROL_PORT}")
        sb.appendLine("DNSPort 127.0.0.1:${Constants.TOR_DNS_PORT}")
        sb.appendLine("CookieAuthentication 1")
        sb.appendLine("CookieAuthFileGroupReadable 1")
        sb.appendLine("AvoidDiskWrites 1")
        sb.appendLine("StrictNodes 1")
        sb.appendLine("DataDirectory ${torDataDir.absolutePath}")
        sb.appendLine("Log notice stdout")
        sb.appendLine("GeoIPFile $appDataDir/geoip")
        sb.appendLine("GeoIPv6File $appDataDir/geoip6")
        sb.appendLine()

        if (useSnowflake && snowflakePath != null) {
            sb.appendLine("# Snowflake bridge configuration")
            sb.appendLine("ClientTransportPlugin snowflake exec $snowflakePath")
            sb.appendLine("Bridge snowflake 192.0.2.3:80 2B280B23E1107BB62ABFC40DDCC8824814F80A72 fingerprint=2B280B23E1107BB62ABFC40DDCC8824814F80A72 url=https://snowflake-broker.torproject.net/ fronts=cdn.sstatic.net ice=stun:stun.antisip.com:3478,stun:stun.bluesip.net:3478,stun:stun.sipnet.cz:3478")
            sb.appendLine("UseBridges 1")
            sb.appendLine()
        } else if (useSnowflake && snowflakePath == null) {
            sb.appendLine("# WARNING: Snowflake requested but libsnowflake.so not found")
            sb.appendLine("# Falling back to direct connection")
            Log.e(tag, "Snowflake requested but libsnowflake.so not found in $nativeLibDir")
        }

        if (useObfs4 && obfs4Path != null) {
            sb.appendLine("# obfs4 bridge configuration")
            sb.appendLine("ClientTransportPlugin obfs4 exec $obfs4Path")
            // Each entry is written as "Bridge " followed by the stored text, unchanged.
            for (bridge in Constants.DEFAULT_OBFS4_BRIDGES) {
                sb.appendLine("Bridge $bridge")
            }
            sb.appendLine("UseBridges 1")
            sb.appendLine()
        } else if (useObfs4 && obfs4Path == null) {
            sb.appendLine("# WARNING: obfs4 requested but libobfs4proxy.so not found")
            Log.e(tag, "obfs4 requested but libobfs4proxy.so not found in $nativeLibDir")
        }

        // The bridge lines do not depend on a plugin binary; the plugin line, served by obfs4proxy
        // (lyrebird), is added only when that binary is present.
        if (useWebTunnel) {
            sb.appendLine("# WebTunnel bridge configuration")
            // The obfs4proxy binary also serves webtunnel. The bridge lines are written even when
            // the binary is missing.
            if (obfs4Path != null) sb.appendLine("ClientTransportPlugin webtunnel exec $obfs4Path")
            for (wt in Constants.DEFAULT_WEBTUNNEL_BRIDGES) {
                sb.appendLine("Bridge $wt")
            }
            sb.appendLine("UseBridges 1")
            sb.appendLine()
        }

        // Custom bridges imported on the Bridges screen
        val customBridges = BridgeConfig(context).getCustomBridges()
        if (customBridges.isNotEmpty()) {
            sb.appendLine("# Custom bridges")
            // A custom bridge's transport gets its plugin line unless a section above added it.
            val plugins = mapOf("obfs4" to obfs4Path, "meek_lite" to obfs4Path, "webtunnel" to obfs4Path, "snowflake" to snowflakePath)
            for (transport in customBridges.map { it.substringBefore(' ') }.distinct()) {
                // An unknown transport or a missing binary skips only the plugin line. The Bridge
                // lines below are still written for every custom entry.
                val path = plugins[transport] ?: continue
                // The trailing space in the search keeps one transport name from matching a longer
                // one that begins with it. A plugin line that a section above already wrote is not
                // repeated.
                if (!sb.contains("ClientTransportPlugin $transport ")) sb.appendLine("ClientTransportPlugin $transport exec $path")
            }
            customBridges.forEach { sb.appendLine("Bridge $it") }
            sb.appendLine("UseBridges 1")
        }

        // The file is overwritten on every start. toByteArray encodes the text as UTF-8.
        torrcFile.outputStream().use { it.write(sb.toString().toByteArray()) }
        Log.d(tag, "Generated torrc at ${torrcFile.absolutePath}")
    }

    // ── Process launch ────────────────────────────────────────────────────────

    private fun startTorProcess(): Boolean {
        val torPath = getBinaryPath("libtor.so")
        // Returning false here makes startTor return false without throwing.
        if (torPath == null) {
            Log.e(tag, "libtor.so not found in $nativeLibDir — cannot start Tor")
            return false
        }

        // Pass absolute torrc path explicitly.
        val torrcPath = torrcFile.absolutePath

        return try {
            // --verify-config: validate torrc before daemonising.
            val verifyPb = ProcessBuilder(torPath, "-f", torrcPath, "--verify-config")
            // HOME points tor at the app's files directory for both the verify run and the real
            // run.
            verifyPb.environment()["HOME"] = appDataDir
            verifyPb.redirectErrorStream(true)
            val verifyProc = verifyPb.start()
            // This blocks the calling thread until the verify run ends.
            val verifyExit = verifyProc.waitFor()

            if (verifyExit != 0) {
                Log.e(tag, "Tor config verification failed (exit code $verifyExit)")
                // Because the error stream is merged, this text includes tor's error messages for
                // the failed config.
                val out = verifyProc.inputStream.bufferedReader().readText()
                if (out.isNotBlank()) Log.e(tag, "Tor verify output: $out")
                return false
            }

            Log.i(tag, "Tor config verified — launching daemon from $torPath")
            val pb = ProcessBuilder(torPath, "-f", torrcPath)
            pb.environment()["HOME"] = appDataDir
            pb.redirectErrorStream(true)
            // The handle must be assigned before startProcessMonitor, because the monitor thread
            // reads torProcess when it begins.
            torProcess = pb.start()
            startProcessMonitor()
            Log.i(tag, "Tor process started (PID: ${getPid()})")
            true
        } catch (e: Exception) {
            Log.e(tag, "Failed to start Tor process from $torPath", e)
            false
        }
    }

    private fun startProcessMonitor() {
        monitorThread = Thread({
            try {
                val proc = torProcess ?: return@Thread
                // Tor's log goes to this pipe; reading it to the end keeps tor from blocking on it.
                proc.inputStream.bufferedReader().forEachLine { Log.d(tag, it) }
                // After end of stream this returns the exit code quickly, for example 0 on a clean
                // shutdown.
                val exitCode = proc.waitFor()
                Log.w(tag, "Tor process exited with code $exitCode")
                // Clearing the handle lets a later startTor launch again after an unexpected exit.
                // A handle of a newer launch is left alone.
                if (torProcess === proc) torProcess = null
            } catch (_: InterruptedException) {
                Log.d(tag, "Process monitor interrupted")
            } catch (e: Exception) {
                Log.e(tag, "Process monitor error", e)
            }
        }, "TorProcessMonitor").apply {
            // A daemon thread does not keep the runtime alive when only it remains.
            isDaemon = true
            start()
        }
    }

    /**
     * Looks up pid by reflection. It returns -1 when there is no process, below API 26, or when
     * the lookup or call fails.
     */
    private fun getPid(): Long {
        return try {
            val process = torProcess ?: return -1L
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val method = Process::class.java.getMethod("pid")
                method.invoke(process) as? Long ?: -1L
            } else {
                -1L
            }
        } catch (_: Exception) {
            -1L
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private val appDataDir: String get() = context.filesDir.absolutePath

    private val nativeLibDir: String get() = context.applicationInfo.nativeLibraryDir

    /**
     * Tor writes this file because of CookieAuthentication 1. The path is returned whether or not
     * the file exists yet.
     */
    fun getControlCookieFile(): String = File(context.filesDir, "tor/control_auth_cookie").absolutePath
}
