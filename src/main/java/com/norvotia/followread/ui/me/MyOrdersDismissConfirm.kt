/*
 * Function object that closes the delete confirmation by setting the pending order number to null.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState

internal class MyOrdersDismissConfirm(
    private val showDeleteConfirm: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = null
    }
}
