/*
 * Displays the new password's length out of the 64-character cap kept by NewPasswordChange, for
 * example "7/64".
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordLengthCounter(newPassword: MutableState<String>) {
    Text("${newPassword.value.length}/64")
}
