/*
 * Sets the segment-to-edit state to null when invoked as a no-argument callback.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Segment

internal class SegmentEditDismissAction(
    private val segmentToEdit: MutableState<Segment?>,
) : Function0<Unit> {
    override fun invoke() {
        setSegmentToEdit(segmentToEdit, null)
    }
}
