/*
 * Function object, usable wherever a () -> Unit callback is expected, that writes false into the
 * shared Boolean state on each invocation.
 */
package com.norvotia.followread.ui.main

import androidx.compose.runtime.MutableState

private class BindPhoneGuideDismiss(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.value = false
    }
}
