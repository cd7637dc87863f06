/*
 * Wraps a Boolean callback as a no-argument action passing true.
 */
package com.norvotia.followread.ui.player

internal class ExpandLearningPath(
    private val onExpandedChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onExpandedChange(true)
    }
}
