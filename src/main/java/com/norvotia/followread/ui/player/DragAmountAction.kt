/*
 * Adds each horizontal drag delta to a shared FloatRef, so the total distance is known when the
 * drag ends.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

private class DragAmountAction(
    private val totalDragX: Ref.FloatRef
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        totalDragX.element += dragAmount
    }
}
