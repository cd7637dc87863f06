/*
 * Prefers a still-valid cached code and scans the clipboard only when the cache returns null;
 * nothing is cached here.
 */
package com.norvotia.followread.ui.invite

import android.content.Context

/**
 * 被邀请码采集入口：按"缓存 → 剪贴板 → 空"的顺序取值。
 */
object InviteCodeSource {
    fun resolve(context: Context): String? =
        InviteCodeCache.read(context) ?: InviteCodeClipboard.capture(context)
}
