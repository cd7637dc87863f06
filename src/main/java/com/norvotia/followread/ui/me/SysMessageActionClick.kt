/*
 * Binds one system message to a click callback, so a no-argument click handler can forward that
 * item.
 */
package com.norvotia.followread.ui.me

import com.norvotia.followread.api.SysMessageItemDto

internal class SysMessageActionClick(
    private val onActionClick: (SysMessageItemDto) -> Unit,
    private val item: SysMessageItemDto
) : () -> Unit {
    override fun invoke() {
        onActionClick(item)
    }
}
