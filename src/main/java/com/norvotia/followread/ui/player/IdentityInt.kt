/*
 * An Int function object that returns its argument unchanged, so 5 maps to 5.
 */
package com.norvotia.followread.ui.player

private object IdentityInt : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }
}
