/*
 * Turns downloaded and total byte counts into a 0..1 fraction clamped to that range, then sends it
 * to the optional callback and to the shared import session.
 */
package com.norvotia.followread.ui.upload

import com.norvotia.followread.importsession.MaterialImportSession

/**
 * 下载进度回调，同时写入 [MaterialImportSession]。
 */
internal class BaiduDlinkDownloadProgress(
    private val onDownloadProgress: ((Float) -> Unit)?,
    private val filename: String,
) : (Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long) {
        // An unknown or zero total is skipped, which avoids dividing by zero.
        if (total <= 0) return
        val f = (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        onDownloadProgress?.invoke(f)
        MaterialImportSession.updateClient(
            null,
            filename.substringBeforeLast(".").takeIf { it.isNotBlank() },
            f,
            "导入中…",
        )
    }
}
