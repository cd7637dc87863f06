/*
 * Another stateless no-op callback object; calling invoke changes nothing.
 */
package com.norvotia.followread.ui.cast

internal object FollowReadCastRemoteOverlayLambda4_1_1 : Function0<Unit> {
    override fun invoke() {} // 占位
}
