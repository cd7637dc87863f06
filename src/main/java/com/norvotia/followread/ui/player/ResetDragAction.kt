/*
 * Sets the shared accumulated drag distance back to zero.
 */
package com.norvotia.followread.ui.player

import kotlin.jvm.internal.Ref

private class ResetDragAction(
    private val totalDragX: Ref.FloatRef
) : () -> Unit {
    override fun invoke() {
        totalDragX.element = 0f
    }
}
