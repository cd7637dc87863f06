/*
 * Opens the Baidu Netdisk import route as a no-argument callback, unless the Wi‑Fi‑only import
 * setting blocks it.
 */
package com.norvotia.followread.navigation

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.norvotia.followread.ui.common.toastCenter

internal class BaiduNetdiskImportAction(
    private val context: Context,
    private val navController: NavHostController,
    private val wifiOnlyImport: State<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The setting is read on each call, so changing it applies at once; with the setting off,
        // isOnWifi is never called.
        if (wifiOnlyImport.value && !isOnWifi(context)) {
            context.toastCenter("当前设置为仅在 Wi‑Fi 下导入，请连接 Wi‑Fi 或在设置中关闭该限制")
        } else {
            navController.navigate(Route.BaiduNetdisk.path)
        }
    }
}
