/*
 * Draws one lazy-list item for a device: the device name, the remote text beneath it, and then a
 * ProductCard that gets a ProductCardContent built from the same state and headline. Both
 * state.value and remote.value are read inside invoke, so this item recomposes whenever either
 * State changes.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torderex.core.FamilyState

internal class DashboardItemContent(
    private val state: State<FamilyState>,
    private val remote: State<String>,
    private val headline: String
): @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The accent is computed once per composition and handed to the card content, which tints
        // its avatar and headline with it.
        val accent = accentFor(state.value)
        // A null deviceName shows "Cihaz" instead.
        Text(
            text = state.value.deviceName ?: "Cihaz",
            color = ink,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = remote.value,
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(4.dp))
        ProductCard(ProductCardContent(accent, state, headline))
    }
}
