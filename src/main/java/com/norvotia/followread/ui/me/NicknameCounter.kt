/*
 * Shows the nickname's current length against the same 64-character cap the change handler
 * enforces, reading the same shared state.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("unused")
private class NicknameCounter(
    private val nicknameState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Text("${nicknameState.value.length}/64")
    }
}
