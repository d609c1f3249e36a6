package com.torderex.parent.ui

import com.torderex.parent.ParentViewModel

internal class DashboardDismissRequest(
    private val viewModel: ParentViewModel
): () -> Unit {
    /*
    - [ARGS]:
      - viewModel -> ParentViewModel

    - [HASIL]:
      - 1) Usage: 'val call = DashboardDismissRequest(...)'
      - 2) Yang Terjadi:
        - a) Panggil viewModel.dismissRequest().
      */
    
    override fun invoke() {
        // Has no state of its own, so it can be passed anywhere a plain () -> Unit dismiss
        // callback is expected.
        viewModel.dismissRequest()
    }
}
