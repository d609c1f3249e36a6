/*
 * Lays out one web group as a row, with its title and comma-joined hosts on the left and a Switch
 * for the enabled flag on the right, whose listener is a remembered WebGroupToggle for this view
 * model and group.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.torderex.parent.ParentViewModel

/**
 * The row keeps no state of its own: the switch shows only the enabled value the caller passes in.
 */
@Composable
internal fun RulesScreenRow(enabled: Boolean, viewModel: ParentViewModel, group: WebGroup) {
    // The weighted column fills the width the Switch leaves, and host lists longer than two lines
    // end in an ellipsis.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Column(
                modifier = Modifier.weight(1f),
                content = {
                    Text(group.title, fontWeight = FontWeight.Medium)
                    Text(
                        group.hosts.joinToString(", "),
                        color = muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                }
            )
            // The listener is recreated only when the view model or the group changes.
            Switch(
                checked = enabled,
                onCheckedChange = remember(viewModel, group) { WebGroupToggle(viewModel, group) })
        }
    )
}
