/*
 * Callback object that passes the DTO's shareUrl to copyPlain under its own label, then shows a
 * confirmation with toastCenter.
 */
package com.norvotia.followread.ui.me

import android.content.Context
import com.norvotia.followread.api.InviteSharePreviewDto
import com.norvotia.followread.ui.common.toastCenter

internal class CopyShareLinkAction(
    private val context: Context,
    private val dto: InviteSharePreviewDto,
) : () -> Unit {
    override fun invoke() {
        copyPlain(context, "邀请链接", dto.shareUrl)
        toastCenter(context, "链接已复制")
    }
}
