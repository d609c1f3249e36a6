/*
 * Renders a lazy-list row that pairs a package-name field with a Block button. The field writes
 * trimmed text into a state owned by the caller. Pressing the button passes that text to the view
 * model as a block request and then empties the state, which also clears the field.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torderex.parent.ParentViewModel

internal class RulesPackageRow(
    private val viewModel: ParentViewModel,
    private val packageName: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(
                space = 8.dp,
            ),
            verticalAlignment = Alignment.Top,
        ) {
            // Trimming runs on every keystroke, so pasting " com.example.app " stores
            // "com.example.app"; only leading and trailing whitespace is removed, and spaces
            // inside the text stay.
            OutlinedTextField(
                value = packageName.value,
                onValueChange = { value: String ->
                    packageName.value = value.trim()
                },
                modifier = Modifier.weight(weight = 1f),
                label = { Text(text = "Package name") },
                singleLine = true,
            )
            // The button overrides the row's Top alignment for itself alone, so it is centred
            // against the text field.
            Button(
                onClick = {
                    // Only input that looks like a package name is blocked; the field is cleared either way
                    if (packageName.value.contains(char = '.')) {
                        // The check only needs a dot somewhere in the text, so input such as "a.b"
                        // is also sent; passing true blocks the package rather than unblocking it.
                        viewModel.setBlocked(packageName.value, true)
                    }
                    packageName.value = ""
                },
                modifier = Modifier.align(alignment = Alignment.CenterVertically),
                content = { Text(text = "Block") },
            )
        }
    }
}
