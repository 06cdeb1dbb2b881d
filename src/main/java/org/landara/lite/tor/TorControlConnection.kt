package org.landara.lite.tor

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Client for Tor's control port, authenticated with the control cookie.
 *
 * Replies and asynchronous events share one socket: a single reader thread hands `650` events to
 * the event callback and every other reply to the command waiting for it.
 */
class TorControlConnection(private val context: Context) {
    private val tag = "TorControlConnection"

    private var socket: Socket? = null
    private var writer: Writer? = null
    private val replies = LinkedBlockingQueue<List<String>>()
    private var onBandwidth: ((Long, Long) -> Unit)? = null
    private var totalRead = 0L
    private var totalWritten = 0L

    /**
     * Connects to 127.0.0.1:[port] and authenticates with the cookie in [cookieFile]. Tor has
     * usually only just been launched, so the port and the cookie are awaited for a bounded time.
     */
    fun connect(port: Int, cookieFile: String): Boolean {
        val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
        val cookie = File(cookieFile)
        while (socket == null) {
            try {
                if (cookie.length() == COOKIE_LENGTH) {
                    socket = Socket().apply { connect(InetSocketAddress("127.0.0.1", port), 1000) }
                }
            } catch (e: Exception) {
                Log.d(tag, "Control port $port not ready: ${e.message}")
            }
            if (socket == null) {
                if (System.currentTimeMillis() > deadline) {
                    Log.e(tag, "Gave up waiting for control port $port / cookie $cookieFile")
                    return false
                }
                Thread.sleep(200)
            }
        }
        val s = socket!!
        writer = s.getOutputStream().writer(Charsets.ISO_8859_1)
        Thread({ readLoop(BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1))) },
            "TorControlReader").apply { isDaemon = true; start() }

        // PROTOCOLINFO is answered only once tor's main loop runs, by which time the cookie of
        // this run has been written.
        command("PROTOCOLINFO 1") ?: return false.also { disconnect() }
        val hex = cookie.readBytes().joinToString("") { "%02X".format(it) }
        val ok = command("AUTHENTICATE $hex")?.lastOrNull() == "250 OK"
        if (!ok) {
            Log.e(tag, "Control port authentication failed")
            disconnect()
        }
        return ok
    }

    /** Sends `SIGNAL <name>`; true when tor answers `250 OK`. */
    fun signal(name: String): Boolean = command("SIGNAL $name")?.lastOrNull() == "250 OK"

    /** Sends `GETINFO <key>` and returns the value of its `250-key=value` line, or null. */
    fun getInfo(key: String): String? {
        val reply = command("GETINFO $key") ?: return null
        if (reply.lastOrNull() != "250 OK") return null
        return reply.firstOrNull { it.startsWith("250-$key=") }?.substringAfter("=")
    }

    /**
     * Subscribes to `BW` events. Each event adds its bytes read / written to running totals that
     * start from tor's own `traffic/read` / `traffic/written`, and [callback] receives those totals
     * (download, upload), so they match what a GETINFO poll reads.
     */
    fun subscribeEvents(callback: (down: Long, up: Long) -> Unit) {
        onBandwidth = callback
        totalRead = getInfo("traffic/read")?.toLongOrNull() ?: 0L
        totalWritten = getInfo("traffic/written")?.toLongOrNull() ?: 0L
        if (command("SETEVENTS BW")?.lastOrNull() != "250 OK") Log.e(tag, "SETEVENTS BW refused")
    }

    fun disconnect() {
        try {
            socket?.close()
        } catch (e: Exception) {
            Log.w(tag, "Error closing control connection", e)
        }
        socket = null
        writer = null
    }

    /** Sends one command and waits for its complete reply; null when none comes. */
    @Synchronized
    private fun command(line: String): List<String>? {
        val w = writer ?: return null
        return try {
            replies.clear()
            w.write("$line\r\n")
            w.flush()
            replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.e(tag, "Control command failed: ${line.substringBefore(' ')}", e)
            null
        }
    }

    private fun readLoop(reader: BufferedReader) {
        val reply = mutableListOf<String>()
        try {
            while (true) {
                val line = reader.readLine() ?: break
                if (line.startsWith("650")) {
                    handleEvent(line)
                    continue
                }
                reply.add(line)
                // "NNN " (a space after the status code) ends a reply; "NNN-" and "NNN+" go on.
                if (line.length >= 4 && line[3] == ' ') {
                    replies.put(reply.toList())
                    reply.clear()
                }
            }
        } catch (e: Exception) {
            Log.d(tag, "Control connection closed: ${e.message}")
        }
    }

    private fun handleEvent(line: String) {
        val parts = line.split(" ")
        if (parts.size >= 4 && parts[1] == "BW") {
            totalRead += parts[2].toLongOrNull() ?: 0L
            totalWritten += parts[3].toLongOrNull() ?: 0L
            onBandwidth?.invoke(totalRead, totalWritten)
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val REPLY_TIMEOUT_MS = 5_000L
        private const val COOKIE_LENGTH = 32L
    }
}
