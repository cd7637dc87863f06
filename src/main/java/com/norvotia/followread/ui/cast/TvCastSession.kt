/*
 * Controls a TV receiver over HTTP: pairing, starting a session or playback, remote commands and
 * status polling. Control requests go through postJsonWithBody, getJson or the same loop inside
 * getPlaybackStatus. These refresh the stored cast token when it is near expiry and send it as
 * X-Cast-Token. On a 403 they refresh once and retry before clearing the session and throwing
 * TvCastSessionExpiredException. Non-http sources are published on a local media server and turned
 * into a URL built from the phone's IP. sessionInit or connectAndPlay must succeed first, because
 * they record the endpoint that later commands read; stop clears it and shuts the server.
 */
package com.norvotia.followread.ui.cast

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.wifi.WifiManager
import android.text.format.Formatter
import android.util.Log
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings
import com.norvotia.followread.data.SegmentIllustrationStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the Wi-Fi IPv4 address and formats it as a dotted string. It returns null when the Wi-Fi
 * service is unavailable, connection info is missing, or the reported address is 0.
 */
internal fun getLocalIpOrNull(context: Context): String? {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: return null
    val rawIp = wifiManager.connectionInfo?.ipAddress ?: 0
    if (rawIp == 0) return null
    return Formatter.formatIpAddress(rawIp)
}

/**
 * Returns the local address the system would route through to reach targetHost. It returns null on
 * any exception (unresolvable host, no route) and when that address is blank or 0.0.0.0.
 */
