/*
 * Keeps a single invite code in private SharedPreferences, along with the time it was saved. save
 * normalizes its input through InviteCodeExtractor and overwrites the slot. read returns the code
 * only while its age is within the TTL, and deletes entries that are expired or dated in the
 * future. clear empties the whole preferences file.
 */
package com.norvotia.followread.ui.invite

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 被邀请码持久化，有效期 [DEFAULT_TTL_MS]。
 *
 * 设计要点：
 * - 单槽位最新优先：每次写入覆盖（用户多次点链接时取最近一次）
 * - TTL 只在读侧校验：`save` 写入时间戳，`read` 超过 [DEFAULT_TTL_MS] 视为过期并自动清除
 */
object InviteCodeCache {
    private const val TAG = "InviteCodeCache"
    private const val PREFS = "invite_code_cache"
    private const val KEY_CODE = "code"
    private const val KEY_SAVED_AT = "saved_at"

    /** 有效期 7 天 */
    const val DEFAULT_TTL_MS: Long = 7L * 24 * 60 * 60 * 1000

    /**
     * If rawCode is null, blank or holds no code, the stored entry is left as it is, not cleared;
     * apply() persists asynchronously.
     */
    fun save(context: Context, rawCode: String?) {
        val code = InviteCodeExtractor.extract(rawCode)
        if (code == null) {
            Log.d(TAG, "save skipped: invalid raw=$rawCode")
            return
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CODE, code)
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
        Log.i(TAG, "save ok code=$code")
    }

    fun read(context: Context, ttlMs: Long = DEFAULT_TTL_MS): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = prefs.getString(KEY_CODE, null)?.takeIf { it.isNotBlank() } ?: return null
        val savedAt = prefs.getLong(KEY_SAVED_AT, 0L)
        // A missing timestamp reads as 0, which yields null but, unlike expiry, does not delete
        // the stored code.
        if (savedAt <= 0L) return null
        val age = System.currentTimeMillis() - savedAt
        // A negative age means the clock is now earlier than savedAt. With the 7-day default of
        // 604,800,000 ms, an entry saved 604,800,001 ms ago is removed.
        if (age < 0L || age > ttlMs) {
            prefs.edit().remove(KEY_CODE).remove(KEY_SAVED_AT).apply()
            return null
        }
        return code
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
