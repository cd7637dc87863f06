/*
 * Singleton handler taking a material id, position and TvCastSource that discards every argument.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.ui.cast.TvCastSource

private object IgnoreListenCastSourceChange : (Int, Int, TvCastSource) -> Unit {
    override fun invoke(
        materialId: Int,
        positionMs: Int,
        source: TvCastSource,
    ) = Unit
}
