/*
 * Checks the nickname, then submits a profile update and reports the outcome through a snackbar.
 */
package com.norvotia.followread.ui.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.User
import com.norvotia.followread.ui.auth.AuthViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class UpdateProfileAction(
    private val scope: CoroutineScope,
    private val viewModel: AuthViewModel,
    private val user: User,
    private val nicknameState: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Trimming makes whitespace-only input count as empty, and the trimmed value is what gets
        // saved: "  Ann " saves "Ann".
        val n = nicknameState.value.trim()
        if (n.isEmpty()) {
            scope.launch { snackbarHostState.showSnackbar("请填写昵称") }
            return
        }
        // The current avatar URL is sent again unchanged, and a null one is sent as an empty
        // string. The callback launches the snackbar in scope because showSnackbar suspends.
        viewModel.updateProfile(nickname = n, avatarUrl = user.avatarUrl ?: "") {
            scope.launch { snackbarHostState.showSnackbar("保存成功") }
        }
    }
}
