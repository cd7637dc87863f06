/*
 * Stores the confirm-password input, but ignores any edit longer than 64 characters, so the
 * previous value stays.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordChange(
    private val confirmPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 64) confirmPassword.value = it
    }
}
