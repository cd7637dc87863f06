/*
 * Turns a per-message key function into an index-based key lookup over the given message list.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.SysMessageItemDto

internal class SysMessageItemKey(
    private val key: (SysMessageItemDto) -> Any?,
    private val items: List<SysMessageItemDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
