/*
 * Callback that wraps the two integers and the TvCastSource in a Triple and writes it to the
 * shared inline TV-cast state, overwriting whatever was there.
 */
package com.norvotia.followread.navigation

import androidx.compose.runtime.MutableState
import com.norvotia.followread.ui.cast.TvCastSource

internal class TvCastArgsSetterAlt(
    private val inlineTvCastArgs: MutableState<Triple<Int, Int, TvCastSource>?>,
) : (Int, Int, TvCastSource) -> Unit {
    override fun invoke(first: Int, second: Int, source: TvCastSource) {
        inlineTvCastArgs.value = Triple(first, second, source)
    }
}
