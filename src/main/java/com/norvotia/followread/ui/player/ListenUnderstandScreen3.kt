/*
 * A no-op callback object, usable wherever a () -> Unit is required.
 */
package com.norvotia.followread.ui.player

private object ListenUnderstandScreen3 : () -> Unit {
    override fun invoke() {}
}
