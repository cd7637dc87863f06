/*
 * Launches a file picker that accepts any file type, unless Wi‑Fi‑only import is on and the device
 * is off Wi‑Fi.
 */
package com.norvotia.followread.navigation

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import com.norvotia.followread.ui.common.toastCenter

internal class PickFileAction(
    private val context: Context,
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val wifiOnlyImport: State<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        if (wifiOnlyImport.value && !isOnWifi(context)) {
            context.toastCenter("当前设置为仅在 Wi‑Fi 下导入，请连接 Wi‑Fi 或在设置中关闭该限制")
        } else {
            filePickerLauncher.launch("*/*")
        }
    }
}
