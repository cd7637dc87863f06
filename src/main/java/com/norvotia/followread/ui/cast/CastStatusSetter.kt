/*
 * Callback that hands each message, with the held castStatus state, to setCastStatus.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class CastStatusSetter(
    private val castStatus: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        setCastStatus(castStatus, msg)
    }
}
