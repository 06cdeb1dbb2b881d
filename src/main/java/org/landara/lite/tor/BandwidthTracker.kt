package org.landara.lite.tor

import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks real-time Tor bandwidth usage through the control port.
 *
 * Uses two methods:
 * 1. **Event subscription**: Subscribes to bandwidth events on the
 *    [TorControlConnection].
 * 2. **Polling**: Periodically queries `GETINFO traffic/read`
 *    and `GETINFO traffic/written`, used only when no event came for two poll intervals.
 *
 * The tracker reports bytes/second for download and upload, plus
 * cumulative session totals.
 */
class BandwidthTracker(
    private val onUpdate: (downBps: Long, upBps: Long, totalDown: Long, totalUp: Long) -> Unit
) {
    private val tag = "BandwidthTracker"
    private var scheduler: ScheduledExecutorService? = null

    // Cumulative totals (reset on stop)
    private val totalDown = AtomicLong(0)
    private val totalUp = AtomicLong(0)

    // Last poll values for delta calculation
    private val lastDown = AtomicLong(0)
    private val lastUp = AtomicLong(0)
    private val lastTimestamp = AtomicLong(0)

    // When the last BW event came
    private val lastEventAt = AtomicLong(0)

    // Control connection
    private var controlConnection: TorControlConnection? = null

    /** Polling interval in milliseconds. */
    private val pollIntervalMs = 1000L

    /**
     * Start tracking bandwidth.
     *
     * @param connection The authenticated [TorControlConnection].
     */
    fun start(connection: TorControlConnection) {
        // A non-null scheduler marks the tracker as running, so a second start is ignored until
        // stop.
        if (scheduler != null) {
            Log.w(tag, "BandwidthTracker already running")
            return
        }

        controlConnection = connection
        // This is the baseline for the first rate computation from either path: tor's counters
        // already hold the traffic from before the start.
        lastDown.set(connection.getInfo("traffic/read")?.toLongOrNull() ?: 0L)
        lastUp.set(connection.getInfo("traffic/written")?.toLongOrNull() ?: 0L)
        lastTimestamp.set(System.currentTimeMillis())

        // Subscribe to bandwidth events (real-time)
        connection.subscribeEvents({ down, up ->
            lastEventAt.set(System.currentTimeMillis())
            handleBandwidthEvent(down, up)
        })

        // Set up polling
        scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "BandwidthTracker").apply { isDaemon = true }
        }
        // The first poll runs one interval after start and then every interval after that.
        scheduler?.scheduleAtFixedRate(
            { pollBandwidth() },
            pollIntervalMs,
            pollIntervalMs,
            TimeUnit.MILLISECONDS
        )

        Log.i(tag, "BandwidthTracker started")
    }

    /**
     * Stop tracking and reset all counters.
     */
    fun stop() {
        scheduler?.shutdownNow()
        scheduler = null
        controlConnection = null
        totalDown.set(0)
        totalUp.set(0)
        lastDown.set(0)
        lastUp.set(0)
        lastTimestamp.set(0)
        Log.i(tag, "BandwidthTracker stopped")
    }

    /**
     * Reset the session totals to zero without stopping the tracker. The last counter values stay,
     * so the next update counts only the traffic since the reset.
     */
    @Synchronized
    fun resetTotals() {
        totalDown.set(0)
        totalUp.set(0)
        Log.d(tag, "Bandwidth totals reset")
    }

    /**
     * Handle a bandwidth event from the control port, or a poll's counters. Synchronized, since
     * events and polls come on different threads.
     */
    @Synchronized
    private fun handleBandwidthEvent(down: Long, up: Long) {
        val now = System.currentTimeMillis()
        // Elapsed time is at least 1 ms, so two updates in the same millisecond do not divide by
        // zero.
        val elapsed = (now - lastTimestamp.get()).coerceAtLeast(1)

        // Example: last 10000, now 15000, after 500 ms gives 5000 * 1000 / 500 = 10000 B/s. A
        // counter drop yields 0 rather than a negative rate.
        val speedDown = (down - lastDown.get()).coerceAtLeast(0) * 1000 / elapsed
        val speedUp = (up - lastUp.get()).coerceAtLeast(0) * 1000 / elapsed

        // Values are treated as cumulative counters. Capping lastDown at down makes a drop add 0
        // rather than a negative amount; for example, last 8000 and now 5000 adds 0.
        totalDown.addAndGet(down - lastDown.get().coerceAtMost(down))
        totalUp.addAndGet(up - lastUp.get().coerceAtMost(up))

        lastDown.set(down)
        lastUp.set(up)
        lastTimestamp.set(now)

        onUpdate(speedDown, speedUp, totalDown.get(), totalUp.get())
    }

    /**
     * Poll bandwidth via GETINFO commands.
     */
    private fun pollBandwidth() {
        // Once stop has nulled the connection, a late tick returns quietly.
        val conn = controlConnection ?: return
        try {
            val readStr = conn.getInfo("traffic/read")
            val writtenStr = conn.getInfo("traffic/written")

            // The event totals and tor's counters differ by a few bytes, so mixing the two series
            // gives zero rates and spikes. Tor's once-a-second events drift against the polls, so
            // one interval may hold none while they flow. The check follows the replies, since an
            // event can arrive while they are in flight.
            if (System.currentTimeMillis() - lastEventAt.get() < 2 * pollIntervalMs) return
            // A null reply skips the tick without moving the baseline. Text that does not parse
            // reads as 0.
            if (readStr != null && writtenStr != null) {
                val down = readStr.toLongOrNull() ?: 0L
                val up = writtenStr.toLongOrNull() ?: 0L

                // Tor's counters are the ones the events carry, so a poll is handled as an event.
                handleBandwidthEvent(down, up)
            }
        } catch (e: Exception) {
            // Catching here keeps polling alive, because an exception escaping a
            // scheduleAtFixedRate task cancels all later runs.
            Log.e(tag, "Bandwidth poll error", e)
        }
    }
}
