/*
 * Does nothing when invoked; it can fill any () -> Unit callback slot.
 */
package com.norvotia.followread.ui.main

internal object MainTabNoOpAction1 : () -> Unit {
    override fun invoke() = Unit
}
