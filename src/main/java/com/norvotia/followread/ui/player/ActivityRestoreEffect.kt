/*
 * Restores the host activity's window when the effect is disposed: orientation is unlocked,
 * content draws behind the system bars, and the system bars are shown again.
 */
package com.norvotia.followread.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class ActivityRestoreEffect(
    private val activity: Activity?,
    private val suppressRestoreOrientation: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        val activity = activity
        // Nothing is restored when there is no activity or when the suppress flag is true at
        // dispose time.
        if (activity != null && !suppressRestoreOrientation.value) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.setDecorFitsSystemWindows(activity.window, false)
            WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
                show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
