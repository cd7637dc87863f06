/*
 * Segment-bound callback that calls toggleProficient with the segment id and the negated
 * isNotProficient flag.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

private class ToggleProficientAction(
    private val viewModel: FollowAlongViewModel,
    private val seg: Segment,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleProficient(seg.id, !seg.isNotProficient)
    }
}
