/*
 * Sets the shared drag total back to zero at drag start, so each swipe is measured on its own.
 */
package com.norvotia.followread.ui.player

import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref

/** ResetDragLambda: onDragStart 重置累积位移 */
internal class ResetDragLambda(private val totalDrag: Ref.FloatRef) : (Offset) -> Unit {
    override fun invoke(_o: Offset) { totalDrag.element = 0f }
}
