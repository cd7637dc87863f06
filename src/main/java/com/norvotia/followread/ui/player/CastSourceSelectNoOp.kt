/*
 * Cast source selection callback that ignores all three arguments and does nothing.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.ui.cast.TvCastSource

private object CastSourceSelectNoOp : (Int, Int, TvCastSource) -> Unit {
    override fun invoke(_p1: Int, _p2: Int, _p3: TvCastSource) = Unit
}
