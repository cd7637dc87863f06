/*
 * A no-op callback that takes two integers and a TvCastSource and ignores all three.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.ui.cast.TvCastSource

private val FollowAlongSourceIgnored: (Int, Int, TvCastSource) -> Unit = { _, _, _ -> }
