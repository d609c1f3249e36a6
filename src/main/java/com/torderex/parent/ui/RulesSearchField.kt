/*
 * Renders a single-line search box as a lazy-list item. It reads and writes a query state owned by
 * the caller, so each keystroke recomposes whatever reads that state.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class RulesSearchField(
    private val query: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The field keeps no text of its own: it shows query.value and replaces it with the whole
        // new text on every change, so the caller always holds the current search string.
        OutlinedTextField(
            value = query.value,
            onValueChange = {
                query.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = "Search") },
            singleLine = true,
        )
    }
}
