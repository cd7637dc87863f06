/*
 * Keeps the cast client's state in one private SharedPreferences file: a session token with its
 * expiry, a TLS public-key pin tied to a host, and the last TV host and port. Readers trim stored
 * strings and return empty when a key is absent. Writers trim their input and save with apply(),
 * so later reads in the same process see the new values at once while the disk write happens in
 * the background. setSecret, setSession and clearSession act on the token and expiry together.
 */
package com.norvotia.followread.ui.cast

import android.content.Context

object TvCastAuthStore {
    private const val PREF = "tv_cast_client_auth"
    private const val KEY_SECRET = "receiver_shared_secret"
    private const val KEY_EXPIRE_AT_MS = "cast_session_expire_at_ms"
    private const val KEY_TLS_PIN = "tv_tls_pubkey_sha256"
    private const val KEY_TLS_PIN_HOST = "tv_tls_pin_host"
    private const val KEY_LAST_TV_HOST = "last_tv_host"
    private const val KEY_LAST_TV_PORT = "last_tv_port"

    const val CAST_TOKEN_HEADER = "X-Cast-Token"

    fun getSecret(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_SECRET, null)
            ?.trim()
            .orEmpty()

    /**
     * Returns 0 when nothing is stored, which is also the value setSecret writes, so 0 cannot tell
     * a missing session from one saved without an expiry.
     */
    fun getExpireAtMs(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getLong(KEY_EXPIRE_AT_MS, 0L)

    fun setSession(context: Context, token: String, expireAtMs: Long) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SECRET, token.trim())
            .putLong(KEY_EXPIRE_AT_MS, expireAtMs)
            .apply()
    }

    fun getTlsPin(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_TLS_PIN, null)
            ?.trim()
            .orEmpty()

    fun getTlsPinHost(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_TLS_PIN_HOST, null)
            ?.trim()
            .orEmpty()

    /**
     * Host and pin go in one edit so they stay paired, and the hex is lowercased so "AB12" and
     * "ab12" are stored alike.
     */
    fun setTlsPin(context: Context, host: String, sha256Hex: String) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TLS_PIN_HOST, host.trim())
            .putString(KEY_TLS_PIN, sha256Hex.trim().lowercase())
            .apply()
    }

    fun getLastTvHost(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_LAST_TV_HOST, null)
            ?.trim()
            .orEmpty()

    /**
     * Falls back to 18080 when no device has been saved.
     */
    fun getLastTvPort(context: Context): Int =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_TV_PORT, 18080)

    fun setLastTvDevice(context: Context, host: String, port: Int) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_TV_HOST, host.trim())
            .putInt(KEY_LAST_TV_PORT, port)
            .apply()
    }

    /** 以 expireAtMs = 0 的会话保存密钥 */
    fun setSecret(context: Context, secret: String) {
        setSession(context, secret, 0L)
    }

    /**
     * Removes only the token and expiry; the TLS pin and last device remain.
     */
    fun clearSession(context: Context) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SECRET)
            .remove(KEY_EXPIRE_AT_MS)
            .apply()
    }
}
