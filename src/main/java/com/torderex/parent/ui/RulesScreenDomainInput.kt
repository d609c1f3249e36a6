/*
 * Shows a single-line Domain field and an Add button that share the caller's MutableState: typing
 * overwrites it, and Add hands its text to the view model, then empties the field.
 */
package com.torderex.parent.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torderex.parent.ParentViewModel

@Composable
internal fun RulesScreenDomainInput(viewModel: ParentViewModel, domain: MutableState<String>) {
    OutlinedTextField(
        value = domain.value,
        onValueChange = remember { { newValue: String -> domain.value = newValue } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Domain") },
        singleLine = true)
    Spacer(Modifier.height(8.dp))
    Button(
        onClick = remember(viewModel) {
            {
                // The lambda reads domain.value when clicked, not when remembered, so the cached
                // callback still sends the latest typed text.
                viewModel.addDomain(domain.value)
                domain.value = ""
            }
        },
        content = { Text("Add") })
}
