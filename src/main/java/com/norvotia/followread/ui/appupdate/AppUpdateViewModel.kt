/*
 * Turns server Android version info into an AppUpdateUiState and a one-shot manual-check message,
 * and exposes both as StateFlows. Each check runs repository.fetchAndroidVersion in viewModelScope
 * and compares the result with 110. A minSupportedVersionCode above 110 yields Forced; otherwise a
 * latestVersionCode above 110 yields Optional. The cold-start path also reads the skipped version
 * code that dismissOptional writes to AppUpdateStore, while the manual path ignores it.
 */
package com.norvotia.followread.ui.appupdate

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.models.AppAndroidVersionInfo
import com.norvotia.followread.data.AppUpdateRepository
import com.norvotia.followread.data.AppUpdateStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppUpdateViewModel(api: ApiService, context: Context) : ViewModel() {

    private val repository = AppUpdateRepository(api)
    private val store = AppUpdateStore(context)

    private val _uiState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Hidden)
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /** 手动检查的提示文案：已是最新版或检查失败时的信息。 */
    private val _manualCheckMessage = MutableStateFlow<String?>(null)
    val manualCheckMessage: StateFlow<String?> = _manualCheckMessage.asStateFlow()

    /**
     * Call after showing the message; without the reset, a collector that starts later would
     * receive the same text again.
     */
    fun consumeManualMessage() {
        _manualCheckMessage.value = null
    }

    /**
     * 冷启动检查：每个进程内只执行一次。
     */
    fun checkOnColdStart() {
        viewModelScope.launch {
            // The flag lives in the companion, so it outlives this ViewModel. It is set before the
            // fetch, so a failed fetch is not retried by a later call in the same process.
            if (coldStartCheckedInProcess) return@launch
            coldStartCheckedInProcess = true
            if (_uiState.value is AppUpdateUiState.Forced) return@launch
            // A failed fetch is ignored on this path: uiState stays as it is and no message is
            // set.
            repository.fetchAndroidVersion().onSuccess { info ->
                applyServerInfo(info, respectSkippedOptional = true)
            }
        }
    }

    /** 手动检查；不受「跳过本次可选版本」影响。 */
    fun checkManual() {
        viewModelScope.launch {
            _manualCheckMessage.value = null
            repository.fetchAndroidVersion().onSuccess { info ->
                when {
                    // These are the same thresholds as applyServerInfo, but without the skipped
                    // check. Example: latest 115 with min 100 shows Optional even if 115 was
                    // skipped.
                    110 < info.minSupportedVersionCode ->
                        _uiState.value = AppUpdateUiState.Forced(info)
                    110 < info.latestVersionCode ->
                        _uiState.value = AppUpdateUiState.Optional(info)
                    else -> {
                        // Only the up-to-date case sets a message. Forced and Optional go through
                        // uiState, and uiState is not reset to Hidden here.
                        _manualCheckMessage.value = "当前已是最新版本 1.1.0"
                    }
                }
            }.onFailure { e ->
                _manualCheckMessage.value = e.message ?: "检查失败，请稍后重试"
            }
        }
    }

    fun dismissOptional() {
        // The state is read before launching, so the code stored is the one on screen. The dialog
        // hides only after the store write completes.
        val current = _uiState.value
        if (current is AppUpdateUiState.Optional) {
            viewModelScope.launch {
                store.setSkippedLatestVersionCode(current.info.latestVersionCode)
                _uiState.value = AppUpdateUiState.Hidden
            }
        }
    }

    /** 仅关闭弹窗，不写「跳过」 */
    fun hideOptionalDialogOnly() {
        // Nothing is written to the store, and a Forced state is left untouched.
        if (_uiState.value is AppUpdateUiState.Optional) {
            _uiState.value = AppUpdateUiState.Hidden
        }
    }

    fun dismissIfOptional() {
        if (_uiState.value is AppUpdateUiState.Optional) {
            dismissOptional()
        }
    }

    /**
     * 服务端业务码触发：静默拉取版本，若已过强制门槛则展示强制弹窗。
     */
    fun triggerForcedByBizCode() {
        viewModelScope.launch {
            repository.fetchAndroidVersion().onSuccess { info ->
                if (110 < info.minSupportedVersionCode) {
                    _uiState.value = AppUpdateUiState.Forced(info)
                }
            }
        }
    }

    /**
     * Forced wins because it is checked first. Example: min 112 and latest 120 give Forced even if
     * 120 was skipped.
     */
    private suspend fun applyServerInfo(info: AppAndroidVersionInfo, respectSkippedOptional: Boolean) {
        when {
            110 < info.minSupportedVersionCode -> {
                _uiState.value = AppUpdateUiState.Forced(info)
            }
            110 < info.latestVersionCode -> {
                if (respectSkippedOptional) {
                    val skipped = store.getSkippedLatestVersionCode()
                    // Skipping matches one exact code. Skipped 115 hides latest 115, but latest
                    // 116 shows Optional again.
                    if (skipped == info.latestVersionCode) return
                }
                _uiState.value = AppUpdateUiState.Optional(info)
            }
            else -> {
                // 最新版、无需提示
            }
        }
    }

    class Factory(private val api: ApiService, private val appContext: Context) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // create ignores modelClass and always builds an AppUpdateViewModel with the
            // application context.
            @Suppress("UNCHECKED_CAST")
            return AppUpdateViewModel(api, appContext.applicationContext) as T
        }
    }

    companion object {
        /** 进程内冷启动检查开始后置 true */
        @Volatile
        private var coldStartCheckedInProcess = false
    }
}
