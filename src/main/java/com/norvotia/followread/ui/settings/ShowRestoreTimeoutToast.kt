/*
 * Shows the restore-timeout message as a long centered toast through toastCenter. It is reached
 * via showRestoreTimeoutToastOnMain.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.widget.Toast
import com.norvotia.followread.ui.common.toastCenter

internal fun showRestoreTimeoutToast(context: Context) {
    toastCenter(
        context = context,
        text = "恢复超时（数据量大或设备较慢会久一些）。可稍后再试、或换小备份/清理后再恢复。",
        duration = Toast.LENGTH_LONG
    )
}
