/*
 * Stores the new-password input, but ignores any edit longer than 64 characters, so the value
 * stays unchanged.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState

internal class NewPasswordChange(
    private val newPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 64) newPassword.value = it
    }
}
