/*
 * A shared lambda object that answers false to every call.
 */
package com.norvotia.followread.ui.player

private object ReturnsFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
