/*
 * Cast-exit callback: clearing the shared state to null switches the screen back from casting.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.MutableState

import com.norvotia.followread.ui.cast.TvCastSource

/** 清除投屏参数，退出投屏界面。 */
internal class NavGraph8_1_53_3_1(private val inlineTvCastArgs: MutableState<Triple<Int, Int, TvCastSource>?>) : () -> Unit {
    override operator fun invoke() {
        inlineTvCastArgs.value = null
    }
}
