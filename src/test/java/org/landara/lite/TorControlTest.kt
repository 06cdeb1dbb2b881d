package org.landara.lite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.landara.lite.stubs.Device
import org.landara.lite.tor.BandwidthTracker
import org.landara.lite.tor.TorControlConnection
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** TorControlConnection's authentication and BandwidthTracker's rates and totals. */
@RunWith(RobolectricTestRunner::class)
class TorControlTest {

    /** A control port speaking the part of tor's protocol the app uses, with counters the test sets. */
    private class FakeControlPort(private val cookie: ByteArray) : AutoCloseable {
        private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val port get() = server.localPort
        @Volatile var read = 0L
        @Volatile var written = 0L
        @Volatile private var out: PrintWriter? = null

        init {
            thread(isDaemon = true) {
                runCatching {
                    server.accept().use { socket ->
                        out = PrintWriter(socket.getOutputStream())
                        socket.getInputStream().bufferedReader().forEachLine { line ->
                            val hex = cookie.joinToString("") { "%02X".format(it) }
                            send(when (line) {
                                "PROTOCOLINFO 1" -> "250-PROTOCOLINFO 1\r\n250-AUTH METHODS=COOKIE\r\n250 OK"
                                "AUTHENTICATE $hex" -> "250 OK"
                                "GETINFO traffic/read" -> "250-traffic/read=$read\r\n250 OK"
                                "GETINFO traffic/written" -> "250-traffic/written=$written\r\n250 OK"
                                "SETEVENTS BW" -> "250 OK"
                                else -> if (line.startsWith("AUTHENTICATE")) "515 Authentication failed" else "510 Unrecognized"
                            })
                        }
                    }
                }
            }
        }

        @Synchronized
        fun send(reply: String) {
            out!!.print("$reply\r\n")
            out!!.flush()
        }

        override fun close() = server.close()
    }

    private val cookie = ByteArray(32) { it.toByte() }

    private fun cookieFile(bytes: ByteArray) = File.createTempFile("cookie", null).apply { writeBytes(bytes) }.path

    @Test
    fun connectRefusesAWrongCookieAndGivesUpOnAClosedPort() {
        FakeControlPort(cookie).use { fake ->
            assertFalse(TorControlConnection(Device.app).connect(fake.port, cookieFile(ByteArray(32))))
        }
        val closedPort = ServerSocket(0).use { it.localPort }
        val started = System.currentTimeMillis()
        assertFalse(TorControlConnection(Device.app).connect(closedPort, cookieFile(cookie)))
        assertTrue("the wait is bounded", System.currentTimeMillis() - started < 20_000)
    }

    @Test
    fun trackerTurnsEventsAndPollsIntoRatesAndTotals() {
        FakeControlPort(cookie).use { fake ->
            val connection = TorControlConnection(Device.app)
            assertTrue(connection.connect(fake.port, cookieFile(cookie)))
            assertEquals("0", connection.getInfo("traffic/read"))
            val updates = LinkedBlockingQueue<List<Long>>()
            val tracker = BandwidthTracker { down, up, totalDown, totalUp -> updates.put(listOf(down, up, totalDown, totalUp)) }
            fun take() = updates.poll(5, TimeUnit.SECONDS)!!

            // Traffic from before the start is neither a rate nor part of the totals.
            fake.read = 10_000
            fake.written = 5_000
            tracker.start(connection)
            // BW events carry the bytes of one second; tor's counters grow by them.
            fake.read = 13_000
            fake.written = 5_500
            fake.send("650 BW 1000 500")
            fake.send("650 BW 2000 0")
            val first = take()
            assertEquals(listOf(1000L, 500L), first.drop(2))
            assertTrue(first[0] > 0)
            val second = take()
            assertEquals(listOf(3000L, 500L), second.drop(2))
            assertEquals("nothing more was written", 0L, second[1])

            // While events flow, they alone bring updates: no poll between them gives a zero rate,
            // even when some poll intervals hold no event.
            val events = thread {
                repeat(4) {
                    fake.read += 100
                    fake.send("650 BW 100 0")
                    Thread.sleep(1_500)
                }
            }
            repeat(4) { assertTrue("every update has a rate", take()[0] > 0) }
            events.join()

            // When events stop, polls alone bring the rates and totals.
            fake.read += 2_000
            val polled = take()
            assertEquals(listOf(5400L, 500L), polled.drop(2))
            assertTrue(polled[0] > 0)

            // A counter drop (tor restarted) gives no negative rate and takes nothing off.
            fake.read = 4_000
            assertEquals(listOf(0L, 0L, 5400L, 500L), take())

            // resetTotals keeps the tracker running: the totals count again from zero.
            tracker.resetTotals()
            fake.read = 6_000
            val afterReset = take()
            assertEquals(listOf(2000L, 0L), afterReset.drop(2))
            assertTrue(afterReset[0] > 0)

            tracker.stop()
            updates.clear()
            assertEquals(null, updates.poll(2, TimeUnit.SECONDS))
            connection.disconnect()
        }
    }
}
