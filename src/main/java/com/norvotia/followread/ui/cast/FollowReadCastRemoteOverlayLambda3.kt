/*
 * A shared no-op zero-argument callback; invoking it has no effect at all.
 */
package com.norvotia.followread.ui.cast

internal object FollowReadCastRemoteOverlayLambda3 : Function0<Unit> {
    override fun invoke() {} // 占位空 lambda
}
