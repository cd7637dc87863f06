/*
 * Wraps a Material 3 text button whose click clears a shared Boolean state and then calls
 * onGoBindPhone, passing the caller's row content through.
 */
package com.norvotia.followread.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun BindPhoneGuideConfirmButton(onGoBindPhone: () -> Unit, state: MutableState<Boolean>, content: @Composable RowScope.() -> Unit) {
    // The state is cleared before the callback runs, so onGoBindPhone already reads it as false.
    TextButton(
        onClick = {
            state.value = false
            onGoBindPhone()
        },
        content = content
    )
}
