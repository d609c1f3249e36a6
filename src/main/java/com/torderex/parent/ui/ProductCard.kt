package com.torderex.parent.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torderex.core.FamilyState
import com.torderex.policy.EnforcementDecider
import java.time.ZoneId

/** Green while the selected device is allowed now, red while EnforcementDecider blocks it. */
internal fun accentFor(state: FamilyState): Color {
    val reason = EnforcementDecider.decide(
        state.policy,
        System.currentTimeMillis(),
        ZoneId.systemDefault(),
        state.usage?.totalForegroundMs ?: 0L,
    )
    return if (reason == null) Color(0xFF2E9B4F) else Color(0xFFD32F2F)
}

/** A card around [content], which is called as a member (see ProductCardContent). */
@Composable
internal fun ProductCard(content: ProductCardContent) {
    Card(Modifier.fillMaxWidth()) {
        Box(Modifier.padding(16.dp)) { content() }
    }
}
