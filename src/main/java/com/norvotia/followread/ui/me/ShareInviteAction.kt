/*
 * Shares the invite to a WeChat session as a webpage, using text from the DTO. Toasts report a
 * missing link or a failed share.
 */
package com.norvotia.followread.ui.me

import android.content.Context
import com.norvotia.followread.api.InviteSharePreviewDto
import com.norvotia.followread.ui.auth.WeChatShareManager
import com.norvotia.followread.ui.common.toastCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareInviteAction(
    private val dto: InviteSharePreviewDto,
    private val context: Context,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        val url = dto.shareUrl
        // Null, empty or whitespace-only URLs stop here with a toast, and no coroutine is
        // launched.
        if (url.isNullOrBlank()) {
            toastCenter(context, "暂无分享链接，请先复制邀请码")
            return
        }
        scope.launch {
            // A blank title or description from the DTO counts as missing, so the built-in default
            // text is used instead.
            val title = dto.shareTitle?.takeIf { it.isNotBlank() }
                ?: "邀请你来句刻学英语，一起自然习得"
            val desc = dto.shareDescription?.takeIf { it.isNotBlank() }
                ?: "可理解性输入，在情境中练习，助力英语启蒙"
            val r = WeChatShareManager.shareWebpageToSession(
                context = context,
                webpageUrl = url,
                title = title,
                description = desc,
            )
            // On success nothing is shown. On failure the error message is shown, or a generic
            // fallback when the message is null.
            r.onFailure { toastCenter(context, it.message ?: "分享失败") }
        }
    }
}
