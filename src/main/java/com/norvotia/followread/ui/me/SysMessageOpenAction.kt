/*
 * Opens a system message's action link. Missing or blank URLs are ignored. An http or https link
 * goes to the in-app web view callback along with a title. Any other scheme is sent to the system
 * as a view intent.
 */
package com.norvotia.followread.ui.me

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.BoxScope

import com.norvotia.followread.api.SysMessageItemDto
import com.norvotia.followread.ui.common.toastCenter

internal class SysMessageOpenAction(
    private val onOpenWebView: (String, String) -> Unit,
    private val scope: BoxScope,
    private val context: Context
) : (SysMessageItemDto) -> Unit {
    override fun invoke(item: SysMessageItemDto) {
        // Trimming first means a URL made only of spaces counts as empty and is skipped.
        val raw = item.actionUrl?.trim().orEmpty()
        if (raw.isEmpty()) return
        val isHttp = raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)
        if (isHttp) {
            // The title falls back to a fixed default when actionText is null or blank after
            // trimming.
            onOpenWebView(
                raw,
                item.actionText?.trim().orEmpty().ifEmpty { "消息详情" }
            )
            return
        }
        // Other schemes are handed to the system; a toast is shown if nothing can handle them.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(raw)).apply {
                // NEW_TASK is needed because the context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }.onFailure {
            toastCenter(context, "暂不支持该跳转链接")
        }
    }
}
