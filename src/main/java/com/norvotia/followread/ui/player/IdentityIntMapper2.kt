/*
 * Returns each index unchanged, so 3 maps to 3.
 */
package com.norvotia.followread.ui.player

private object IdentityIntMapper2 : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
