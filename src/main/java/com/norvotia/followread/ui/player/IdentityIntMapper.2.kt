package com.norvotia.followread.ui.player

/**
 * Returns the index unchanged, so 3 maps to 3.
 */
private object IdentityIntMapper : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
