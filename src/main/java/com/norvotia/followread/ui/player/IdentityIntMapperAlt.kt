/*
 * Behaves like IdentityIntMapper: any Int is returned unchanged, e.g. -3 gives -3.
 */
package com.norvotia.followread.ui.player

internal class IdentityIntMapperAlt : (Int) -> Int {

    public override fun invoke(p1: Int) = p1
}
