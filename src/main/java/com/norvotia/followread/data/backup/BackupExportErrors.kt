/*
 * Detects out-of-space failures anywhere in an exception's cause chain and wraps them in a single
 * user-facing out-of-space message. Other errors pass through unchanged.
 */
package com.norvotia.followread.data.backup

import android.system.ErrnoException
import android.system.OsConstants

/**
 * 判断异常链中是否包含「空间不足」类错误。
 */
fun Throwable.isDiskFullCause(): Boolean {
    var cur: Throwable? = this
    while (cur != null) {
        // A match is either an ENOSPC errno or a message containing one of the listed phrases,
        // checked at each link of the cause chain.
        if (cur is ErrnoException && cur.errno == OsConstants.ENOSPC) return true
        val msg = cur.message.orEmpty()
        if (msg.contains("ENOSPC", ignoreCase = true) ||
            msg.contains("No space left", ignoreCase = true) ||
            msg.contains("no space", ignoreCase = true) ||
            msg.contains("空间不足")
        ) {
            return true
        }
        cur = cur.cause
    }
    return false
}

/**
 * 将原始异常转为对用户更友好的 [Throwable]（磁盘满时包一层说明与原始错误）。
 */
fun Throwable.toReadableBackupExportException(): Throwable {
    // The message from ensureWritableSpaceOrThrow itself matches isDiskFullCause. Returning it
    // here keeps it from being wrapped a second time.
    if (this is IllegalStateException && message?.contains("存储空间不足") == true) return this
    if (!isDiskFullCause()) return this
    return IllegalStateException(
        "存储空间不足，备份未能完成。请清理空间或删减「导入缓存」后重试。",
        this,
    )
}
