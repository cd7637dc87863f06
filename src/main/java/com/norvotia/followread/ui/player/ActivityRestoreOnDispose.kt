/*
 * Compose disposal hook that undoes full-screen player changes: unless the shared flag is set, it
 * resets orientation and brings the system bars back.
 */
package com.norvotia.followread.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class ActivityRestoreOnDispose(
    private val activity: Activity?,
    private val suppressRestoreOnDispose: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is read only at dispose time, so setting it any time before disposal skips the
        // whole restore; a null activity also skips it.
        if (suppressRestoreOnDispose.value) {
            return
        }
        // 退出时恢复屏幕方向与系统栏
        activity?.apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
