/*
 * Returns a message's id as an untyped key for functions that expect Any?.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.SysMessageItemDto

internal object SysMessageIdKey : (SysMessageItemDto) -> Any? {
    override fun invoke(it: SysMessageItemDto): Any? {
        return it.id
    }
}
