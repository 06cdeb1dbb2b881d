/*
 * Each screen object carries a route string, and LandaRaAppState.navigateBack maps each screen to
 * its parent.
 */
package org.landara.lite.ui

sealed class Screen(val route: String) {
    data object Home : Screen("home")
    data object Settings : Screen("settings")
    data object Bridges : Screen("bridges")
    data object Bandwidth : Screen("bandwidth")
    data object AppSelection : Screen("app_selection")
}
