/*
 * Predicate that accepts only system message items not yet marked read.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.SysMessageItemDto

/**
 * Implementing the function type lets it be passed straight to filter.
 */
internal object SysMessageUnreadFilter : (SysMessageItemDto) -> Boolean {
    override fun invoke(it: SysMessageItemDto): Boolean {
        return !it.read
    }
}
