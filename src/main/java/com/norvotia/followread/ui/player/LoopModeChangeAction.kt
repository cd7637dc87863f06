/*
 * Sets the view model's loop mode, then moves the current index to that mode's starting segment,
 * skipping the move when there are no segments.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

private class LoopModeChangeAction(
    private val viewModel: FollowAlongViewModel,
    private val segments: List<Segment>
) : (String) -> Unit {
    override fun invoke(newMode: String) {
        viewModel.setLoopMode(newMode)
        if (segments.isNotEmpty()) {
            val startIndex = if (newMode == "sentence") {
                0
            } else if (newMode == "favorite") {
                // "favorite" starts at the first segment not marked proficient; when every segment
                // is proficient, indexOfFirst returns -1 and the start falls back to 0.
                segments.indexOfFirst { it.isNotProficient }.takeIf { it >= 0 } ?: 0
            } else {
                0
            }
            viewModel.setCurrentIndex(startIndex)
        }
    }
}
