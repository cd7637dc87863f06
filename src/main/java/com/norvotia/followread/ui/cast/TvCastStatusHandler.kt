/*
 * Forwards each cast status string straight into the shared status state, replacing the previous
 * message.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvCastStatusHandler(
    private val castStatus: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        castStatus.value = s
    }
}
