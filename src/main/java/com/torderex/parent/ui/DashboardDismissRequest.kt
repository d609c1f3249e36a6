/*
 * Exposes the view model's dismissRequest call as a plain no-argument function object.
 */
package com.torderex.parent.ui

import com.torderex.parent.ParentViewModel

internal class DashboardDismissRequest(
    private val viewModel: ParentViewModel
): () -> Unit {
    override fun invoke() {
        viewModel.dismissRequest()
    }
}
