/*
 * Writes an edited nickname into shared state only when it has at most 64 characters; longer input
 * is dropped whole, so the previous value stays.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState

private class NicknameChangeHandler(
    private val nicknameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 64) {
            nicknameState.value = it
        }
    }
}
