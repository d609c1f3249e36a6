/*
 * Renders the inside of a device card: a round avatar filled with the accent color and showing the
 * device's initial, followed by a column with the accent-colored headline and a fixed, muted
 * description line. The caller supplies the accent and headline as plain values. The device name
 * is read from state during composition, so the initial follows state changes.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torderex.core.FamilyState

internal class ProductCardContent(
    private val accent: Color,
    private val state: State<FamilyState>,
    private val headline: String
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(accent),
                contentAlignment = Alignment.Center
            ) {
                // Takes the first character of deviceName, or of "C" when it is null, and
                // uppercases it; for example "tablet" shows "T", while an empty name leaves the
                // circle blank.
                Text(
                    text = (state.value.deviceName ?: "C").take(1).uppercase(),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f makes the text column take all the row width left after the 52dp avatar
            // and the 12dp spacer.
            Column(Modifier.weight(1f)) {
                Text(headline, color = accent, fontWeight = FontWeight.Medium)
                Text(
                    text = "Bu cihazın kendi süresi, kuralları ve konumu",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
