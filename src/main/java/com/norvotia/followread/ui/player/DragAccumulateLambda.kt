/*
 * Adds each drag delta from the gesture callback into a shared float holder, which ResetDragLambda
 * zeroes and SwipeSegmentLambda reads.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

/** DragAccumulateLambda: onDrag 累积位移 */
internal class DragAccumulateLambda(private val totalDrag: Ref.FloatRef) : (PointerInputChange, Float) -> Unit {
    override fun invoke(_c: PointerInputChange, dragAmount: Float) { totalDrag.element += dragAmount }
}
