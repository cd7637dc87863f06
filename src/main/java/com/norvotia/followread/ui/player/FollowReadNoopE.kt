/*
 * Singleton no-argument action; invoking it changes nothing and returns Unit.
 */
package com.norvotia.followread.ui.player

private object FollowReadNoopE : () -> Unit {
    override fun invoke() = Unit
}