internal fun getRouteLocalIpOrNull(targetHost: String): String? {
    return try {
        DatagramSocket().use { socket ->
            // Connecting a UDP socket sends nothing; it only selects the local address routed to targetHost.
            socket.connect(InetAddress.getByName(targetHost), 18080)
            val ip = socket.localAddress?.hostAddress
            if (ip.isNullOrBlank() || ip == "0.0.0.0") null else ip
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Holds one casting session's TV endpoint, the cached local stream URL and the local media server.
 * Only the token refresh is serialised, through sessionRefreshLock; the other mutable fields are
 * plain vars with no locking.
 */
class TvCastSession(
    private val context: Context
) {
    private companion object {
        // 距会话到期不足该时长时，在请求前提前刷新
        const val REFRESH_LEAD_MS = 5 * 60_000L
        // 上传到 TV 的插图最大边长
        const val ILLUSTRATION_MAX_SIDE_PX = 1280
        /**
         * JPEG quality on the 0 to 100 scale passed to Bitmap.compress for illustrations.
         */
        const val ILLUSTRATION_JPEG_QUALITY = 82
    }

    private val tag = "TvCastSession"

    /**
     * Parsed from /cast/pair/info. A missing tvName becomes "TV" and missing deviceId or
     * certPublicSha256 become empty strings.
     */
    data class PairInfo(
        val tvName: String,
        val deviceId: String,
        val certPublicSha256: String
    )

    /**
     * Every result from prepareMainVideoCache has ready and usedFallbackStream set to opposite
     * values; message is user-facing text.
     */
    data class CachePrepareResult(
        val ready: Boolean,
        val usedFallbackStream: Boolean,
        val message: String
    )

    /**
     * Built by getPlaybackStatus, which clamps currentPositionMs to at least 0 and keeps
     * oneShotEndMs only while oneShotActive is true.
     */
    data class TvPlaybackStatus(
        val isPlaying: Boolean,
        val currentPositionMs: Long,
        val oneShotActive: Boolean,
        // 一次性片段播放结束位置（毫秒）。无一次性任务时为 null。
        val oneShotEndMs: Long?
    )

    /**
     * mime is null for http(s) URLs passed through unchanged and set for streams published from
     * the local server.
     */
    private data class PlayableSource(
        val url: String,
        val mime: String?
    )

    /**
     * connectedHost and connectedPort are set only after a successful sessionInit or
     * connectAndPlay post and cleared by stop. Commands either skip silently or throw when either
     * is null.
     */
    private var connectedHost: String? = null
    private var connectedPort: Int? = null
    /**
     * One-entry cache for buildTvPlayable, keyed by TV host, source path and current secret. A
     * change in any of the three republishes the stream.
     */
    private var cachedLocalSourceKey: String? = null
    private var cachedLocalPlayable: PlayableSource? = null
    /**
     * Created lazily on the first local source and reused until stop.
     */
    private var localServer: LocalMediaHttpServer? = null

    private val unsafeTrustManager = object : X509TrustManager {
        override fun checkClientTrusted(x509: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(x509: Array<out X509Certificate>?, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    private val unsafeSslSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(unsafeTrustManager), SecureRandom())
    }.socketFactory
    private val unsafeHostnameVerifier = HostnameVerifier { _, _ -> true }

    /**
     * Walks the current stack to the first frame whose class name does not contain "TvCastSession"
     * and formats it as Class.method:line for logs, or "unknown" if there is none. The substring
     * match also skips this class's nested and lambda classes.
     */
    private fun callerHint(): String {
        val stack = Throwable().stackTrace
        val caller = stack.firstOrNull { frame ->
            !frame.className.contains("TvCastSession")
        }
        return if (caller == null) {
            "unknown"
        } else {
            "${caller.className.substringAfterLast('.')}.${caller.methodName}:${caller.lineNumber}"
        }
    }

    /**
     * One shared client for every TV call. Its 5 s connect and 8 s read/write timeouts bound how
     * long the blocking execute calls below can hang.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS) // 连接超时 5s
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .sslSocketFactory(unsafeSslSocketFactory, unsafeTrustManager)
        .hostnameVerifier(unsafeHostnameVerifier)
        .build()

    /**
     * Serialises the check-then-refresh in ensureCastSessionBlocking, ensureSessionReadyForDevice
     * and tryRefreshAfterUnauthorized. A waiter re-reads the store under the lock and skips a
     * refresh another caller just completed.
     */
    private val sessionRefreshLock = Any()

    /**
     * Builds one JSON payload holding every segment, the compressed illustrations, playback
     * settings and the media to play, and posts it to /cast/session/init. It returns a status
     * message only when the post succeeds; HTTP and expired-session errors propagate.
     */
    suspend fun sessionInit(
        host: String,
        port: Int,
        playUrl: String,
        materialPublicId: String? = null,
        cacheKey: String?,
        positionMs: Long,
        segments: List<Segment>,
        coreAnalysis: CoreAnalysisResponse?,
        settings: PlaybackSettings,
        textDisplayMode: Int,
        initialSegmentIndex: Int,
        autoPlay: Boolean = true
    ): String = withContext(Dispatchers.IO) {
        val source = buildTvPlayable(playUrl, host)
        // Illustrations load only for a non-blank materialPublicId; otherwise the map is empty and
        // no segment gets an asset.
        val illustrationUrisBySegment = materialPublicId
            ?.takeIf { it.isNotBlank() }
            ?.let { publicId -> SegmentIllustrationStore(context.applicationContext).getMaterialMap(publicId) }
            .orEmpty()

        val payloadSegments = JSONArray()
        val illustrationAssets = JSONArray()
        // Each segment's translation is the first coreAnalysis sentence with a matching segmentId,
        // found by a linear search, so cost grows with segments times sentences. A missing
        // translation is sent as JSON null rather than omitted.
        segments.forEach { segment ->
            val translation = coreAnalysis?.sentences?.firstOrNull { it.segmentId == segment.id }?.translationZh
            // An unreadable illustration yields null, so that segment is sent without an asset
            // while the others still go.
            val illustrationBase64 = illustrationUrisBySegment[segment.id]?.let { uri ->
                buildCompressedIllustrationBase64(uri)
            }
            payloadSegments.put(
                JSONObject()
                    .put("id", segment.id)
                    .put("seq", segment.seq)
                    .put("text", segment.text)
                    .put("startSec", segment.startSec)
                    .put("endSec", segment.endSec)
                    .put("isNotProficient", segment.isNotProficient)
                    .put("translationZh", translation ?: JSONObject.NULL)
            )
            if (illustrationBase64 != null) {
                illustrationAssets.put(
                    JSONObject()
                        .put("segmentId", segment.id)
                        .put("mimeType", "image/jpeg")
                        .put("dataBase64", illustrationBase64)
                )
            }
        }

        // initialSegmentIndex and positionMs are clamped to at least 0 (for example -1 becomes 0);
        // the settings are forwarded as given.
        val payload = JSONObject()
            .put("segments", payloadSegments)
            .put("illustrationAssets", illustrationAssets)
            .put(
                "playback",
                JSONObject()
                    .put("loopMode", settings.loopMode)
                    .put("loopInterval", settings.loopInterval)
                    .put("speed", settings.speed)
                    .put("repeatCount", settings.repeatCount)
                    .put("textMode", settings.textMode)
            )
            .put("textDisplayMode", textDisplayMode)
            .put("initialSegmentIndex", initialSegmentIndex.coerceAtLeast(0))
            .put(
                "play",
                JSONObject()
                    .put("url", source.url)
                    .put("mimeType", source.mime ?: JSONObject.NULL)
                    .put("cacheKey", cacheKey ?: JSONObject.NULL)
                    .put("positionMs", positionMs.coerceAtLeast(0L))
                    .put("autoPlay", autoPlay)
            )

        Log.i(tag, "sessionInit: tv=$host:$port, segments=${segments.size}, ${redact(source.url)}")
        // The endpoint is recorded only after this post returns. If it throws, connectedHost and
        // connectedPort keep their previous values.
        postJson("${tvBaseUrl(host, port)}/cast/session/init", payload.toString())
        connectedHost = host
        connectedPort = port
        "已连接 TV：$host:$port"
    }

    /**
     * Reads /cast/pair/info without an X-Cast-Token header and without the pre-refresh step. A
     * non-2xx status throws, and so does a body that is not a JSON object.
     */
    suspend fun pairInfo(host: String, port: Int): PairInfo = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${tvBaseUrl(host, port)}/cast/pair/info")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            verifyTvTlsPeer("${tvBaseUrl(host, port)}/cast/pair/info", resp)
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val root = JSONObject(resp.body?.string().orEmpty())
            PairInfo(
                tvName = root.optString("tvName", "TV"),
                deviceId = root.optString("deviceId", ""),
                certPublicSha256 = root.optString("certPublicSha256", "")
            )
        }
    }

    /**
     * Returns the token and expireAtMs from the bind response without storing them; missing fields
     * come back as an empty token and 0. A whitespace-only PIN is rejected before any request, and
     * like pairInfo this call skips withCastAuth and refresh.
     */
    suspend fun bindWithPin(host: String, port: Int, pin: String): Pair<String, Long> = withContext(Dispatchers.IO) {
        // PIN 为空时不发起配对，立即返回失败
        val secret = pin.trim()
        if (secret.isBlank()) {
            throw IllegalStateException("TV 未配置配对验证信息，请重启 TV 应用后重试")
        }
        val payload = JSONObject().put("pin", secret).toString()
        val req = Request.Builder()
            .url("${tvBaseUrl(host, port)}/cast/pair/bind")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            verifyTvTlsPeer("${tvBaseUrl(host, port)}/cast/pair/bind", resp)
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val root = JSONObject(resp.body?.string().orEmpty())
            val token = root.optString("token", "")
            val expireAtMs = root.optLong("expireAtMs", 0L)
            token to expireAtMs
        }
    }

    suspend fun prepareMainVideoCache(
        host: String,
        port: Int,
        playUrl: String,
        cacheKey: String,
        timeoutMs: Long = 60_000
    ): CachePrepareResult = withContext(Dispatchers.IO) {
        val source = buildTvPlayable(playUrl, host)
        // maxCacheBytes is 500 × 1024 × 1024 = 524,288,000 bytes.
        val createBody = JSONObject()
            .put("url", source.url)
            .put("cacheKey", cacheKey)
            .put("maxCacheBytes", 500L * 1024L * 1024L)
            .toString()
        val createResp = postJsonWithBody(
            "${tvBaseUrl(host, port)}/cast/cache/prepare",
            createBody
        )
        val createObj = JSONObject(createResp)
        val taskId = createObj.optString("taskId", "")
        // A missing or blank taskId becomes a fallback result instead of an exception. HTTP errors
        // from the create call still throw.
        if (taskId.isBlank()) {
            return@withContext CachePrepareResult(
                ready = false,
                usedFallbackStream = true,
                message = "TV 预加载任务创建失败，回退网络流"
            )
        }

        val start = System.currentTimeMillis()
        // The elapsed check runs before each poll. With the 60 000 ms default and 350 ms sleeps,
        // there are at most 172 polls (t = 0 to 59 850 ms), fewer because each request also takes
        // time, and the last one may finish after timeoutMs.
        while (System.currentTimeMillis() - start < timeoutMs) {
            val statusResp = getJson("${tvBaseUrl(host, port)}/cast/cache/status?taskId=$taskId")
            val statusObj = JSONObject(statusResp)
            val ready = statusObj.optBoolean("ready", false)
            val failed = statusObj.optBoolean("failed", false)
            // ready is checked before failed, so a status with both set counts as ready.
            if (ready) {
                return@withContext CachePrepareResult(
                    ready = true,
                    usedFallbackStream = false,
                    message = "TV 预加载完成"
                )
            }
            if (failed) {
                return@withContext CachePrepareResult(
                    ready = false,
                    usedFallbackStream = true,
                    message = statusObj.optString("message", "TV 预加载失败，回退网络流")
                )
            }
            // Blocks the current IO-dispatcher thread between polls.
            Thread.sleep(350)
        }
        CachePrepareResult(
            ready = false,
            usedFallbackStream = true,
            message = "TV 预加载超时，回退网络流"
        )
    }

    /**
     * Posts only the media to /cast/play, with no segments or settings, and records the endpoint
     * once the post succeeds. A negative positionMs is sent as 0.
     */
    suspend fun connectAndPlay(
        host: String,
        port: Int,
        playUrl: String,
        positionMs: Long,
        autoPlay: Boolean
    ): String = withContext(Dispatchers.IO) {
        val source = buildTvPlayable(playUrl, host)
        Log.i(
            tag,
            "connectAndPlay: source=${describeSource(playUrl)}, tvUrl=${redact(source.url)}, mime=${source.mime ?: "unknown"}, pos=$positionMs, autoPlay=$autoPlay"
        )
        val payload = JSONObject()
            .put("url", source.url)
            .put("mimeType", source.mime ?: JSONObject.NULL)
            .put("positionMs", positionMs.coerceAtLeast(0))
            .put("autoPlay", autoPlay)
            .toString()
        postJson("${tvBaseUrl(host, port)}/cast/play", payload)
        connectedHost = host
        connectedPort = port
        "已连接 TV：$host:$port"
    }

    /**
     * Posts an empty JSON object. With no connected TV, sendJson returns without a request, so
     * this does nothing.
     */
    suspend fun pause() {
        Log.i(tag, "pause: send /cast/pause caller=${callerHint()}")
        sendSimple("/cast/pause")
    }

    suspend fun resume() {
        Log.i(tag, "resume: send /cast/resume caller=${callerHint()}")
        sendSimple("/cast/resume")
    }

    /**
     * Unlike pause, this throws IllegalStateException when no endpoint is recorded, and it always
     * asks the TV to auto-play.
     */
    suspend fun playFromCurrent(playUrl: String, positionMs: Long) {
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: error("TV 未连接".toString())
            val port = connectedPort ?: error("TV 未连接".toString())
            val source = buildTvPlayable(playUrl, host)
            Log.i(
                tag,
                "playFromCurrent: source=${describeSource(playUrl)}, tvUrl=${redact(source.url)}, mime=${source.mime ?: "unknown"}, pos=$positionMs"
            )
            val payload = JSONObject()
                .put("url", source.url)
                .put("mimeType", source.mime ?: JSONObject.NULL)
                .put("positionMs", positionMs.coerceAtLeast(0))
                .put("autoPlay", true)
                .toString()
            postJson("${tvBaseUrl(host, port)}/cast/play", payload)
        }
    }

    /**
     * The stop request goes out first, while the endpoint is still known. If it throws, nothing
     * below runs, so the state stays set and the local server keeps running.
     */
    suspend fun stop() {
        sendSimple("/cast/stop")
        connectedHost = null
        connectedPort = null
        cachedLocalSourceKey = null
        cachedLocalPlayable = null
        // Stopping the server makes any published stream URL unusable; clearing the cache fields
        // above makes the next local source publish again.
        localServer?.stop()
        localServer = null
    }

    /**
     * Negative positions are clamped, so -500 is sent as 0. Like every sendJson call, this does
     * nothing when disconnected.
     */
    suspend fun seek(positionMs: Long) {
        val normalizedPos = positionMs.coerceAtLeast(0)
        Log.i(tag, "seek: send /cast/seek positionMs=$normalizedPos caller=${callerHint()}")
        sendJson("/cast/seek", JSONObject().put("positionMs", normalizedPos).toString())
    }

    suspend fun navigatePrev(): Long? {
        Log.i(tag, "navigatePrev: send /cast/nav action=prev caller=${callerHint()}")
        return navigate("prev")
    }

    suspend fun navigateNext(): Long? {
        Log.i(tag, "navigateNext: send /cast/nav action=next caller=${callerHint()}")
        return navigate("next")
    }

    /**
     * Returns the TV's new position, or null when the reply lacks positionMs, holds a negative
     * one, or is not JSON. Unlike seek, it throws when no endpoint is recorded.
     */
    private suspend fun navigate(action: String): Long? = withContext(Dispatchers.IO) {
        val host = connectedHost ?: error("TV 未连接".toString())
        val port = connectedPort ?: error("TV 未连接".toString())
        val body = JSONObject().put("action", action).toString()
        val resp = postJsonWithBody("${tvBaseUrl(host, port)}/cast/nav", body)
        val newPos = runCatching { JSONObject(resp).optLong("positionMs", -1L) }.getOrDefault(-1L)
        if (newPos < 0L) null else newPos
    }

    /**
     * endMs is raised to startMs when smaller, so start 5000 with end 4000 is sent as 5000 and
     * 5000.
     */
    suspend fun playSegment(startMs: Long, endMs: Long, autoPauseAtEnd: Boolean = true) {
        sendJson(
            "/cast/play/segment",
            JSONObject()
                .put("startMs", startMs.coerceAtLeast(0))
                .put("endMs", endMs.coerceAtLeast(startMs))
                .put("autoPauseAtEnd", autoPauseAtEnd)
                .toString()
        )
    }

    /**
     * audioUrl goes through buildTvPlayable, so a local recording path is published on the local
     * server and replaces the cached stream entry.
     */
    suspend fun playSegmentWithDub(
        startMs: Long,
        endMs: Long,
        audioUrl: String,
        autoPauseAtEnd: Boolean = true
    ) {
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: error("TV 未连接".toString())
            val source = buildTvPlayable(audioUrl, host)
            val payload = JSONObject()
                .put("startMs", startMs.coerceAtLeast(0))
                .put("endMs", endMs.coerceAtLeast(startMs))
                .put("audioUrl", source.url)
                .put("audioMimeType", source.mime ?: JSONObject.NULL)
                .put("autoPauseAtEnd", autoPauseAtEnd)
                .toString()
            sendJson("/cast/play/segment/dub", payload)
        }
    }

    /**
     * Entries are trimmed and blank ones dropped, so ["a.m4a", " ", "b.m4a"] sends two audios,
     * while a list with no usable entry throws. Each local entry goes through buildTvPlayable,
     * whose one-entry cache keeps only the last published source.
     */
    suspend fun playDubPlaylist(
        startMs: Long,
        endMs: Long,
        audioUrls: List<String>,
        autoPauseAtEnd: Boolean = true
    ) {
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: error("TV 未连接".toString())
            val sources = audioUrls
                .mapNotNull { it.trim().takeIf { v -> v.isNotBlank() } }
                .map { buildTvPlayable(it, host) }
            if (sources.isEmpty()) error("录音列表为空".toString())
            val arr = JSONArray()
            sources.forEach { source ->
                arr.put(
                    JSONObject()
                        .put("audioUrl", source.url)
                        .put("audioMimeType", source.mime ?: JSONObject.NULL)
                )
            }
            val payload = JSONObject()
                .put("startMs", startMs.coerceAtLeast(0))
                .put("endMs", endMs.coerceAtLeast(startMs))
                .put("audios", arr)
                .put("autoPauseAtEnd", autoPauseAtEnd)
                .toString()
            sendJson("/cast/play/dub/playlist", payload)
        }
    }

    /**
     * The flags are stored before sending, so sendSubtitleUpdate honours them even when
     * disconnected or when the post fails. fontScale is clamped to 0.8..1.8 (2.0 becomes 1.8) and
     * textDisplayMode to 0..3.
     */
    suspend fun sendSubtitleConfig(
        enabled: Boolean,
        showTranslation: Boolean,
        fontScale: Double = 1.0,
        textDisplayMode: Int = 2
    ) {
        subtitleEnabled = enabled
        subtitleShowTranslation = showTranslation
        val payload = JSONObject()
            .put("enabled", enabled)
            .put("showTranslation", showTranslation)
            .put("fontScale", fontScale.coerceIn(0.8, 1.8))
            .put("textDisplayMode", textDisplayMode.coerceIn(0, 3))
            .toString()
        sendJson("/cast/subtitle/config", payload)
    }

    /**
     * Does nothing when disconnected; speed is forwarded as the given string.
     */
    suspend fun sendPlaybackSpeed(speed: String) {
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: return@withContext
            val port = connectedPort ?: return@withContext
            val payload = JSONObject().put("speed", speed).toString()
            postJson("${tvBaseUrl(host, port)}/cast/playback/speed", payload)
        }
    }

    /**
     * Sends loop and text settings without speed, which sendPlaybackSpeed carries separately. Does
     * nothing when disconnected.
     */
    suspend fun sendPlaybackConfig(settings: PlaybackSettings) {
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: return@withContext
            val port = connectedPort ?: return@withContext
            val payload = JSONObject()
                .put("loopMode", settings.loopMode)
                .put("loopInterval", settings.loopInterval)
                .put("repeatCount", settings.repeatCount)
                .put("textMode", settings.textMode)
                .toString()
            postJson("${tvBaseUrl(host, port)}/cast/playback/config", payload)
        }
    }

    /**
     * seconds is clamped to 1..10, so 0 becomes 1 and 15 becomes 10. Does nothing when
     * disconnected.
     */
    suspend fun startTvCountdown(seconds: Int = 3) {
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: return@withContext
            val port = connectedPort ?: return@withContext
            val payload = JSONObject()
                .put("seconds", seconds.coerceIn(1, 10))
                .toString()
            postJson("${tvBaseUrl(host, port)}/cast/countdown", payload)
        }
    }

    /** 设置 TV 主视频音轨是否静音。 */
    suspend fun setMainAudioMuted(muted: Boolean) {
        // Does nothing when no endpoint is recorded.
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: return@withContext
            val port = connectedPort ?: return@withContext
            postJson(
                "${tvBaseUrl(host, port)}/cast/audio/main",
                JSONObject().put("muted", muted).toString()
            )
        }
    }

    /**
     * Clears the TV subtitle when there is no segment, when mode is 3, or when subtitles are
     * disabled. Mode 1 blanks the main text, and mode 0 or a disabled translation drops it.
     * Putting null removes the translation key from the JSON, so mode 2 with translation on sends
     * both fields.
     */
    suspend fun sendSubtitleUpdate(current: Segment?, translation: String?, textDisplayMode: Int) {
        if (current == null || textDisplayMode == 3 || !subtitleEnabled) {
            sendSimple("/cast/subtitle/clear")
            return
        }
        val mainText = if (textDisplayMode == 1) "" else current.text
        val trans = if (textDisplayMode == 0) null else translation
        val payload = JSONObject()
            .put("text", mainText)
            .put("translation", if (subtitleShowTranslation) trans else null)
            .toString()
        sendJson("/cast/subtitle/update", payload)
    }

    /**
     * Default to true until sendSubtitleConfig changes them.
     */
    private var subtitleEnabled: Boolean = true
    private var subtitleShowTranslation: Boolean = true

    /**
     * Only reports whether an endpoint is recorded; it makes no network check.
     */
    fun isConnected(): Boolean = connectedHost != null && connectedPort != null

    /**
     * Performs a GET with the same pre-refresh and one-retry-on-403 flow as getJson, then parses
     * the status. Missing fields default to not playing, position 0 and no one-shot.
     */
    suspend fun getPlaybackStatus(): TvPlaybackStatus = withContext(Dispatchers.IO) {
        val host = connectedHost ?: error("TV 未连接".toString())
        val port = connectedPort ?: error("TV 未连接".toString())
        val url = "${tvBaseUrl(host, port)}/cast/status"
        ensureCastSessionBlocking(url)
        repeat(2) { attempt ->
            val req = Request.Builder()
                .url(url)
                .withCastAuth()
                .get()
                .build()
            val parsed = client.newCall(req).execute().use { resp ->
                verifyTvTlsPeer(url, resp)
                if (resp.code == 403) {
                    val refreshed = tryRefreshAfterUnauthorized(url, req.header("X-Cast-Token"))
                    // On the first attempt, a successful refresh yields null so the loop retries
                    // with the new token. Any other 403 clears the stored session and throws.
                    return@use if (attempt == 0 && refreshed) {
                        null
                    } else {
                        handleCastUnauthorized()
                        throw TvCastSessionExpiredException()
                    }
                }
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                val root = JSONObject(resp.body?.string().orEmpty())
                val isPlaying = root.optBoolean("isPlaying", false)
                val currentPos = root.optLong("currentPositionMs", 0L).coerceAtLeast(0L)
                val oneShotActive = root.optBoolean("oneShotActive", false)
                // Only a non-negative number is kept; JSON null, a string or a negative value
                // become null.
                val oneShotEndMs = root.opt("oneShotEndMs").let { value ->
                    when (value) {
                        is Number -> value.toLong().takeIf { it >= 0L }
                        JSONObject.NULL -> null
                        else -> null
                    }
                }
                Log.i(
                    tag,
                    "getPlaybackStatus: isPlaying=$isPlaying, currentPositionMs=$currentPos, " +
                        "oneShotActive=$oneShotActive, oneShotEndMs=$oneShotEndMs"
                )
                TvPlaybackStatus(
                    isPlaying = isPlaying,
                    currentPositionMs = currentPos,
                    oneShotActive = oneShotActive,
                    oneShotEndMs = if (oneShotActive) oneShotEndMs else null
                )
            }
            if (parsed != null) return@withContext parsed
        }
        throw TvCastSessionExpiredException()
    }

    /**
     * Blocking check on the caller's thread. It returns false when no secret is stored, true while
     * expireAtMs is still in the future (with no five-minute lead), and otherwise refreshes under
     * the lock after re-checking. A network exception from the refresh propagates rather than
     * returning false.
     */
    fun ensureSessionReadyForDevice(host: String, port: Int): Boolean {
        val appCtx = context.applicationContext
        if (TvCastAuthStore.getSecret(appCtx).trim().isBlank()) {
            Log.w(tag, "ensureSessionReadyForDevice: token missing for $host:$port")
            return false
        }
        val now = System.currentTimeMillis()
        val exp = TvCastAuthStore.getExpireAtMs(appCtx)
        if (exp > now) {
            Log.i(tag, "ensureSessionReadyForDevice: token valid for $host:$port, exp=$exp, now=$now")
            return true
        }
        Log.i(tag, "ensureSessionReadyForDevice: token expired for $host:$port, exp=$exp, now=$now, try refresh")
        synchronized(sessionRefreshLock) {
            val secretNow = TvCastAuthStore.getSecret(appCtx).trim()
            if (secretNow.isBlank()) {
                Log.w(tag, "ensureSessionReadyForDevice: token cleared before refresh")
                return false
            }
            val exp2 = TvCastAuthStore.getExpireAtMs(appCtx)
            if (exp2 > System.currentTimeMillis()) {
                Log.i(tag, "ensureSessionReadyForDevice: refreshed by other request, exp=$exp2")
                return true
            }
            val refreshed = refreshSessionBlocking(host, port)
            if (!refreshed) {
                Log.e(tag, "ensureSessionReadyForDevice: refresh failed for $host:$port, clear session")
                // A failed refresh clears the stored session, so later requests go out without a
                // token.
                handleCastUnauthorized()
            } else {
                Log.i(tag, "ensureSessionReadyForDevice: refresh success for $host:$port")
            }
            return refreshed
        }
    }

    private suspend fun sendSimple(path: String) {
        sendJson(path, "{}")
    }

    /**
     * Every control command funnels through here. When either endpoint field is null it returns
     * without a request or an error.
     */
    private suspend fun sendJson(path: String, json: String) {
        withContext(Dispatchers.IO) {
            val host = connectedHost ?: return@withContext
            val port = connectedPort ?: return@withContext
            postJson("${tvBaseUrl(host, port)}$path", json)
        }
    }

    /**
     * Sends the request and discards the reply body.
     */
    private fun postJson(url: String, jsonBody: String) {
        postJsonWithBody(url, jsonBody)
    }

    /**
     * Refreshes the token first if it is near expiry, then tries at most twice. A 403 on the first
     * attempt with a successful refresh retries; any other 403 clears the session and throws
     * TvCastSessionExpiredException. On success it returns the body, empty if there is none.
     */
    private fun postJsonWithBody(url: String, jsonBody: String): String {
        ensureCastSessionBlocking(url)
        repeat(2) { attempt ->
            val req = Request.Builder()
                .url(url)
                // 每次请求使用独立短连接，不复用 keep-alive 连接
                .header("Connection", "close")
                .withCastAuth()
                .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val result = client.newCall(req).execute().use { resp ->
                verifyTvTlsPeer(url, resp)
                if (resp.code == 403) {
                    val refreshed = tryRefreshAfterUnauthorized(url, req.header("X-Cast-Token"))
                    return@use if (attempt == 0 && refreshed) {
                        null
                    } else {
                        handleCastUnauthorized()
                        throw TvCastSessionExpiredException()
                    }
                }
                // The error text is the body's JSON message field, else the raw body. A 500 with
                // {"message":"busy"} gives "HTTP 500: busy", and an empty body gives just "HTTP
                // 500".
                if (!resp.isSuccessful) {
                    val raw = resp.body?.string().orEmpty()
                    val msg = runCatching { JSONObject(raw).optString("message", raw) }.getOrDefault(raw)
                    throw IllegalStateException("HTTP ${resp.code}${if (msg.isBlank()) "" else ": $msg"}")
                }
                resp.body?.string().orEmpty()
            }
            if (result != null) return result
        }
        throw TvCastSessionExpiredException()
    }

    /**
     * Same flow as postJsonWithBody but as a GET, without the Connection: close header.
     */
    private fun getJson(url: String): String {
        ensureCastSessionBlocking(url)
        repeat(2) { attempt ->
            val req = Request.Builder()
                .url(url)
                .withCastAuth()
                .get()
                .build()
            val result = client.newCall(req).execute().use { resp ->
                verifyTvTlsPeer(url, resp)
                if (resp.code == 403) {
                    val refreshed = tryRefreshAfterUnauthorized(url, req.header("X-Cast-Token"))
                    return@use if (attempt == 0 && refreshed) {
                        null
                    } else {
                        handleCastUnauthorized()
                        throw TvCastSessionExpiredException()
                    }
                }
                if (!resp.isSuccessful) {
                    val raw = resp.body?.string().orEmpty()
                    val msg = runCatching { JSONObject(raw).optString("message", raw) }.getOrDefault(raw)
                    throw IllegalStateException("HTTP ${resp.code}${if (msg.isBlank()) "" else ": $msg"}")
                }
                resp.body?.string().orEmpty()
            }
            if (result != null) return result
        }
        throw TvCastSessionExpiredException()
    }

    private fun httpHostPortFromUrl(url: String): Pair<String, Int>? {
        return runCatching {
            val u = URI.create(url)
            val h = u.host ?: return null
            val p = if (u.port >= 0) u.port else if (u.scheme.equals("https", true)) 443 else 80
            h to p
        }.getOrNull()
    }

    /** 无 token 跳过；距到期不足 [REFRESH_LEAD_MS] 时在请求前换票 */
    private fun ensureCastSessionBlocking(url: String) {
        val (host, port) = httpHostPortFromUrl(url) ?: return
        val secretProbe = TvCastAuthStore.getSecret(context).trim()
        if (secretProbe.isEmpty()) return
        val now = System.currentTimeMillis()
        val exp = TvCastAuthStore.getExpireAtMs(context)
        // An expiry of 0 always leads to a refresh. Otherwise it refreshes within five minutes of
        // expiry: exp = now + 4 min refreshes, now + 6 min skips.
        if (exp > 0L && now + REFRESH_LEAD_MS < exp) return
        // Re-reads the store under the lock so a refresh just done by another caller is not
        // repeated.
        synchronized(sessionRefreshLock) {
            val secret2 = TvCastAuthStore.getSecret(context).trim()
            if (secret2.isEmpty()) return
            val now2 = System.currentTimeMillis()
            val exp2 = TvCastAuthStore.getExpireAtMs(context)
            if (exp2 > 0L && now2 + REFRESH_LEAD_MS < exp2) return
            // The result is ignored. If the refresh fails, the request still goes out with the old
            // token and relies on the 403 handling.
            refreshSessionBlocking(host, port)
        }
    }

    /**
     * Posts the current token to /cast/session/refresh. It succeeds only on a 2xx JSON reply with
     * ok true, a non-blank token and expireAtMs above 0, and returns false otherwise. Network
     * exceptions from execute are not caught.
     */
    private fun refreshSessionBlocking(host: String, port: Int): Boolean {
        val req = Request.Builder()
            .url("${tvBaseUrl(host, port)}/cast/session/refresh")
            .withCastAuth()
            .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return client.newCall(req).execute().use { resp ->
            verifyTvTlsPeer("${tvBaseUrl(host, port)}/cast/session/refresh", resp)
            if (resp.code == 403) return@use false
            if (!resp.isSuccessful) return@use false
            val root = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull() ?: return@use false
            if (!root.optBoolean("ok", false)) return@use false
            val token = root.optString("token", "")
            val expireAtMs = root.optLong("expireAtMs", 0L)
            if (token.isBlank() || expireAtMs <= 0L) return@use false
            val appCtx = context.applicationContext
            // The new secret changes buildTvPlayable's cache key, so the next local source is
            // republished with the new k parameter.
            TvCastAuthStore.setSession(appCtx, token, expireAtMs)
            localServer?.setCastGateSecret(token.trim())
            true
        }
    }

    /**
     * Decides whether a 403 deserves a retry. It returns false for an unparseable URL or when no
     * token is stored, and true without a network call when the stored token differs from the one
     * sent; otherwise it returns the refresh result.
     */
    private fun tryRefreshAfterUnauthorized(url: String, sentToken: String?): Boolean {
        val (host, port) = httpHostPortFromUrl(url) ?: return false
        return synchronized(sessionRefreshLock) {
            val current = TvCastAuthStore.getSecret(context).trim()
            if (current.isBlank()) {
                false
            } else if (sentToken != null && sentToken.trim() != current) {
                // Another call (the status poll) refreshed the session meanwhile: retry with its token, so the
                // session is refreshed once.
                true
            } else {
                refreshSessionBlocking(host, port)
            }
        }
    }

    /**
     * Clears the stored session and keeps the local server's gate secret in step with the cleared
     * store.
     */
    private fun handleCastUnauthorized() {
        val appCtx = context.applicationContext
        TvCastAuthStore.clearSession(appCtx)
        localServer?.setCastGateSecret("")
    }

    /**
     * The token is read when the request is built, so a retry after a refresh carries the new one.
     * No header is added when nothing is stored.
     */
    private fun Request.Builder.withCastAuth(): Request.Builder {
        val tk = TvCastAuthStore.getSecret(context).trim()
        if (tk.isNotEmpty()) header("X-Cast-Token", tk)
        return this
    }

    /**
     * http and https URLs pass through unchanged with no MIME type. Any other path or content URI
     * is published on the local server and turned into a URL on the phone's IP, and the result is
     * cached until the host, path or secret changes.
     */
    private fun buildTvPlayable(playUrl: String, tvHost: String): PlayableSource {
        if (playUrl.startsWith("http://") || playUrl.startsWith("https://")) {
            return PlayableSource(url = playUrl, mime = null)
        }

        val sourceKey = "$tvHost|$playUrl|${TvCastAuthStore.getSecret(context).trim()}"
        cachedLocalPlayable?.let { cached ->
            if (cachedLocalSourceKey == sourceKey) {
                Log.i(tag, "reuse local stream url: ${redact(cached.url)}")
                return cached
            }
        }

        val uri = when {
            playUrl.startsWith("file://") -> Uri.parse(playUrl)
            playUrl.startsWith("/") -> Uri.fromFile(File(playUrl))
            else -> Uri.parse(playUrl)
        }

        val server = localServer ?: startLocalServerFixedPort().also { localServer = it }
        val s = TvCastAuthStore.getSecret(context).trim()
        server.setCastGateSecret(s)
        // When the resolver reports no type, the MIME type is guessed from the extension. Length
        // is -1 when no descriptor is returned, and a missing file throws from
        // openAssetFileDescriptor before anything is published.
        val mime = context.contentResolver.getType(uri) ?: guessMimeFromPath(playUrl)
        val fd = context.contentResolver.openAssetFileDescriptor(uri, "r")
        val length = fd?.use { it.length } ?: -1L
        val token = server.publish(uri, mime, length)

        val localIpFromWifi = getLocalIpOrNull(context)
        val localIpFromRoute = getRouteLocalIpOrNull(tvHost)
        // 优先使用 WiFi 链路 IP，再回退到连接 TV 的路由本机 IP。
        val localIp = localIpFromWifi ?: localIpFromRoute
            ?: throw IllegalStateException("手机未连接 Wi-Fi".toString())
        val port = server.listeningPort
        Log.i(
            tag,
            "local stream published: uri=$uri, mime=$mime, len=$length, wifiIp=$localIpFromWifi, routeIp=$localIpFromRoute, useIp=$localIp, port=$port"
        )
        val urlBase = "http://$localIp:$port/stream/$token"
        val outUrl = if (s.isNotEmpty()) {
            "$urlBase?k=${URLEncoder.encode(s, "UTF-8")}"
        } else {
            urlBase
        }
        val out = PlayableSource(url = outUrl, mime = mime)
        // The cache is updated only after every step above succeeds, so a failure leaves the
        // previous entry in place.
        cachedLocalSourceKey = sourceKey
        cachedLocalPlayable = out
        return out
    }

    /** 仅对 https 请求校验：首次记录 TV 证书公钥的 SHA-256 十六进制指纹，之后指纹不一致则拒绝。 */
    private fun verifyTvTlsPeer(requestUrl: String, resp: Response) {
        // Skips the check when the URL has no parsable host or is not https.
        val expectedHost = runCatching { URI.create(requestUrl).host.orEmpty() }.getOrDefault("")
        if (expectedHost.isBlank()) return
        if (!requestUrl.startsWith("https://", ignoreCase = true)) return
        val handshake = resp.handshake ?: error("TV TLS 证书缺失")
        val cert = handshake.peerCertificates.firstOrNull() as? X509Certificate
            ?: error("TV TLS 证书缺失")
        val der = cert.publicKey.encoded
        // Hex of the SHA-256 over the public key's encoded bytes, 64 lowercase characters.
        val spkiHex = MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
        val appCtx = context.applicationContext
        val pinnedHost = TvCastAuthStore.getTlsPinHost(appCtx)
        val pinnedSpki = TvCastAuthStore.getTlsPin(appCtx)
        // Only one host's fingerprint is stored. If none is stored, or it belongs to a different
        // host, this fingerprint is recorded for the current host and accepted.
        if (pinnedSpki.isBlank() || !pinnedHost.equals(expectedHost, ignoreCase = true)) {
            // 首次握手记录公钥指纹，后续连接再校验
            TvCastAuthStore.setTlsPin(appCtx, expectedHost, spkiHex)
            return
        }
        // A mismatch throws IllegalStateException inside use, so the response is closed and the
        // calling request fails.
        if (!pinnedSpki.equals(spkiHex, ignoreCase = true)) {
            error("TV 证书已变化，请重新配对确认设备安全")
        }
    }

    /**
     * Starts the server on fixed port 19090 with the current secret. A bind failure, directly or
     * as the cause, gets its own message; any other failure is wrapped with its message.
     */
    private fun startLocalServerFixedPort(): LocalMediaHttpServer {
        return try {
            val sec = TvCastAuthStore.getSecret(context).trim()
            val server = LocalMediaHttpServer(context.applicationContext, 19090, sec)
            server.start(5000, false)
            server
        } catch (e: Exception) {
            if (e is BindException || e.cause is BindException) {
                throw IllegalStateException(
                    "本地流端口 19090 被占用，请重启应用后重试".toString(),
                    e
                )
            }
            throw IllegalStateException("启动本地流服务失败: ${e.message}".toString(), e)
        }
    }

    /**
     * Matches the extension case-insensitively, so "clip.WEBM" gives video/webm. Anything
     * unmatched, such as ".avi", falls back to video/mp4.
     */
    private fun guessMimeFromPath(path: String): String {
        val lower = path.lowercase()
        return when {
            // 音频
            lower.endsWith(".m4a") -> "audio/mp4"
            lower.endsWith(".mp3") -> "audio/mpeg"
            lower.endsWith(".aac") -> "audio/aac"
            lower.endsWith(".wav") -> "audio/wav"
            // 视频
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".m3u8") -> "application/x-mpegURL"
            lower.endsWith(".mpd") -> "application/dash+xml"
            lower.endsWith(".3gp") -> "video/3gpp"
            lower.endsWith(".mov") -> "video/quicktime"
            else -> "video/mp4"
        }
    }

    /**
     * Coarse source label used only in logs.
     */
    private fun describeSource(url: String): String {
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> "remote"
            url.startsWith("file://") || url.startsWith("/") -> "local-file"
            else -> "uri-like"
        }
    }

    private fun redact(url: String): String {
        if (!url.contains("/stream/")) return url
        return url.substringBefore("/stream/") + "/stream/{token}"
    }

    /**
     * Every TV endpoint URL is built as plain http on the given host and port.
     */
    private fun tvBaseUrl(host: String, port: Int): String = "http://$host:$port"

    /**
     * 将本地插图压缩为 JPEG 并编码为 Base64，减小会话初始化 JSON 的体积。
     */
    private fun buildCompressedIllustrationBase64(uri: Uri): String? {
        // Read failures and empty files yield null, so the segment is sent without an
        // illustration.
        val rawBytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return null
        if (rawBytes.isEmpty()) return null

        // The first decode reads only the dimensions; no pixels are allocated.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, options)
        val rawW = options.outWidth
        val rawH = options.outHeight
        // When the header cannot be decoded, the original bytes are sent unchanged.
        if (rawW <= 0 || rawH <= 0) {
            return Base64.getEncoder().encodeToString(rawBytes)
        }

        // Doubles the sample size until the longest side divided by it is at most 2560. For 6000
        // px, 6000/1 and 6000/2 = 3000 are too large, 6000/4 = 1500 fits, so decoding yields about
        // 1500 px.
        var inSampleSize = 1
        val maxRawSide = max(rawW, rawH)
        while (maxRawSide / inSampleSize > ILLUSTRATION_MAX_SIDE_PX * 2) {
            inSampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize.coerceAtLeast(1)
        val sampled = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, options)
            ?: return Base64.getEncoder().encodeToString(rawBytes)

        // Scales down exactly to 1280 on the longest side. A 1500×1000 sample uses scale 0.853 and
        // becomes 1280×853, with each side kept at least 1 px.
        val maxSide = max(sampled.width, sampled.height)
        val finalBitmap = if (maxSide > ILLUSTRATION_MAX_SIDE_PX) {
            val scale = ILLUSTRATION_MAX_SIDE_PX.toFloat() / maxSide.toFloat()
            val targetW = (sampled.width * scale).toInt().coerceAtLeast(1)
            val targetH = (sampled.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(sampled, targetW, targetH, true)
        } else {
            sampled
        }
        // Recycles the intermediate only when a new bitmap was created, since finalBitmap may be
        // the same object and is still needed for compress.
        if (finalBitmap !== sampled) {
            sampled.recycle()
        }

        val jpegStream = ByteArrayOutputStream()
        val ok = finalBitmap.compress(
            Bitmap.CompressFormat.JPEG,
            ILLUSTRATION_JPEG_QUALITY,
            jpegStream
        )
        finalBitmap.recycle()
        // If JPEG compression fails, the original bytes are sent instead.
        if (!ok) return Base64.getEncoder().encodeToString(rawBytes)
        return Base64.getEncoder().encodeToString(jpegStream.toByteArray())
    }
}
