/*
 * Wraps a mutable string state as a (String) -> Unit callback that overwrites it with each input.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class TvCastSecretInputChange(
    private val tvCastSecretInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        tvCastSecretInput.value = it
    }
}
