/*
 * Starts account binding through the view model and shows a snackbar from the completion callback
 * it passes.
 */
package com.norvotia.followread.ui.me

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.norvotia.followread.ui.auth.AuthViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WechatBindAction(
    private val viewModel: AuthViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The application context is passed instead of the caller's, so anything the binding step
        // keeps refers to the app-wide context, which outlives any single screen.
        viewModel.bindWechat(context = context.applicationContext) {
            scope.launch { snackbarHostState.showSnackbar("微信绑定成功") }
        }
    }
}
