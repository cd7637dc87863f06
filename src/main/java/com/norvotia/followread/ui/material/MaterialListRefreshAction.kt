/*
 * Logs each call, then starts the view model's material refresh; it fits any `() -> Unit` callback
 * slot.
 */
package com.norvotia.followread.ui.material

import android.util.Log

internal class MaterialListRefreshAction(
    private val viewModel: MaterialListViewModel
) : () -> Unit {
    override fun invoke() {
        Log.i("MaterialListRefresh", "swipe refresh onRefresh invoked")
        viewModel.refreshMaterials()
    }
}
