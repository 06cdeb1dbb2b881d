/*
 * Shows the four formatted traffic values from the app state, then draws the download-speed
 * samples as a line graph. The graph is skipped in favour of a waiting caption until the first
 * sample arrives.
 */
package org.landara.lite.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.landara.lite.ui.LandaRaAppState
import org.landara.lite.ui.theme.JetBrainsMonoFontFamily
import org.landara.lite.ui.theme.LandaRaColors

@Composable
fun BandwidthScreen(appState: LandaRaAppState) {
    ScreenFrame("Bandwidth", onBack = { appState.navigateBack() }) {
        listOf(
            "Download" to appState.downloadSpeed,
            "Upload" to appState.uploadSpeed,
            "Total downloaded" to appState.totalDownloaded,
            "Total uploaded" to appState.totalUploaded
        ).forEach { (label, value) ->
            Caption(label)
            Text(value, color = LandaRaColors.textPrimary, fontFamily = JetBrainsMonoFontFamily)
        }

        val points = appState.speedDataPoints
        if (points.isEmpty()) {
            Caption("Waiting for data…")
        } else {
            Canvas(Modifier.fillMaxWidth().height(120.dp)) {
                // Scaled to the highest sample; a single sample is drawn as a flat line.
                val max = points.max().coerceAtLeast(1f)
                // With samples [0, 50, 100] on a 300-wide, 120-high canvas, max is 100 and step is
                // 150, so the points land at (0,120), (150,60) and (300,0). Coercing max to at
                // least 1 keeps all-zero samples from dividing by zero; they draw along the bottom
                // edge.
                val step = size.width / (points.size - 1).coerceAtLeast(1)
                val path = Path()
                points.forEachIndexed { i, v ->
                    val at = Offset(i * step, size.height * (1 - v / max))
                    if (i == 0) path.moveTo(at.x, at.y) else path.lineTo(at.x, at.y)
                }
                drawPath(path, LandaRaColors.jade, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}
