/*
 * Material 3 text button whose click only sets the shared Boolean state to false, with the
 * caller's row content drawn as its body.
 */
package com.norvotia.followread.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun BindPhoneGuideDismissButton(state: MutableState<Boolean>, content: @Composable RowScope.() -> Unit) {
    TextButton(
        onClick = {
            state.value = false
        },
        content = content
    )
}
