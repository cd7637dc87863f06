/*
 * Identity Int mapping: any index, such as 7, is returned as is.
 */
package com.norvotia.followread.ui.player

private object IdentityIntMapper3 : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
