/*
 * The app's fixed colours as Compose Color constants. Screens and components take colours from
 * here rather than from a Material colour scheme.
 */
package org.landara.lite.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The dark palette: jade accent on near-black surfaces.
 */
object LandaRaColors {
    val jade          = Color(0xFF00C896)
    val jadeDim       = Color(0xFF00513D)
    val black         = Color(0xFF000000)
    val white         = Color(0xFFFFFFFF)
    val surface1      = Color(0xFF111315)
    val surface2      = Color(0xFF1C1F22)
    val textPrimary   = Color(0xFFECEFF1)
    val textSecondary = Color(0xFF9AA3AB)
    val statusAmber   = Color(0xFFFFB300)
    val statusRed     = Color(0xFFFF4757)
    val borderSubtle  = Color(0xFF2A2E33)
    val borderMid     = Color(0xFF3D434A)
}
