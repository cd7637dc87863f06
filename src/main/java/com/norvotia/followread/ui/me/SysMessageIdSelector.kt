/*
 * Returns a message's id as a nullable Long, keeping the numeric type for callers that need it.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.SysMessageItemDto

internal object SysMessageIdSelector : (SysMessageItemDto) -> Long? {
    override fun invoke(it: SysMessageItemDto): Long? {
        return it.id
    }
}
