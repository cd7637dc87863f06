/*
 * Click handler that requests the password-setup SMS through AuthViewModel, passing snackbar
 * messaging and a countdown restart as callbacks.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState

import com.norvotia.followread.ui.auth.AuthViewModel

import kotlinx.coroutines.CoroutineScope

internal class SendSmsAction(
    private val viewModel: AuthViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val countdown: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // New callback objects are built on every click, but they share the caller's scope,
        // snackbar host and countdown state.
        viewModel.sendPasswordSetupSms(
            SnackbarMessageLauncher(scope, snackbarHostState),
            CountdownReset(countdown),
        )
    }
}
