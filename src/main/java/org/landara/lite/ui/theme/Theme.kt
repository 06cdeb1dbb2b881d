package org.landara.lite.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.landara.lite.R

/**
 * Compose matches each requested weight to the closest font listed here, so adding a weight means
 * adding a Font entry.
 */
val SyneFontFamily = FontFamily(
    Font(R.font.syne_regular,  FontWeight.Normal),
    Font(R.font.syne_medium,   FontWeight.Medium),
    Font(R.font.syne_semibold, FontWeight.SemiBold),
    Font(R.font.syne_bold,     FontWeight.Bold),
)

/**
 * There is no SemiBold file here, so a SemiBold request falls back to a nearby weight.
 */
val JetBrainsMonoFontFamily = FontFamily(
    Font(R.font.jetbrainsmono_regular, FontWeight.Normal),
    Font(R.font.jetbrainsmono_medium,  FontWeight.Medium),
    Font(R.font.jetbrainsmono_bold,    FontWeight.Bold),
)

val DmSansFontFamily = FontFamily(
    Font(R.font.dmsans_regular,  FontWeight.Normal),
    Font(R.font.dmsans_medium,   FontWeight.Medium),
    Font(R.font.dmsans_semibold, FontWeight.SemiBold),
    Font(R.font.dmsans_bold,     FontWeight.Bold),
)

/**
 * Only a dark scheme exists, so the theme looks the same whatever the system light or dark setting
 * is.
 */
private val LandaRaDarkColorScheme = darkColorScheme(
    primary               = LandaRaColors.jade,
    onPrimary             = LandaRaColors.black,
    primaryContainer      = LandaRaColors.jadeDim,
    onPrimaryContainer    = LandaRaColors.jade,
    inversePrimary        = LandaRaColors.jade,
    secondary             = LandaRaColors.textSecondary,
    onSecondary           = LandaRaColors.black,
    secondaryContainer    = LandaRaColors.surface2,
    onSecondaryContainer  = LandaRaColors.textPrimary,
    tertiary              = LandaRaColors.statusAmber,
    onTertiary            = LandaRaColors.black,
    tertiaryContainer     = Color(0x40FFB300),
    onTertiaryContainer   = LandaRaColors.statusAmber,
    background            = LandaRaColors.black,
    onBackground          = LandaRaColors.textPrimary,
    surface               = LandaRaColors.surface1,
    onSurface             = LandaRaColors.textPrimary,
    surfaceVariant        = LandaRaColors.surface2,
    onSurfaceVariant      = LandaRaColors.textSecondary,
    inverseSurface        = LandaRaColors.textPrimary,
    inverseOnSurface      = LandaRaColors.black,
    error                 = LandaRaColors.statusRed,
    onError               = LandaRaColors.white,
    errorContainer        = Color(0x40FF4757),
    onErrorContainer      = LandaRaColors.statusRed,
    outline               = LandaRaColors.borderSubtle,
    outlineVariant        = LandaRaColors.borderMid,
    scrim                 = LandaRaColors.black,
)

@Composable
fun LandaRaTheme(content: @Composable () -> Unit) {
    // Typography() is the Material default set, so the font families above only apply where text
    // sets them itself.
    MaterialTheme(
        colorScheme = LandaRaDarkColorScheme,
        typography  = Typography(),
        content     = content
    )
}
