/*
 * Copies each edit of the deactivation confirmation field into shared state.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.runtime.MutableState

private class DeactivateInputChange(
    private val deactivateConfirmInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        deactivateConfirmInput.value = it
    }
}
