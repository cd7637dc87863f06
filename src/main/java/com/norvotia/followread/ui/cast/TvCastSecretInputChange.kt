/*
 * Turns a string state into a one-argument callback that forwards each typed value to
 * setTvCastSecretInput.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvCastSecretInputChange(
    private val tvCastSecretInputState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        setTvCastSecretInput(tvCastSecretInputState, v)
    }
}
