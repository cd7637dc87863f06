/*
 * Private no-argument action that calls the Boolean callback with true.
 */
package com.norvotia.followread.ui.player

private class ExpandLearningPathSecond(
    private val onExpandedChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onExpandedChange(true)
    }
}
