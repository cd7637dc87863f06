/*
 * Hands back whatever Int it receives, so invoke(7) returns 7.
 */
package com.norvotia.followread.ui.player

/**
 * 恒等映射函数对象。
 */
internal class IdentityIntMapper : (Int) -> Int {
    public override fun invoke(p1: Int) = p1
}
