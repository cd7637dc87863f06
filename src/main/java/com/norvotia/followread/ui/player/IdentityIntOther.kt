/*
 * Another Int identity function object, where any input such as -3 comes back unchanged.
 */
package com.norvotia.followread.ui.player

private object IdentityIntOther : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }
}
