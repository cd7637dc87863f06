/*
 * Cast-entry callback that writes the duration, selected index and source into the shared state; a
 * non-null value there selects the casting screen.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.MutableState

import com.norvotia.followread.ui.cast.TvCastSource

/** 记录投屏参数，切换到投屏界面。 */
internal class NavGraph8_1_53_2_1(private val inlineTvCastArgs: MutableState<Triple<Int, Int, TvCastSource>?>) : (Int, Int, TvCastSource) -> Unit {
    override operator fun invoke(inlineDuration: Int, inlineSelectedIndex: Int, inlineResult: TvCastSource) {
        inlineTvCastArgs.value = Triple(inlineDuration, inlineSelectedIndex, inlineResult)
    }
}
