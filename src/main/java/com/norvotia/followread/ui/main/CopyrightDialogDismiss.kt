/*
 * Function object, passable wherever a () -> Unit is expected, whose every invocation writes false
 * into the shared Boolean state.
 */
package com.norvotia.followread.ui.main

import androidx.compose.runtime.MutableState

private class CopyrightDialogDismiss(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.value = false
    }
}
