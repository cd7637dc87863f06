/*
 * Stores the old-password input as typed, with no length cap, unlike the new-password handlers.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState

internal class OldPasswordChange(
    private val oldPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        oldPassword.value = it
    }
}
