/*
 * A callback that does nothing when invoked and returns Unit.
 */
package com.norvotia.followread.ui.me

private object PointsLogsEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
