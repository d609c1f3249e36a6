/*
 * Draws a section picker for a lazy list: a "Kurallar" title above a horizontally scrolling row of
 * chips, one per rule section. The chosen section is an index held in the caller's
 * MutableIntState; a tap writes that chip's index there, and a chip shows as selected when its
 * index equals the stored value.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class RulesSectionItem(
    private val sectionState: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Text(
            text = "Kurallar",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier =
                Modifier
                    .padding(top = 8.dp)
                    .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // List order fixes the indices: tapping "Web" stores 2, and a stored value outside
            // 0..4 selects no chip.
            listOf(
                "Süre",
                "Uygulamalar",
                "Web",
                "Güvenlik",
                "Kelimeler",
            ).forEachIndexed { i, label ->
                FilterChip(
                    selected = sectionState.intValue == i,
                    onClick = { sectionState.intValue = i },
                    label = { Text(label) },
                )
            }
        }
    }
}
