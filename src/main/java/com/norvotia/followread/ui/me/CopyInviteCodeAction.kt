/*
 * Callback object that passes the DTO's invite code to copyPlain under a fixed label, then shows a
 * confirmation with toastCenter.
 */
package com.norvotia.followread.ui.me

import android.content.Context
import com.norvotia.followread.api.InviteSharePreviewDto
import com.norvotia.followread.ui.common.toastCenter

internal class CopyInviteCodeAction(
    private val context: Context,
    private val dto: InviteSharePreviewDto,
) : () -> Unit {
    override fun invoke() {
        copyPlain(context, "邀请码", dto.inviteCode)
        toastCenter(context, "邀请码已复制")
    }
}
