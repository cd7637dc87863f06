/*
 * On disposal, calls clearTvCastImmersive on a non-null activity and requests sensor portrait
 * orientation; with a null activity it does nothing.
 */
package com.norvotia.followread.ui.cast

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class TvCastActivityDisposable(
    private val act: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        act?.let {
            clearTvCastImmersive(it)
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }
}
