/*
 * A private singleton no-argument function whose invoke does nothing.
 */
package com.norvotia.followread.ui.membership

private object MembershipScreenLambda3 : () -> Unit {
    override fun invoke() {}
}
