// Stand-in for the TV receiver app (a device, NOT the real receiver). An HTTP server on
// 127.0.0.1:18080 answering the cast protocol the phone speaks (ui/cast/TvCastSession.kt):
// health, PIN pairing and session tokens (403 for a bad or expired token), session init, transport
// (play/pause/resume/seek/nav/status with a position that advances with time and speed), segment and
// dub playback, subtitle/playback config, countdown, main-audio mute, stop and cache prepare/status.
// It keeps what it was told so status and the test controls read it back, and it fetches each media
// URL it is given the way a TV player would, recording what the URL served.
// Tests: TvReceiverStandIn.shared().reset(pin) in @Before.
package com.norvotia.followread.receiver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

class TvReceiverStandIn private constructor() {
    private val lock = Object()
    private val gson = Gson()
    private val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "tv-receiver-stand-in").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0)

    /** What one media fetch got: the HTTP status and the bytes read. */
    data class Fetch(val url: String, val status: Int, val bytes: Long)

    private class Token(val value: String, var expireAtMs: Long)

    // --- state (all restored by reset()) ---
    var pin = ""
        private set
    var tvName = "客厅电视"
    private val tokens = mutableMapOf<String, Token>()
    private val requests = mutableListOf<String>()
    var refreshCount = 0; private set
    var segments: JsonArray = JsonArray(); private set
    var illustrationCount = 0; private set
    var playback: JsonObject = JsonObject(); private set
    var textDisplayMode = -1; private set
    var initialSegmentIndex = -1; private set
    var mediaUrl: String? = null; private set
    var cacheKey: String? = null; private set
    var speed = 1.0; private set
    var subtitleConfig: JsonObject? = null; private set
    var subtitle: JsonObject? = null; private set
    var countdownSeconds = 0; private set
    var mainAudioMuted = false; private set
    var dubAudioUrls: List<String> = emptyList(); private set
    private val fetches = mutableListOf<Fetch>()
    private var playing = false
    private var anchorMs = 0L
    private var anchorAt = 0L
    private var oneShotEndMs: Long? = null
    private var oneShotAutoPause = false
    private val cacheTasks = mutableMapOf<String, Fetch?>()

    init {
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    /** Forgets every session, segment and setting; [pin] is the PIN the TV shows for pairing. */
    fun reset(pin: String) = synchronized(lock) {
        this.pin = pin; tvName = "客厅电视"; tokens.clear(); requests.clear(); refreshCount = 0
        segments = JsonArray(); illustrationCount = 0; playback = JsonObject(); textDisplayMode = -1; initialSegmentIndex = -1
        mediaUrl = null; cacheKey = null; speed = 1.0; subtitleConfig = null; subtitle = null; countdownSeconds = 0
        mainAudioMuted = false; dubAudioUrls = emptyList(); fetches.clear(); playing = false; anchorMs = 0; anchorAt = now()
        oneShotEndMs = null; cacheTasks.clear()
    }

    /** Lets every issued token run out; they can still be refreshed. */
    fun expireSessions() = synchronized(lock) { tokens.values.forEach { it.expireAtMs = now() - 1 } }

    /** Drops every session, as a TV restart does: old tokens are neither accepted nor refreshed. */
    fun forgetSessions() = synchronized(lock) { tokens.clear() }

    val isPlaying: Boolean get() = synchronized(lock) { tick(); playing }
    val positionMs: Long get() = synchronized(lock) { tick(); position() }
    fun sessionCount(): Int = synchronized(lock) { tokens.size }
    /** Every request so far as "METHOD /path", in order. */
    fun requests(): List<String> = synchronized(lock) { requests.toList() }
    /** Every media URL the TV opened (session init, play, dub audio, cache), with what it served. */
    fun fetches(): List<Fetch> = synchronized(lock) { fetches.toList() }

    private fun now() = System.currentTimeMillis()

    private fun durationMs(): Long? =
        segments.lastOrNull()?.asJsonObject?.get("endSec")?.asDouble?.let { (it * 1000).toLong() }

    private fun position(): Long {
        // Position here is only wall-clock time times speed since the last anchor, capped at the
        // last segment's endSec; no media is decoded, so it runs on even when the fetch of
        // mediaUrl failed.
        val played = if (playing) ((now() - anchorAt) * speed).toLong() else 0L
        val pos = anchorMs + played
        return durationMs()?.let { pos.coerceAtMost(it) } ?: pos
    }

    /** Ends a one-shot at its end (pausing when asked) and stops at the end of the media. */
    private fun tick() {
        val end = oneShotEndMs
        if (playing && end != null && position() >= end) {
            setPosition(end)
            oneShotEndMs = null
            if (oneShotAutoPause) playing = false
        }
        val dur = durationMs()
        if (playing && dur != null && position() >= dur) { setPosition(dur); playing = false }
    }

    private fun setPosition(ms: Long) { anchorMs = ms.coerceAtLeast(0L); anchorAt = now() }

    private fun fetch(url: String): Fetch = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 3000; conn.readTimeout = 5000
        val status = conn.responseCode
        // The body is read only to count its bytes and then dropped; nothing is played from it.
        val bytes = if (status in 200..299) conn.inputStream.use { it.readBytes().size.toLong() } else 0L
        conn.disconnect()
        Fetch(url, status, bytes)
    } catch (e: Exception) {
        Fetch(url, -1, 0L)
    }

    /** Starts the TV player on [url]: it opens the media as a player would. */
    private fun openMedia(url: String) {
        executor.execute { val f = fetch(url); synchronized(lock) { fetches += f } }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
        val (code, answer) = synchronized(lock) {
            requests += "${ex.requestMethod} $path"
            tick()
            route(ex.requestMethod, path, ex.requestHeaders.getFirst("X-Cast-Token")?.trim(), json, ex.requestURI.query.orEmpty())
        }
        val bytes = gson.toJson(answer).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = 200 to mapOf("ok" to true, *pairs)
    private fun denied(message: String) = 403 to mapOf("ok" to false, "message" to message)

    private fun route(method: String, path: String, token: String?, b: JsonObject, query: String): Pair<Int, Any> {
        when ("$method $path") {
            "GET /health" -> return 200 to mapOf("status" to "UP", "service" to "tv-receiver")
            "GET /cast/pair/info" -> return 200 to mapOf("tvName" to tvName, "deviceId" to "tv-stand-in-1", "certPublicSha256" to "")
            "POST /cast/pair/bind" -> {
                if (pin.isBlank() || b.str("pin") != pin) return denied("PIN 错误")
                return 200 to issue()
            }
            "POST /cast/session/refresh" -> {
                val old = tokens.remove(token ?: "") ?: return denied("会话无效")
                refreshCount++
                return 200 to issue().plus("ok" to true).also { old.expireAtMs = 0 }
            }
        }
        val t = tokens[token ?: ""]
        if (t == null || t.expireAtMs <= now()) return denied("unauthorized")
        return when ("$method $path") {
            "POST /cast/session/init" -> {
                segments = b.getAsJsonArray("segments") ?: JsonArray()
                illustrationCount = b.getAsJsonArray("illustrationAssets")?.size() ?: 0
                playback = b.getAsJsonObject("playback") ?: JsonObject()
                playback.get("speed")?.asString?.toDoubleOrNull()?.let { speed = it }
                textDisplayMode = b.int("textDisplayMode") ?: 2
                initialSegmentIndex = b.int("initialSegmentIndex") ?: 0
                val play = b.getAsJsonObject("play") ?: JsonObject()
                cacheKey = play.str("cacheKey")
                startPlay(play)
                ok()
            }
            "POST /cast/play" -> { startPlay(b); ok() }
            "POST /cast/pause" -> { setPosition(position()); playing = false; ok() }
            "POST /cast/resume" -> { setPosition(position()); playing = true; ok() }
            "POST /cast/stop" -> { setPosition(0); playing = false; mediaUrl = null; oneShotEndMs = null; ok() }
            "POST /cast/seek" -> { setPosition(b.long("positionMs") ?: 0L); oneShotEndMs = null; ok() }
            "POST /cast/nav" -> {
                val starts = segments.map { (it.asJsonObject.get("startSec").asDouble * 1000).toLong() }
                val cur = position()
                val target = if (b.str("action") == "prev") starts.lastOrNull { it < cur - 500 } ?: starts.firstOrNull()
                else starts.firstOrNull { it > cur }
                target?.let { setPosition(it) }
                ok("positionMs" to (target ?: -1L))
            }
            "POST /cast/play/segment" -> { oneShot(b); ok() }
            "POST /cast/play/segment/dub" -> {
                oneShot(b)
                dubAudioUrls = listOfNotNull(b.str("audioUrl")).onEach { openMedia(it) }
                ok()
            }
            "POST /cast/play/dub/playlist" -> {
                oneShot(b)
                dubAudioUrls = b.getAsJsonArray("audios")?.mapNotNull { it.asJsonObject.str("audioUrl") }.orEmpty().onEach { openMedia(it) }
                ok()
            }
            "POST /cast/subtitle/config" -> { subtitleConfig = b; textDisplayMode = b.int("textDisplayMode") ?: textDisplayMode; ok() }
            "POST /cast/subtitle/update" -> { subtitle = b; ok() }
            "POST /cast/subtitle/clear" -> { subtitle = null; ok() }
            "POST /cast/playback/speed" -> {
                setPosition(position())
                speed = b.str("speed")?.toDoubleOrNull() ?: return 400 to mapOf("ok" to false, "message" to "bad speed")
                playback.addProperty("speed", b.str("speed"))
                ok()
            }
            "POST /cast/playback/config" -> {
                listOf("loopMode", "loopInterval", "repeatCount", "textMode").forEach { k -> b.str(k)?.let { playback.addProperty(k, it) } }
                ok()
            }
            "POST /cast/countdown" -> { countdownSeconds = b.int("seconds") ?: 3; ok() }
            "POST /cast/audio/main" -> { mainAudioMuted = b.get("muted")?.asBoolean ?: false; ok() }
            "GET /cast/status" -> 200 to mapOf(
                "isPlaying" to playing, "currentPositionMs" to position(),
                "oneShotActive" to (oneShotEndMs != null), "oneShotEndMs" to oneShotEndMs,
            )
            "POST /cast/cache/prepare" -> {
                val url = b.str("url") ?: return 400 to mapOf("ok" to false, "message" to "url required")
                val id = UUID.randomUUID().toString()
                cacheTasks[id] = null
                executor.execute { val f = fetch(url); synchronized(lock) { cacheTasks[id] = f; fetches += f } }
                ok("taskId" to id)
            }
            "GET /cast/cache/status" -> {
                val id = query.split('&').firstOrNull { it.startsWith("taskId=") }?.substringAfter('=')
                if (id == null || !cacheTasks.containsKey(id)) return 404 to mapOf("ok" to false, "message" to "no such task")
                val f = cacheTasks[id]
                200 to mapOf("ready" to (f != null && f.status in 200..299), "failed" to (f != null && f.status !in 200..299),
                    "message" to if (f != null && f.status !in 200..299) "TV 缓存失败：HTTP ${f.status}" else null)
            }
            else -> 404 to mapOf("ok" to false, "message" to "not found")
        }
    }

    private fun issue(): Map<String, Any> {
        val t = Token(UUID.randomUUID().toString().replace("-", ""), now() + SESSION_MS)
        tokens[t.value] = t
        return mapOf("token" to t.value, "expireAtMs" to t.expireAtMs)
    }

    private fun startPlay(play: JsonObject) {
        val url = play.str("url")
        mediaUrl = url
        setPosition(play.long("positionMs") ?: 0L)
        playing = play.get("autoPlay")?.asBoolean ?: true
        oneShotEndMs = null
        url?.let { openMedia(it) }
    }

    private fun oneShot(b: JsonObject) {
        val start = b.long("startMs") ?: 0L
        setPosition(start)
        oneShotEndMs = (b.long("endMs") ?: start).coerceAtLeast(start)
        oneShotAutoPause = b.get("autoPauseAtEnd")?.asBoolean ?: true
        playing = true
    }

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.long(k: String): Long? = get(k)?.takeIf { it.isJsonPrimitive }?.asLong
    private fun JsonObject.int(k: String): Int? = get(k)?.takeIf { it.isJsonPrimitive }?.asInt

    companion object {
        const val PORT = 18080
        const val SESSION_MS = 30 * 60_000L
        @Volatile private var instance: TvReceiverStandIn? = null
        fun shared(): TvReceiverStandIn = instance ?: synchronized(this) { instance ?: TvReceiverStandIn().also { instance = it } }
    }
}
