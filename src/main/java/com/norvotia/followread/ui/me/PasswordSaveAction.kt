/*
 * Validates a password form and, if every check passes, asks AuthViewModel to set or change the
 * password. The class is a function object, so it can be passed wherever a no-argument lambda is
 * expected. Each failed check shows a warning snackbar in scope and stops. Without an existing
 * password, an SMS code is sent; otherwise the current password is sent instead.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.auth.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PasswordSaveAction(
    private val scope: CoroutineScope,
    private val hasPassword: Boolean,
    private val viewModel: AuthViewModel,
    private val newPassword: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val confirmPassword: MutableState<String>,
    private val smsCode: MutableState<String>,
    private val onBack: () -> Unit,
    private val oldPassword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val nv = newPassword.value.trim()
        // Checks the trimmed length, so "  abc12 " counts as 5 characters and is rejected.
        if (nv.length < 6) {
            scope.launch { ShortPasswordWarning(snackbarHostState).show() }
            return
        }
        if (nv != confirmPassword.value.trim()) {
            scope.launch { MismatchWarning(snackbarHostState).show() }
            return
        }
        if (!hasPassword) {
            // The raw length is checked here, but the trimmed code is what gets sent.
            if (smsCode.value.length < 4) {
                scope.launch { CodeMissingWarning(snackbarHostState).show() }
                return
            }
            viewModel.setOrChangePassword(nv, null, smsCode.value.trim()) {
                // showSnackbar suspends until the snackbar is dismissed, so onBack only runs after
                // the message has been shown.
                scope.launch {
                    snackbarHostState.showSnackbar("密码已设置")
                    onBack()
                }
            }
        } else {
            // Only an empty string is rejected, and the old password is sent untrimmed.
            if (oldPassword.value.isEmpty()) {
                scope.launch {
                    snackbarHostState.showSnackbar("请填写当前密码")
                }
                return
            }
            viewModel.setOrChangePassword(nv, oldPassword.value, null) {
                scope.launch {
                    snackbarHostState.showSnackbar("密码已修改")
                    onBack()
                }
            }
        }
    }
}
