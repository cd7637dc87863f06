/*
 * Decides whether casting can reuse the TV host and port last saved in TvCastAuthStore.
 * canQuickConnectRemembered checks, in order, the caller's reachability probe, a non-blank saved
 * secret and session readiness, and returns the endpoint only if all three pass.
 * hasReachableReceiver falls back to the caller's scan whenever the saved endpoint is missing or
 * fails the probe.
 */
package com.norvotia.followread.ui.cast

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 投屏「快速连接」编排：复用上次记录的 host+port。
 */
class CastConnectOrchestrator(private val appContext: Context) {

    fun rememberedEndpoint(defaultPort: Int = 18080): TvEndpoint? {
        val host = TvCastAuthStore.getLastTvHost(appContext).trim()
        if (host.isBlank()) return null
        // A saved port of zero or less is replaced by defaultPort, so a saved 0 yields 18080 when
        // the default argument is used.
        val port = TvCastAuthStore.getLastTvPort(appContext).takeIf { it > 0 } ?: defaultPort
        return TvEndpoint(host, port)
    }

    /**
     * 仅当 [probeHealth] 探测可达、已保存密钥且会话校验通过时返回上次端点，否则返回 null。
     * [probeHealth] 与会话校验均在 [Dispatchers.IO] 上执行。
     */
    suspend fun canQuickConnectRemembered(
        session: TvCastSession,
        probeHealth: (String, Int) -> Boolean,
    ): TvEndpoint? {
        val ep = rememberedEndpoint() ?: return null
        val ok = withContext(Dispatchers.IO) { probeHealth(ep.host, ep.port) }
        if (!ok) return null
        // Because this check follows the probe, an unreachable TV returns null without reading the
        // secret.
        if (TvCastAuthStore.getSecret(appContext).isBlank()) return null
        val good = withContext(Dispatchers.IO) {
            session.ensureSessionReadyForDevice(ep.host, ep.port)
        }
        if (!good) return null
        return ep
    }

    /** 上次记录的端点可达时直接返回 true，否则交由 [scanAny] 扫描。 */
    suspend fun hasReachableReceiver(
        port: Int,
        probeHealth: (String, Int) -> Boolean,
        scanAny: suspend (Int) -> Boolean,
    ): Boolean {
        val ep = rememberedEndpoint(port)
        if (ep != null) {
            val hb = withContext(Dispatchers.IO) { probeHealth(ep.host, ep.port) }
            if (hb) return true
        }
        return scanAny(port)
    }
}
