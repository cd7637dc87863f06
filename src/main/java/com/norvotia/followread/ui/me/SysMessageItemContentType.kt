/*
 * Turns a per-message content-type function into an index-based one by first looking up the
 * message at that index.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.SysMessageItemDto

internal class SysMessageItemContentType(
    private val contentType: (SysMessageItemDto) -> Any?,
    private val items: List<SysMessageItemDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
