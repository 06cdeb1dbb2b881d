/*
 * Checks LandaRaAppState on its own, with no activity: each test drives one state object through
 * its public calls and asserts the fields or callbacks that result. Inside a loop the same object
 * carries over from one case to the next, so each case first sets the state it starts from.
 */
package org.landara.lite

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.landara.lite.ui.LandaRaAppState
import org.landara.lite.ui.Screen
import org.landara.lite.ui.theme.ConnectionState
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The UI state's rules: each screen's parent, the connect toggle, the graph's cap, change-only callbacks. */
@RunWith(RobolectricTestRunner::class)
class LandaRaAppStateTest {
    /**
     * JUnit builds a new test object for each test method, so every test starts from a fresh
     * state.
     */
    private val state = LandaRaAppState()

    /** Compose's snapshot dispatch, queued by the writes, runs before the looper is reset. */
    @After
    fun tearDown() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun backGoesToEachScreensParent() {
        // Home maps to itself, so back at Home is expected to stay on Home; navigateTo runs before
        // every back, so no case depends on the previous one's result.
        val parents = mapOf(
            Screen.Home to Screen.Home, Screen.Settings to Screen.Home, Screen.Bandwidth to Screen.Home,
            Screen.Bridges to Screen.Settings, Screen.AppSelection to Screen.Settings
        )
        for ((screen, parent) in parents) {
            state.navigateTo(screen)
            state.navigateBack()
            assertEquals(screen.route, parent, state.currentScreen)
        }
    }

    @Test
    fun toggleConnectsFromDisconnectedOrErrorAndOtherwiseDisconnects() {
        val next = mapOf(
            ConnectionState.Disconnected to ConnectionState.Connecting,
            ConnectionState.Error("boom") to ConnectionState.Connecting,
            ConnectionState.Connecting to ConnectionState.Disconnected,
            ConnectionState.Connected to ConnectionState.Disconnected
        )
        var toggles = 0
        // Every toggle is expected to fire the callback once, whichever way it goes, so the four
        // cases leave the count at 4.
        state.onConnectToggle = { toggles++ }
        for ((from, to) in next) {
            state.updateConnectionState(from)
            state.toggleConnection()
            assertEquals(from.toString(), to, state.connectionState)
            // The delta is zero, so the progress must be exactly 0.5 while Connecting and exactly
            // 0 otherwise.
            assertEquals(if (to == ConnectionState.Connecting) 0.5f else 0f, state.connectionProgress, 0f)
        }
        assertEquals(next.size, toggles)
    }

    @Test
    fun speedGraphKeepsTheLast60Samples() {
        // Samples 0 through 60 make 61; the cap of 60 drops the oldest, so 0 goes and 1..60 stay
        // in arrival order.
        repeat(61) { state.addSpeedDataPoint(it.toFloat()) }
        assertEquals((1..60).map { it.toFloat() }, state.speedDataPoints)
    }

    @Test
    fun settingsCallBackOnlyOnAChange() {
        val calls = mutableListOf<Boolean>()
        state.onKillSwitchToggle = { calls += it }
        state.updateKillSwitch(true)
        state.updateKillSwitch(false)
        state.updateKillSwitch(false)
        // The first true records nothing, so the state must already start with true; the first
        // false is a change and the repeated false is not.
        assertEquals(listOf(false), calls)
    }
}
