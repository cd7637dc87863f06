/*
 * Three mutually exclusive update-prompt states: Forced and Optional carry the server version info
 * the dialog needs, and Hidden carries none.
 */
package com.norvotia.followread.ui.appupdate

import com.norvotia.followread.api.models.AppAndroidVersionInfo

/** 版本检查在 UI 层的展示状态（不含网络细节）。 */
sealed class AppUpdateUiState {
    data object Hidden : AppUpdateUiState()

    /** 强制更新。 */
    data class Forced(val info: AppAndroidVersionInfo) : AppUpdateUiState()

    /** 可选更新：用户可关闭。 */
    data class Optional(val info: AppAndroidVersionInfo) : AppUpdateUiState()
}
