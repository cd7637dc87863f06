/*
 * Scans every item of the system clipboard's primary clip and returns the first invite code that
 * InviteCodeExtractor finds. It yields null when there is no clipboard service, no clip or no
 * match, and also when anything throws, since every Throwable is caught.
 */
package com.norvotia.followread.ui.invite

import android.content.ClipboardManager
import android.content.Context
import android.util.Log

/**
 * 静默读取系统剪贴板，尝试提取 10 位被邀请码。
 *
 * 约定：
 * - 先 `hasPrimaryClip()`，再 `primaryClip`，逐项 `getItemAt(i).coerceToText(context)`，返回首个命中
 * - **不把**原始剪贴板文本写入日志
 * - 读取失败返回 null
 */
object InviteCodeClipboard {
    private const val TAG = "InviteCodeClipboard"

    fun capture(context: Context): String? {
        return try {
            val cm = context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return null
            if (!cm.hasPrimaryClip()) return null
            val clip = cm.primaryClip ?: return null
            for (i in 0 until clip.itemCount) {
                // Items with no text form are skipped, so a later item in the same clip can still
                // match.
                val text = clip.getItemAt(i).coerceToText(context)?.toString() ?: continue
                InviteCodeExtractor.extract(text)?.let { return it }
            }
            null
        } catch (t: Throwable) {
            // 只记录异常信息，不记录剪贴板原文
            Log.d(TAG, "capture failed: ${t.message}")
            null
        }
    }
}
