/*
 * A zero-argument callback that does nothing, for slots that require an action.
 */
package com.norvotia.followread.ui.player

private object PlayerAreaEmptyAction : () -> Unit {
    override fun invoke() {}
}
