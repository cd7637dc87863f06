/*
 * Turns the suspending snackbar call into a plain (String) -> Unit callback by launching it in the
 * given scope, so non-suspending code can post messages; each call starts its own coroutine.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SnackbarMessageLauncher(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        scope.launch { snackbarHostState.showSnackbar(msg) }
    }
}
