/*
 * Shows the update prompt chosen by AppUpdateUiState: nothing for Hidden, a dismissible dialog for
 * Optional, and a locked dialog for Forced. Both confirm buttons call tryOpenAppUpdateUrl and show
 * a toast when it returns false. Only the optional path calls onHideOptionalAfterOpen after a
 * successful open, so the forced dialog stays on screen after the store or browser launches.
 */
package com.norvotia.followread.ui.appupdate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.norvotia.followread.api.models.AppAndroidVersionInfo
import com.norvotia.followread.ui.common.toastCenter

/**
 * 展示更新对话框；强更时不可关闭并禁用系统返回。
 */
@Composable
fun AppUpdateDialogHost(
    uiState: AppUpdateUiState,
    onLaterOptional: () -> Unit,
    onHideOptionalAfterOpen: () -> Unit,
) {
    val context = LocalContext.current
    when (uiState) {
        AppUpdateUiState.Hidden -> Unit
        is AppUpdateUiState.Optional -> {
            AlertDialog(
                onDismissRequest = onLaterOptional,
                title = { Text("发现新版本") },
                text = {
                    Text(
                        updateDialogBody(uiState.info),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        val ok = tryOpenAppUpdateUrl(context, uiState.info)
                        if (ok) onHideOptionalAfterOpen()
                        else context.toastCenter("未配置有效下载地址，无法打开更新页面", Toast.LENGTH_LONG)
                    }) { Text("前往更新") }
                },
                dismissButton = {
                    TextButton(onClick = onLaterOptional) { Text("稍后再说") }
                },
            )
        }
        is AppUpdateUiState.Forced -> {
            // An empty handler consumes system back presses while the forced dialog is composed,
            // so the screen beneath cannot be left.
            BackHandler(enabled = true) {}
            AlertDialog(
                onDismissRequest = {},
                title = {
                    Text("需升级到最新版本")
                },
                text = {
                    Text(
                        updateDialogBody(uiState.info),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        val ok = tryOpenAppUpdateUrl(context, uiState.info)
                        if (!ok) {
                            // No hide callback runs on success, so the forced dialog stays after
                            // the update page opens.
                            context.toastCenter("未配置有效下载地址，无法打开更新页面", Toast.LENGTH_LONG)
                        }
                    }) { Text("前往更新") }
                },
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
            )
        }
    }
}

/**
 * Joins lines with newlines. Release notes are added after a blank line only if they are non-blank
 * once trimmed, giving "最新版本：X\n\nnotes". Otherwise the body is just the version line.
 */
private fun updateDialogBody(info: AppAndroidVersionInfo): String {
    val sb = ArrayList<String>()
    sb.add("最新版本：${info.latestVersionName}")
    val notes = info.releaseNotes?.trim().orEmpty()
    if (notes.isNotEmpty()) {
        sb.add("")
        sb.add(notes)
    }
    return sb.joinToString("\n")
}

/**
 * 按优先级选用下载地址：`downloadUrl` → `playStoreUrl` → `appStoreUrl`。
 * 地址均为空或无法启动对应页面时返回 false。
 */
fun tryOpenAppUpdateUrl(context: Context, info: AppAndroidVersionInfo): Boolean {
    // The first value that is still non-empty after trimming wins. A downloadUrl made only of
    // spaces falls through to playStoreUrl.
    val url = info.downloadUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: info.playStoreUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: info.appStoreUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: return false
    return try {
        // NEW_TASK lets the launch work even when context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }
}
