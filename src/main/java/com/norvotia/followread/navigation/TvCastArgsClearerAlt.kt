/*
 * Callback that sets the shared inline TV-cast argument state back to null, which recomposes any
 * Compose code reading it.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.cast.TvCastSource

internal class TvCastArgsClearerAlt(
    private val inlineTvCastArgs: MutableState<Triple<Int, Int, TvCastSource>?>,
) : () -> Unit {
    override fun invoke() {
        inlineTvCastArgs.value = null
    }
}
