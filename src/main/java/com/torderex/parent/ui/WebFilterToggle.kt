/*
 * Passes a switch's new on or off state straight to the view model's web-filter setting.
 */
package com.torderex.parent.ui

import com.torderex.parent.ParentViewModel

internal class WebFilterToggle(
    private val viewModel: ParentViewModel,
) : (Boolean) -> Unit {
    override fun invoke(
        enabled: Boolean,
    ) {
        viewModel.setWebFilter(enabled)
    }
}
