/*
 * Wraps a Boolean callback as a no-argument action passing false.
 */
package com.norvotia.followread.ui.player

internal class CollapseLearningPath(
    private val onExpandedChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onExpandedChange(false)
    }
}
