package com.norvotia.followread.ui.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.api.models.AuthResult
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.monitor.SentryUserBinding
import com.norvotia.followread.ui.invite.InviteCodeSource
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Login state for the whole graph. It follows the saved access token, so a login finished in
 * another activity (one-click) or a session cleared elsewhere is seen here as well.
 */
class AuthViewModel(
    private val authRepo: AuthRepository,
    private val tokenStore: TokenStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            var first = true
            tokenStore.getAccessToken()
                .map { !it.isNullOrEmpty() }
                .distinctUntilChanged()
                .collect { hasToken ->
                    when {
                        first -> {
                            first = false
                            checkSavedSession(hasToken)
                        }
                        hasToken -> {
                            _uiState.update { it.copy(authChecking = false, isLoggedIn = true) }
                            if (_uiState.value.user == null) refreshUser()
                        }
                        else -> _uiState.value = AuthUiState(authChecking = false)
                    }
                }
        }
    }

    /**
     * Entry check: with a saved token the current user is fetched (the network layer refreshes an
     * expired access token by itself). A rejected session logs out; without network the session
     * is kept and the user is loaded again later.
     */
    private suspend fun checkSavedSession(hasToken: Boolean) {
        if (!hasToken) {
            _uiState.value = AuthUiState(authChecking = false)
            return
        }
        _uiState.update { it.copy(isUserLoading = true) }
        authRepo.getCurrentUser()
            .onSuccess { user ->
                _uiState.value = AuthUiState(authChecking = false, isLoggedIn = true, user = user)
            }
            .onFailure { e ->
                if (e is IOException) {
                    _uiState.value = AuthUiState(
                        authChecking = false,
                        isLoggedIn = true,
                        userLoadError = "网络异常，请检查网络后重试",
                    )
                } else {
                    tokenStore.clearTokens()
                    SentryUserBinding.clear()
                    _uiState.value = AuthUiState(authChecking = false)
                }
            }
    }

    /**
     * Runs a user action with [AuthUiState.isLoading] set; a failure becomes [AuthUiState.error]. Runs on the main
     * thread, and its caller goes on there (a page toasts after it).
     */
    private suspend fun <T> action(block: suspend () -> Result<T>): Result<T> = withContext(Dispatchers.Main) {
        _uiState.update { it.copy(isLoading = true, error = null) }
        val result = block()
        _uiState.update {
            it.copy(isLoading = false, error = result.exceptionOrNull()?.let { e -> e.message ?: "操作失败" })
        }
        result
    }

    private fun onLoggedIn(auth: AuthResult) {
        _uiState.update {
            it.copy(authChecking = false, isLoggedIn = true, user = auth.user, userLoadError = null)
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun refreshUser() {
        viewModelScope.launch {
            _uiState.update { it.copy(isUserLoading = true, userLoadError = null) }
            authRepo.getCurrentUser()
                .onSuccess { user -> _uiState.update { it.copy(user = user, isUserLoading = false) } }
                .onFailure { e ->
                    _uiState.update { it.copy(isUserLoading = false, userLoadError = e.message ?: "获取用户失败") }
                }
        }
    }

    fun loginWechat(context: Context) {
        viewModelScope.launch {
            val inviteCode = InviteCodeSource.resolve(context)
            action {
                WeChatAuthManager.requestAuthCode(context)
                    .mapCatching { code -> authRepo.loginWechat(code, inviteCode).getOrThrow() }
            }.onSuccess(::onLoggedIn)
        }
    }

    fun sendSmsCode(phone: String) {
        viewModelScope.launch { action { authRepo.sendSmsCode(phone) } }
    }

    fun loginSms(phone: String, code: String, inviteCode: String? = null) {
        viewModelScope.launch {
            action { authRepo.loginSms(phone, code, inviteCode) }.onSuccess(::onLoggedIn)
        }
    }

    fun loginPassword(phone: String, password: String) {
        viewModelScope.launch {
            action { authRepo.loginPassword(phone, password) }.onSuccess(::onLoggedIn)
        }
    }

    fun logout() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            authRepo.logout().onFailure {
                // The server was not reached: the session still ends on this device.
                tokenStore.clearTokens()
                SentryUserBinding.clear()
            }
            _uiState.value = AuthUiState(authChecking = false)
        }
    }

    fun deactivateCurrentUser(onSuccess: () -> Unit) {
        viewModelScope.launch {
            action { authRepo.deactivateCurrentUser() }.onSuccess {
                _uiState.value = AuthUiState(authChecking = false)
                onSuccess()
            }
        }
    }

    fun updateProfile(
        nickname: String,
        avatarUrl: String = _uiState.value.user?.avatarUrl.orEmpty(),
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            action { authRepo.updateProfile(nickname, avatarUrl) }.onSuccess { user ->
                _uiState.update { it.copy(user = user) }
                onSuccess()
            }
        }
    }

    fun uploadAvatar(file: File, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            action { authRepo.uploadAvatar(file) }
                .onSuccess { user ->
                    _uiState.update { it.copy(user = user) }
                    onResult(true, user.avatarUrl)
                }
                .onFailure { onResult(false, null) }
        }
    }

    fun bindWechat(context: Context, onResult: (String) -> Unit) {
        viewModelScope.launch {
            action {
                WeChatAuthManager.requestAuthCode(context)
                    .mapCatching { code -> authRepo.bindWechat(code).getOrThrow() }
            }.onSuccess { user ->
                _uiState.update { it.copy(user = user) }
                onResult("微信绑定成功")
            }
        }
    }

    suspend fun sendBindPhoneSms(phone: String): Boolean = action { authRepo.sendBindPhoneSms(phone) }.isSuccess

    suspend fun bindPhone(phone: String, verifyCode: String): Boolean =
        action { authRepo.bindPhone(phone, verifyCode) }
            .onSuccess { user -> _uiState.update { it.copy(user = user) } }
            .isSuccess

    suspend fun sendPasswordSmsCode(): Boolean = action { authRepo.sendPasswordSetupSms() }.isSuccess

    suspend fun changePassword(oldPassword: String, newPassword: String): Boolean =
        savePassword(newPassword, oldPassword, null)

    suspend fun setPassword(smsCode: String, newPassword: String): Boolean =
        savePassword(newPassword, null, smsCode)

    fun setOrChangePassword(
        newPassword: String,
        oldPassword: String?,
        smsVerifyCode: String?,
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            if (savePassword(newPassword, oldPassword, smsVerifyCode)) onSuccess()
        }
    }

    fun sendPasswordSetupSms(onMessage: (String) -> Unit, onSent: () -> Unit) {
        viewModelScope.launch {
            if (sendPasswordSmsCode()) {
                onSent()
                onMessage("验证码已发送")
            }
        }
    }

    private suspend fun savePassword(newPassword: String, oldPassword: String?, smsVerifyCode: String?): Boolean =
        action { authRepo.setOrChangePassword(newPassword, oldPassword, smsVerifyCode) }
            .onSuccess { user -> _uiState.update { it.copy(user = user) } }
            .isSuccess
}
