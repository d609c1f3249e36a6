/*
 * Shows a pending join request as a heading, a device-name field and a confirm button. The caller
 * owns the draft state: the field writes it, and the button's handler reads it on click to approve
 * the join.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torderex.core.JoinRequest
import com.torderex.parent.ParentViewModel

@Composable
internal fun JoinRequestContent(
    request: JoinRequest,
    viewModel: ParentViewModel,
    draft: MutableState<String>
) {
    // A blank proposed name is replaced in the heading only. The field below applies its own
    // fallback.
    Text(
        "${request.proposedName.ifBlank { "Yeni cihaz" }} bağlanmak istiyor",
        fontWeight = FontWeight.SemiBold
    )
    Spacer(Modifier.height(8.dp))
    // An empty draft falls back to the name proposed by the device
    OutlinedTextField(
        value = draft.value.ifBlank { request.proposedName },
        onValueChange = { draft.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Cihaz adı") },
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    // Keyed on viewModel and request, so the same handler survives recomposition. Draft needs no
    // key because it is read at click time.
    Button(onClick = remember(viewModel, request) { SubmitJoinRequest(viewModel, request, draft) }) {
        Text("Onayla")
    }
}

private class SubmitJoinRequest(
    private val viewModel: ParentViewModel,
    private val request: JoinRequest,
    private val draft: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Reads draft.value at click time, so typing done after the handler was remembered still
        // reaches approveJoin.
        viewModel.approveJoin(request, draft.value)
    }
}
