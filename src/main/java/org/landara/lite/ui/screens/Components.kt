/*
 * Holds the shared building blocks of every screen: a scrolling titled frame, a whole-row switch
 * and a small secondary caption. All of them draw with LandaRaColors and the theme's font
 * families, so the screens share one look without repeating styling.
 */
package org.landara.lite.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.landara.lite.ui.theme.DmSansFontFamily
import org.landara.lite.ui.theme.LandaRaColors
import org.landara.lite.ui.theme.SyneFontFamily

/** A screen: its title, its content in a scrolling column, and a Back button when given. */
@Composable
internal fun ScreenFrame(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding in the chain, so the padding scrolls with the content, while the
    // background fills the whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LandaRaColors.black)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, color = LandaRaColors.textPrimary, fontFamily = SyneFontFamily, fontSize = 26.sp)
        content()
        // Home passes null for onBack, which gives it no Back button.
        if (onBack != null) TextButton(onClick = onBack) { Text("Back", color = LandaRaColors.jade) }
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = LandaRaColors.textPrimary, fontFamily = DmSansFontFamily)
        // A null onCheckedChange makes the Switch display-only, so a tap counts once, through the
        // row, and not twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
internal fun Caption(text: String) {
    // The secondary text colour at 13sp, used for labels and hints under headings.
    Text(text, color = LandaRaColors.textSecondary, fontFamily = DmSansFontFamily, fontSize = 13.sp)
}
