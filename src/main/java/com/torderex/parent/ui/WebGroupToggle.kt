/*
 * Turns a web group's switch into domain changes on the view model.
 */
package com.torderex.parent.ui

import com.torderex.parent.ParentViewModel

internal class WebGroupToggle(
    private val viewModel: ParentViewModel,
    private val group: WebGroup,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) {
            viewModel.setWebFilter(true)
            group.hosts.forEach { host ->
                viewModel.addDomain(host)
            }
            return
        }
        // Switching off only removes the hosts; the web filter setting stays as it is.
        group.hosts.forEach { host ->
            viewModel.removeDomain(host)
        }
    }
}
