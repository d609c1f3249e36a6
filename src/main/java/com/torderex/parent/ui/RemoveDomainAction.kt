/*
 * A no-argument callback that removes one fixed host through the view model.
 */
package com.torderex.parent.ui

import com.torderex.parent.ParentViewModel

internal class RemoveDomainAction(private val viewModel: ParentViewModel, private val host: String): () -> Unit {
    override fun invoke() {
        viewModel.removeDomain(host)
    }
}
