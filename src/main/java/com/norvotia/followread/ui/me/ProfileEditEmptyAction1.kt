/*
 * A shared action that does nothing, for callbacks that need a handler.
 */
package com.norvotia.followread.ui.me

internal object ProfileEditEmptyAction1 : () -> Unit {
    override fun invoke() {}
}
