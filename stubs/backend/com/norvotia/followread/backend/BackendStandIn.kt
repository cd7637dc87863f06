// Stand-in for the app's backend (NOT the real server). A small HTTP server on 127.0.0.1
// (ephemeral port) that serves the ApiService contract under /api/ with the ApiResponse envelope
// {"code","message","data","bizCode"}, keeping real state in memory (see StandInState.kt).
// Tests: BackendStandIn.shared().reset() in @Before, then point the app at baseUrl.
package com.norvotia.followread.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.ceil

/** What [BackendStandIn.seedMaterial] created. */
data class SeededMaterial(val id: Long, val publicId: String, val segmentIds: List<Long>)

class BackendStandIn {
    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val executor: ExecutorService = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val routes = mutableListOf<Route>()

    val port: Int
    /** http://127.0.0.1:<port> — media, avatars and uploads are served from here. */
    val origin: String
    /** The app's API base URL: http://127.0.0.1:<port>/api/ */
    val baseUrl: String
    private var st: Store

    // --- test controls (all restored by reset()) ---
    /** The phone number that auth/phone-oneclick logs in. */
    @Volatile var oneClickPhone = "13800000000"
    /** When true, import endpoints answer bizCode APP_FORCE_UPDATE_REQUIRED. */
    @Volatile var forceUpdateRequired = false
    /** When false, the object storage refuses every PUT (as when it cannot be reached). */
    @Volatile var objectStorageAvailable = true
    /** When false, every connection is closed unanswered (as when the phone is offline). */
    @Volatile var reachable = true
    /** When false (default) POST membership/orders/{no}/mock-pay is refused; use [markOrderPaid]. */
    @Volatile var mockPayEnabled = false
    /** AES key the app encrypts the check-in proof with; null accepts any non-blank proof. */
    @Volatile var checkinProofSecret: String? = DEFAULT_PROOF_SECRET
    /** Study seconds a check-in proof must carry. */
    @Volatile var checkinMinStudySeconds = 0
    private var appVersion = AppVersion(110, "1.1.0", 100, null)

    private data class AppVersion(val latest: Int, val name: String, val minSupported: Int, val notes: String?)
    private class Route(val method: String, val regex: Regex, val auth: Boolean, val h: (Req) -> Any?)
    private class Part(val filename: String?, val contentType: String?, val bytes: ByteArray) { val text get() = String(bytes, Charsets.UTF_8) }

    private inner class Req(val method: String, val headers: Headers, val body: ByteArray, val query: Map<String, String>) {
        var groups: List<String> = emptyList()
        lateinit var u: UserRec
        var token: TokenRec? = null
        val json: JsonObject by lazy {
            val el = try { JsonParser.parseString(String(body, Charsets.UTF_8)) } catch (e: Exception) { bad("请求体不是合法的 JSON") }
            if (el == null || !el.isJsonObject) bad("请求体必须是 JSON 对象")
            el.asJsonObject
        }
        val parts: Map<String, Part> by lazy { multipart(headers.getFirst("Content-Type"), body) }
        fun s(k: String): String? = json.get(k)?.takeIf { it.isJsonPrimitive }?.asString
        fun need(k: String, msg: String): String = s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: bad(msg)
        fun num(k: String): Double? = s(k)?.trim()?.toDoubleOrNull()
        fun bool(k: String): Boolean? = json.get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isBoolean) it.asBoolean else it.asString.toBooleanStrictOrNull() }
        fun f(k: String): String? = parts[k]?.text?.trim()
        fun q(k: String, def: Int, range: IntRange): Int = query[k]?.let { v -> v.toIntOrNull()?.takeIf { it in range } ?: bad("参数 $k 不合法") } ?: def
        fun arr(k: String): JsonArray = json.get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: bad("缺少 $k 数组")
        fun invite(): String? = s("inviteCode")?.trim()?.takeIf { it.isNotEmpty() }
    }

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = executor
        server.start()
        port = server.address.port
        origin = "http://127.0.0.1:$port"
        baseUrl = "$origin/api/"
        st = Store(origin)
        registerRoutes()
    }

    fun stop() { synchronized(Companion) { if (instance === this) instance = null }; server.stop(0); executor.shutdownNow() }

    fun reset() = synchronized(lock) {
        st = Store(origin)
        oneClickPhone = "13800000000"; forceUpdateRequired = false; mockPayEnabled = false
        checkinProofSecret = DEFAULT_PROOF_SECRET; checkinMinStudySeconds = 0; objectStorageAvailable = true; reachable = true
        appVersion = AppVersion(110, "1.1.0", 100, null)
    }

    /** The SMS code last sent to [phone] and not yet used (null when none). */
    fun smsCode(phone: String): String? = synchronized(lock) { st.smsCodes[phone]?.first }
    /** Makes WeChat auth [code] resolve to [openId] (unregistered codes map to an openId derived from the code). */
    fun registerWechatCode(code: String, openId: String, nickname: String? = null) = synchronized(lock) { st.wechatCodes[code] = openId to nickname }
    /** Expires every access token issued so far; refresh tokens stay valid. */
    fun expireAccessTokens() = synchronized(lock) { st.tokens.values.forEach { it.accessExp = st.now() - 1 } }
    /** Moves the stand-in's clock forward (token expiry, check-in days, membership, points expiry). */
    fun advanceTime(millis: Long) = synchronized(lock) { st.clockOffset += millis }
    /** Creates (or finds) a user bound to [phone]; returns its id. */
    fun seedUser(phone: String, password: String? = null, nickname: String? = null): Long = synchronized(lock) {
        st.loginPhone(phone, "seed", null).also { u -> password?.let { u.password = pwHash(u, it) }; nickname?.let { u.nickname = it } }.id
    }
    /** Logs in [phone] (creating the user) and returns (accessToken, refreshToken). */
    fun loginAs(phone: String): Pair<String, String> = synchronized(lock) { st.issue(st.loginPhone(phone, "seed", null)).let { it.access to it.refresh } }
    fun userIdByPhone(phone: String): Long? = synchronized(lock) { st.userByPhone(phone)?.id }
    /** The inviteCode sent in the login body that created this user (null when none). */
    fun inviteCodeUsedBy(userId: Long): String? = synchronized(lock) { st.users[userId]?.inviteCodeUsed }
    fun inviteCodeUsedBy(phone: String): String? = synchronized(lock) { st.userByPhone(phone)?.inviteCodeUsed }
    /** The user's own 10-digit invite code. */
    fun inviteCodeOf(phone: String): String? = synchronized(lock) { st.userByPhone(phone)?.inviteCode }
    fun addPoints(phone: String, points: Int, reason: String = "admin_grant") = synchronized(lock) { st.earn(st.userByPhone(phone) ?: error("no user $phone"), points, reason, null, reason) }
    fun pointsBalance(phone: String): Int = synchronized(lock) { st.userByPhone(phone)?.let { st.balance(it) } ?: 0 }

    /**
     * Adds a material: [ownerPhone] null makes it a shared library item every user sees; segments
     * are laid out evenly over [durationSec].
     */
    fun seedMaterial(title: String, durationSec: Int, tags: List<String> = emptyList(), segmentTexts: List<String> = emptyList(),
                     ownerPhone: String? = null, fileType: String = "audio"): SeededMaterial = synchronized(lock) {
        val owner = ownerPhone?.let { st.loginPhone(it, "seed", null) }
        val m = st.newMaterial(owner, title, fileType, if (owner == null) "library" else "user_upload", durationSec)
        tags.forEach { m.tagIds += st.tagByName(it).id }
        st.setSegments(m, layout(segmentTexts, durationSec.toDouble()))
        SeededMaterial(m.id, m.publicId, m.segments.map { it.id })
    }
    /** Serves the bytes of [file] (audio a test made) as the material's media, at its fileUrl. */
    fun setMedia(publicId: String, file: java.io.File, contentType: String = "audio/wav") = synchronized(lock) {
        val m = st.materials[publicId] ?: error("no material $publicId")
        val key = "media/${m.publicId}/${file.name}"
        st.blobs[key] = file.readBytes() to contentType
        m.objectKeys.add(0, key)
    }
    /** Finishes a pending import (e.g. a direct upload without subtitle, a Baidu import) with these segment texts. */
    fun completeImport(publicId: String, segmentTexts: List<String>, durationSec: Int? = null) = synchronized(lock) {
        val m = st.materials[publicId] ?: error("no material $publicId")
        if (durationSec != null || m.durationSec == 0) m.durationSec = durationSec ?: (segmentTexts.size * 3)
        st.setSegments(m, layout(segmentTexts, m.durationSec.toDouble()))
        m.importStatus = "completed"; m.importStage = "core_done"; m.importError = null; m.retryRecommended = null
    }
    fun failImport(publicId: String, message: String) = synchronized(lock) {
        val m = st.materials[publicId] ?: error("no material $publicId")
        m.importStatus = "failed"; m.importStage = "failed"; m.importError = message; m.retryRecommended = true
    }
    fun materialStatus(publicId: String): String? = synchronized(lock) { st.materials[publicId]?.importStatus }
    /** Marks an order paid and grants what it bought; false when there is no such order. */
    fun markOrderPaid(orderNo: String): Boolean = synchronized(lock) { st.orders[orderNo]?.let { st.pay(it); true } ?: false }
    fun orderStatus(orderNo: String): String? = synchronized(lock) { st.orders[orderNo]?.status }
    /** Publishes a system message to every user, or only to [toPhone]'s user. */
    fun addSysMessage(title: String, body: String, actionText: String? = null, actionUrl: String? = null, toPhone: String? = null): Long = synchronized(lock) {
        MsgRec(st.nextId(), title, body, actionText, actionUrl, st.now(), toPhone?.let { st.userByPhone(it)?.id ?: error("no user $it") }).also { st.messages += it }.id
    }
    fun feedbacks(): List<FeedbackRecord> = synchronized(lock) { st.feedbacks.toList() }
    fun setAppVersion(latestVersionCode: Int, latestVersionName: String, minSupportedVersionCode: Int, releaseNotes: String? = null) =
        synchronized(lock) { appVersion = AppVersion(latestVersionCode, latestVersionName, minSupportedVersionCode, releaseNotes) }
    /** Adds (or replaces by id) a featured catalog item; [clearFeatured] empties the default catalog. */
    fun addFeaturedContent(item: FeaturedItem) = synchronized(lock) { st.featured.removeAll { it.id == item.id }; st.featured += item }
    fun clearFeatured() = synchronized(lock) { st.featured.clear() }
    /** "METHOD /path" of every request received since reset(). */
    fun requests(): List<String> = synchronized(lock) { st.requestLog.toList() }
    /** Bytes PUT to the stand-in's object storage under [objectKey]. */
    fun uploadedObject(objectKey: String): ByteArray? = synchronized(lock) { st.blobs[objectKey]?.first }

    companion object {
        const val DEFAULT_PROOF_SECRET = "YOUR_CHECKIN_PROOF_SECRET"
        const val BUCKET = "followread-standin"
        @Volatile private var instance: BackendStandIn? = null

        /** One server per JVM, started on first use. */
        @JvmStatic fun shared(): BackendStandIn = instance ?: synchronized(this) { instance ?: BackendStandIn().also { instance = it } }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private fun handle(ex: HttpExchange) {
        // Thrown out of the handler, the server drops the connection without a response.
        if (!reachable) throw java.io.IOException("stand-in unreachable")
        try {
            val body = ex.requestBody.use { it.readBytes() }
            val path = ex.requestURI.rawPath
            val method = ex.requestMethod.uppercase()
            synchronized(lock) { st.requestLog += "$method $path" }
            when {
                path.startsWith("/api/") -> api(ex, method, path.removePrefix("/api/").trimEnd('/'), body)
                method == "GET" && path.startsWith("/files/") -> serveFile(ex, URLDecoder.decode(path.removePrefix("/files/"), "UTF-8"))
                method == "PUT" -> ossPut(ex, URLDecoder.decode(path, "UTF-8"), body)
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Throwable) { runCatching { sendJson(ex, 500, envelope(50000, "服务器内部错误: $e", null, null)) } } finally { ex.close() }
    }

    private fun api(ex: HttpExchange, method: String, p: String, body: ByteArray) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val req = Req(method, ex.requestHeaders, body, query)
        val (status, env) = try {
            val matching = routes.filter { it.regex.matches(p) }
            if (matching.isEmpty()) notFound("接口不存在: /api/$p")
            val route = matching.firstOrNull { it.method == method } ?: throw ApiError(405, "不支持的请求方法 $method")
            req.groups = route.regex.matchEntire(p)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            synchronized(lock) {
                if (route.auth) authenticate(req)
                val data = route.h(req)
                200 to envelope(0, "ok", if (data == Unit) null else data, null)
            }
        } catch (e: ApiError) {
            if (e.http == 401) ex.responseHeaders.set("WWW-Authenticate", "Bearer")
            e.http to envelope(e.code, e.message, null, e.biz)
        } catch (e: RuntimeException) { // a JSON value of the wrong type (Gson accessors throw these)
            if (e !is IllegalStateException && e !is UnsupportedOperationException && e !is NumberFormatException && e !is ClassCastException) throw e
            400 to envelope(40000, "请求参数不合法: ${e.message}", null, null)
        }
        sendJson(ex, status, env)
    }

    private fun envelope(code: Int, message: String?, data: Any?, bizCode: String?) = mapOf("code" to code, "message" to message, "data" to data, "bizCode" to bizCode)
    private fun sendJson(ex: HttpExchange, status: Int, env: Any) = send(ex, status, "application/json; charset=utf-8", gson.toJson(env).toByteArray(Charsets.UTF_8))
    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
    private fun serveFile(ex: HttpExchange, key: String) {
        val blob = synchronized(lock) {
            if (key.startsWith("media/")) {
                st.materials[key.removePrefix("media/")]?.let { m ->
                    m.objectKeys.firstNotNullOfOrNull { st.blobs[it] } ?: (StandInText.silentWav(m.durationSec) to "audio/wav")
                }
            } else st.blobs[key]
        }
        if (blob == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, blob.second, blob.first)
    }

    /** Object storage PUT (path-style /<bucket>/<key>, optionally under /oss): only keys handed out by prepare. */
    private fun ossPut(ex: HttpExchange, path: String, body: ByteArray) {
        val key = path.removePrefix("/oss").removePrefix("/").removePrefix("$BUCKET/")
        if (!objectStorageAvailable) return send(ex, 503, "application/xml", "<Error><Code>ServiceUnavailable</Code></Error>".toByteArray())
        val ok = synchronized(lock) {
            // This accepts a PUT on the key alone. The Authorization header and the STS-style
            // credentials handed out by prepare are never read. Alibaba Cloud OSS, by contrast,
            // checks the request signature and refuses an unsigned or badly signed write to a
            // bucket that is not public-read-write.
            st.materials.values.any { key in it.objectKeys }.also { if (it) st.blobs[key] = body to (ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") }
        }
        ex.responseHeaders.set("x-oss-request-id", st.hex(24))
        // This ETag is the first 32 hex digits of the body's SHA-256, uppercased and quoted.
        // Alibaba Cloud OSS instead gives a simple PUT the uppercase MD5 hex of the content, so an
        // ETag compared against a locally computed MD5 will not match here.
        if (ok) { ex.responseHeaders.set("ETag", "\"" + StandInText.sha256Hex(body).take(32).uppercase() + "\""); send(ex, 200, "text/plain", ByteArray(0)) }
        else send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code><Key>$key</Key></Error>".toByteArray())
    }

    /**
     * Processes an uploaded material as the real server does, on a worker thread: the speech heard in
     * each accepted part (StandInSpeech: ffmpeg + pocketsphinx) becomes the segments, timed from
     * what is heard; nothing heard fails the import. Called under [lock].
     */
    private fun process(m: MatRec) {
        val parts = m.partKeys.values.mapNotNull { (key, offset) -> st.blobs[key]?.let { Triple(key, offset, it.first) } }
        val store = st
        executor.execute {
            val heard = runCatching {
                parts.flatMap { (key, offset, bytes) ->
                    val f = File.createTempFile("standin-media", "." + key.substringAfterLast('.'))
                    try {
                        f.writeBytes(bytes)
                        StandInSpeech.sentences(f).map { Triple(it.text, round2(offset + it.startMs / 1000.0), round2(offset + it.endMs / 1000.0)) }
                    } finally { f.delete() }
                }
            }
            synchronized(lock) {
                if (st !== store || store.materials[m.publicId] !== m || m.importStatus != "processing") return@synchronized
                val segs = heard.getOrNull()
                if (segs.isNullOrEmpty()) {
                    m.importStatus = "failed"; m.importStage = "failed"; m.retryRecommended = true
                    m.importError = if (segs == null) "语音识别失败，请重试" else "未识别到语音内容"
                } else {
                    store.setSegments(m, segs)
                    m.importStatus = "completed"; m.importStage = "core_done"; m.importError = null; m.retryRecommended = null
                }
            }
        }
    }
    private fun round2(v: Double) = Math.round(v * 100) / 100.0

    /**
     * A Baidu import as the server does it, on a worker thread: downloads the dlink (with the user's
     * Baidu access token and the User-Agent Baidu requires), keeps the file as the material's media
     * and processes it like an uploaded part ([process]). Called under [lock].
     */
    private fun fetchFromBaidu(m: MatRec, dlink: String, baiduToken: String?) {
        val store = st
        executor.execute {
            val file = runCatching {
                val url = if (baiduToken.isNullOrBlank()) dlink else dlink + (if ('?' in dlink) "&" else "?") + "access_token=" + URLEncoder.encode(baiduToken, "UTF-8")
                val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply { setRequestProperty("User-Agent", "pan.baidu.com") }
                if (conn.responseCode != 200) error("百度网盘文件下载失败（HTTP ${conn.responseCode}）")
                val bytes = conn.inputStream.use { it.readBytes() }
                val f = File.createTempFile("standin-baidu", "." + m.title.substringAfterLast('.', "bin"))
                try { f.writeBytes(bytes); bytes to mediaSeconds(f) } finally { f.delete() }
            }
            synchronized(lock) {
                if (st !== store || store.materials[m.publicId] !== m || m.importStatus != "processing") return@synchronized
                file.fold(onSuccess = { (bytes, seconds) ->
                    val key = "materials/${m.ownerId}/${m.publicId}/baidu.${m.title.substringAfterLast('.', "bin")}"
                    store.blobs[key] = bytes to "application/octet-stream"
                    m.objectKeys += key; m.partKeys[1] = key to 0.0
                    m.durationSec = ceil(seconds).toInt(); m.importStage = "asr_queued"
                    process(m)
                }, onFailure = { e ->
                    m.importStatus = "failed"; m.importStage = "failed"; m.retryRecommended = true; m.importError = e.message ?: "百度网盘文件下载失败"
                })
            }
        }
    }
    /** The media's length in seconds, from Debian's ffprobe. */
    private fun mediaSeconds(f: File): Double {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.absolutePath).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        p.waitFor()
        return out.toDoubleOrNull() ?: error("无法读取音视频时长")
    }

    private fun multipart(ct: String?, body: ByteArray): Map<String, Part> {
        val boundary = ct?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) } ?: bad("需要 multipart/form-data 请求体")
        val out = LinkedHashMap<String, Part>()
        for (chunk in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val end = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = chunk.substring(0, end)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val type = Regex("(?i)content-type:\\s*([^\r\n]+)").find(head)?.groupValues?.get(1)?.trim()
            val fn = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
            out[name] = Part(fn, type, chunk.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        return out
    }

    private fun authenticate(r: Req) {
        val raw = r.headers.getFirst("Authorization")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(401, "未登录，请先登录")
        val t = st.tokens[raw.removePrefix("Bearer").trim()] ?: throw ApiError(401, "登录已失效，请重新登录")
        if (t.accessExp <= st.now()) throw ApiError(401, "登录已过期，请重新登录")
        r.u = st.users[t.userId] ?: throw ApiError(401, "账号不存在或已注销")
        r.token = t
    }

    private fun on(method: String, pattern: String, auth: Boolean = true, h: (Req) -> Any?) { routes += Route(method, Regex(pattern.replace("{}", "([^/]+)")), auth, h) }

    // ------------------------------------------------------------------ helpers
    private fun pwHash(u: UserRec, pw: String) = StandInText.sha256Hex("${u.publicId}:$pw")
    private fun validPhone(p: String): String = p.trim().also { if (!it.matches(Regex("1\\d{10}"))) bad("手机号格式不正确") }
    /** Segments laid out evenly over [duration] (3 s each when unknown), with a short gap after each. */
    private fun layout(texts: List<String>, duration: Double): List<Triple<String, Double, Double>> {
        val slot = (if (duration > 0) duration else texts.size * 3.0) / texts.size.coerceAtLeast(1)
        return texts.mapIndexed { i, t -> Triple(t, Math.round(i * slot * 100) / 100.0, Math.round(((i + 1) * slot - minOf(0.3, slot * 0.1)) * 100) / 100.0) }
    }
    private fun wechatOpenId(code: String): Pair<String, String?> {
        if (!st.usedWechatCodes.add(code)) bad("微信授权码已使用，请重新授权")
        return st.wechatCodes[code] ?: ("wxo_" + StandInText.sha256Hex(code).take(16) to null)
    }
    private fun checkForceUpdate() { if (forceUpdateRequired) biz("APP_FORCE_UPDATE_REQUIRED", "当前版本过低，请更新后继续使用") }
    private fun checkCanAdd(u: UserRec) = st.plan(u).let { plan ->
        checkForceUpdate()
        if (st.materials.values.count { it.ownerId == u.id } >= plan.maxMaterials) biz("MATERIAL_LIMIT_REACHED", "${plan.name}最多可添加 ${plan.maxMaterials} 个素材")
    }
    private fun sortedSegs(m: MatRec) = m.segments.sortedBy { it.seq }
    private fun analysis(m: MatRec) = StandInText.coreAnalysis(sortedSegs(m).map { StandInText.SegText(it.id, it.text) })
    private fun fileTypeOf(name: String) = if (name.substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "mkv", "avi", "webm", "m4v")) "video" else "audio"
    private fun applySubtitle(m: MatRec, part: Part, offset: Double, append: Boolean) {
        val cues = StandInText.parseSubtitle(part.text, m.durationSec.toDouble())
        if (cues.isEmpty()) bad("字幕解析失败：未找到有效的时间轴")
        val keep = if (append) sortedSegs(m).map { Triple(it.text, it.start, it.end) } else emptyList()
        st.setSegments(m, keep + cues.map { Triple(it.text, it.start + offset, it.end + offset) })
        if (m.durationSec == 0) m.durationSec = ceil(cues.maxOf { it.end } + offset).toInt()
    }
    /** Checks the check-in proof: AES/ECB/PKCS5 (key = the secret's first 16 UTF-8 bytes) of "sec:<n>;ts:<millis>" or "<n>", Base64. */
    private fun checkinProof(proof: String?) {
        val p = proof?.trim()?.takeIf { it.isNotEmpty() } ?: bad("缺少打卡凭证")
        if (p in st.usedProofs) bad("打卡凭证已使用")
        val secret = checkinProofSecret
        val sec = if (secret == null) checkinMinStudySeconds else {
            val plain = try {
                val key = ByteArray(16).also { k -> secret.toByteArray(Charsets.UTF_8).let { it.copyInto(k, 0, 0, minOf(16, it.size)) } }
                Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES")) }
                    .doFinal(Base64.getDecoder().decode(p)).toString(Charsets.UTF_8)
            } catch (e: Exception) { bad("打卡凭证无效") }
            val fields = plain.split(';').associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }
            val s = (fields["sec"] ?: plain.trim()).toIntOrNull()?.takeIf { it >= 0 } ?: bad("打卡凭证无效")
            val ts = fields["ts"]?.let { it.toLongOrNull() ?: bad("打卡凭证无效") }
            if (ts != null && abs(System.currentTimeMillis() - ts) > 10 * 60_000L) bad("打卡凭证已过期，请重试")
            s
        }
        if (sec < checkinMinStudySeconds) biz("CHECKIN_STUDY_NOT_ENOUGH", "今日学习满 $checkinMinStudySeconds 秒后才能打卡")
        st.usedProofs += p
    }
    private fun featuredSummary(f: FeaturedItem) = mapOf("id" to f.id, "title" to f.title, "titleEn" to f.titleEn, "coverUrl" to null,
        "ageMin" to f.ageMin, "ageMax" to f.ageMax, "cefr" to f.cefr, "contentType" to f.contentType, "durationLabel" to f.durationLabel,
        "episodesLabel" to f.episodesLabel, "recommendReason" to f.recommendReason, "tags" to f.tags)
    private fun hmacHex(data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("stand-in-merchant-key".toByteArray(), "HmacSHA256")) }
        .doFinal(data.toByteArray()).joinToString("") { "%02X".format(it) }
    private fun payableOrder(r: Req): OrderRec = (st.orders[r.groups[0]]?.takeIf { it.userId == r.u.id } ?: notFound("订单不存在"))
        .also { if (it.status != "pending") biz("ORDER_NOT_PAYABLE", "订单状态为 ${it.status}，不可支付") }

    // ------------------------------------------------------------------ routes

    private fun registerRoutes() {
        fun Req.mat() = st.material(groups[0], u)
        fun Req.own(m: MatRec) = m.also { if (it.ownerId != u.id) throw ApiError(403, "只能操作自己上传的素材") }
        fun <T> Req.page(list: List<T>, sizeKey: String) = q(sizeKey, 20, 1..100).let { size -> list.drop((q("page", 1, 1..100000) - 1) * size).take(size) }
        fun done(m: MatRec) { m.importStatus = "completed"; m.importStage = "core_done"; m.importError = null; m.retryRecommended = null }

        // --- auth ---
        on("POST", "auth/sms/send", auth = false) { r -> st.sendSms(validPhone(r.need("phone", "缺少手机号"))); mapOf("expireIn" to 300) }
        on("POST", "auth/sms/login", auth = false) { r ->
            val phone = validPhone(r.need("phone", "缺少手机号")).also { st.checkSms(it, r.s("verifyCode") ?: r.s("code") ?: bad("缺少验证码")) }
            st.authResult(st.loginPhone(phone, "phone_sms", r.invite()))
        }
        on("POST", "auth/password/login", auth = false) { r ->
            val phone = validPhone(r.need("phone", "缺少手机号")); val pw = r.need("password", "缺少密码")
            val u = st.userByPhone(phone)
            st.authResult(when {
                u == null -> {
                    if (pw.length !in 6..32) bad("密码长度需为 6-32 位")
                    st.newUser("用户" + phone.takeLast(4), "phone_sms", r.invite()).also { it.phone = phone; it.password = pwHash(it, pw); st.onPhone(it) }
                }
                u.password == null -> bad("该账号未设置密码，请使用验证码登录")
                u.password != pwHash(u, pw) -> bad("手机号或密码错误")
                else -> u
            })
        }
        on("POST", "auth/wechat", auth = false) { r ->
            val (openId, nick) = wechatOpenId(r.need("code", "缺少微信授权码"))
            st.authResult(st.users.values.firstOrNull { it.wechatOpenId == openId }
                ?: st.newUser(nick ?: ("微信用户" + openId.takeLast(4)), "wechat", r.invite()).also { it.wechatOpenId = openId })
        }
        on("POST", "auth/phone-oneclick", auth = false) { r ->
            r.need("maskToken", "缺少 maskToken"); r.need("operator", "缺少 operator")
            st.authResult(st.loginPhone(validPhone(oneClickPhone), "phone_oneclick", r.invite()))
        }
        on("POST", "auth/refresh", auth = false) { r ->
            val rt = r.headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
            val t = st.refreshTokens.remove(rt)?.takeIf { it.refreshExp > st.now() } ?: throw ApiError(401, "refreshToken 无效，请重新登录")
            st.authResult(st.users[t.userId] ?: throw ApiError(401, "账号不存在或已注销"))
        }
        on("GET", "auth/me") { r -> st.userJson(r.u) }
        on("PATCH", "auth/me") { r ->
            r.u.nickname = r.need("nickname", "昵称不能为空").also { if (it.length > 20) bad("昵称最多 20 个字") }
            r.s("avatarUrl")?.trim()?.takeIf { it.isNotEmpty() }?.let { if (!it.startsWith("http")) bad("头像地址不合法"); r.u.avatarUrl = it }
            st.userJson(r.u)
        }
        on("DELETE", "auth/me") { r ->
            st.users.remove(r.u.id)
            st.tokens.values.filter { it.userId == r.u.id }.forEach { st.revoke(it) }
            st.materials.values.removeAll { it.ownerId == r.u.id }; Unit
        }
        on("GET", "auth/me/import-quota-detail") { r -> st.quotaDetail(r.u) }
        on("POST", "auth/me/avatar") { r ->
            val part = r.parts["file"] ?: r.parts.values.firstOrNull { it.filename != null } ?: bad("缺少头像文件")
            if (part.bytes.isEmpty() || part.bytes.size > 5 * 1024 * 1024) bad("头像文件为空或超过 5MB")
            val key = "avatars/${r.u.id}-${st.nextId()}.${part.filename?.substringAfterLast('.', "jpg")?.lowercase() ?: "jpg"}"
            st.blobs[key] = part.bytes to (part.contentType?.takeIf { !it.contains('*') } ?: "image/jpeg")
            r.u.avatarUrl = "$origin/files/$key"
            st.userJson(r.u)
        }
        on("POST", "auth/me/password/sms/send") { r -> st.sendSms(r.u.phone ?: bad("请先绑定手机号")); Unit }
        on("POST", "auth/me/password") { r ->
            val u = r.u
            val pw = (r.s("newPassword") ?: r.s("password"))?.takeIf { it.length in 6..32 } ?: bad("密码长度需为 6-32 位")
            val old = r.s("oldPassword")
            val sms = (r.s("smsVerifyCode") ?: r.s("smsVerificationCode"))?.trim()
            when {
                !old.isNullOrEmpty() && u.password != null -> if (pwHash(u, old) != u.password) bad("原密码错误")
                !sms.isNullOrEmpty() -> st.checkSms(u.phone ?: bad("请先绑定手机号"), sms)
                else -> bad(if (u.password != null) "请输入原密码或短信验证码" else "请输入短信验证码")
            }
            u.password = pwHash(u, pw)
            st.userJson(u)
        }
        on("POST", "auth/me/phone/bind/sms/send") { r ->
            val phone = validPhone(r.need("phone", "缺少手机号"))
            if (r.u.phone == phone) bad("已绑定该手机号")
            if (st.userByPhone(phone) != null) throw ApiError(409, "该手机号已绑定其他账号")
            st.sendSms(phone); Unit
        }
        on("POST", "auth/me/phone/bind") { r ->
            val phone = validPhone(r.need("phone", "缺少手机号"))
            st.userByPhone(phone)?.takeIf { it.id != r.u.id }?.let { throw ApiError(409, "该手机号已绑定其他账号") }
            st.checkSms(phone, r.need("verifyCode", "缺少验证码"))
            r.u.phone = phone; st.onPhone(r.u)
            st.userJson(r.u)
        }
        on("POST", "auth/me/wechat/bind") { r ->
            val (openId, _) = wechatOpenId(r.need("code", "缺少微信授权码"))
            st.users.values.firstOrNull { it.wechatOpenId == openId && it.id != r.u.id }?.let { throw ApiError(409, "该微信已绑定其他账号") }
            r.u.wechatOpenId = openId
            st.userJson(r.u)
        }
        on("POST", "auth/logout") { r -> r.token?.let { st.revoke(it) }; Unit }

        // --- invite ---
        on("GET", "invite/my/relations") { r ->
            val all = st.users.values.filter { it.invitedBy == r.u.id }.sortedByDescending { it.createdAt }
            mapOf("totalCount" to all.size, "rewardedCount" to all.count { it.inviteRewarded }, "pendingPhoneCount" to all.count { it.phone == null },
                "items" to r.page(all, "size").map {
                    mapOf("relationId" to it.id, "inviteeNickname" to it.nickname, "inviteePhoneMasked" to (st.mask(it.phone) ?: ""), "channel" to it.channel,
                        "rewardState" to if (it.inviteRewarded) "GRANTED" else "PENDING_PHONE", "createdAt" to st.iso(it.createdAt))
                })
        }
        on("GET", "invite/my/pending-bonus") { r -> (r.u.invitedBy != null && !r.u.inviteRewarded).let { mapOf("pending" to it, "points" to if (it) 50 else 0) } }
        on("GET", "invite/share-preview") { r ->
            val n = st.users.values.count { it.invitedBy == r.u.id }
            mapOf("inviteCode" to r.u.inviteCode, "shareUrl" to "$origin/invite/index.html?code=${r.u.inviteCode}", "shareTitle" to "${r.u.nickname} 邀请你加入句刻，一起自然习得",
                "shareDescription" to "沉浸式精听与跟读。填写邀请码 ${r.u.inviteCode}，绑定手机号即得 50 积分" + if (n > 0) "（已有 $n 位好友加入）" else "")
        }

        // --- materials ---
        on("GET", "materials") { r ->
            val tagIds = r.query["tagIds"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.map { it.toLongOrNull() ?: bad("tagIds 不合法") }.orEmpty()
            // Selected tags are OR-ed within a category and AND-ed across categories.
            val groups = tagIds.groupBy { id -> st.tags.firstOrNull { it.id == id }?.category ?: "?" }.values
            val list = st.materials.values.filter { st.visible(it, r.u) && groups.all { g -> g.any { id -> id in it.tagIds } } }
                .sortedWith(compareByDescending<MatRec> { it.createdAt }.thenByDescending { it.id })
            mapOf("items" to r.page(list, "pageSize").map { st.materialJson(it) }, "total" to list.size)
        }
        on("GET", "materials/{}") { r -> st.materialJson(r.mat()) }
        on("DELETE", "materials/{}") { r ->
            val m = r.mat()
            if (m.ownerId == null) m.hiddenFor += r.u.id else st.materials.remove(m.publicId)
            r.u.studies.remove(m.id); Unit
        }
        on("POST", "materials/local") { r ->
            val title = r.need("title", "缺少标题")
            val dur = r.num("durationSec")?.toInt()?.takeIf { it >= 0 } ?: bad("durationSec 不合法")
            val count = r.num("segmentCount")?.toInt()?.takeIf { it >= 0 } ?: bad("segmentCount 不合法")
            val type = r.need("fileType", "缺少 fileType").lowercase().takeIf { it == "audio" || it == "video" } ?: bad("fileType 只能是 audio 或 video")
            checkCanAdd(r.u)
            st.materialJson(st.newMaterial(r.u, title, type, "local", dur).also { it.declaredSegmentCount = count })
        }
        on("POST", "materials/import-from-baidu") { r ->
            val dlink = r.need("dlink", "缺少 dlink").takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: bad("dlink 不合法")
            val name = r.need("filename", "缺少文件名")
            val size = r.num("size")?.toLong()?.takeIf { it > 0 } ?: bad("size 不合法")
            if (r.bool("copyrightConfirmed") != true) bad("请先确认版权声明")
            checkCanAdd(r.u)
            val plan = st.plan(r.u)
            if (size > plan.maxFileSizeMb * 1024L * 1024L) biz("FILE_TOO_LARGE", "${plan.name}单个文件不能超过 ${plan.maxFileSizeMb}MB")
            val m = st.newMaterial(r.u, name, fileTypeOf(name), "baidu_import", 0).also { it.importStatus = "processing"; it.importStage = "downloading" }
            fetchFromBaidu(m, dlink, r.s("baiduAccessToken"))
            st.materialJson(m)
        }
        on("POST", "materials/{}/import-retry") { r ->
            val m = r.mat().also { if (it.importStatus != "failed") biz("IMPORT_NOT_RETRYABLE", "当前导入状态为 ${it.importStatus}，无需重试") }
            m.importStatus = "processing"; m.importStage = "queued"; m.importError = null; m.retryRecommended = null
            if (m.partKeys.isNotEmpty()) process(m)
            st.materialJson(m)
        }
        on("GET", "materials/{}/segments") { r -> mapOf("items" to sortedSegs(r.mat()).map { st.segJson(it) }) }
        on("GET", "materials/{}/segments/not-proficient") { r -> mapOf("items" to sortedSegs(r.mat()).filter { it.np }.map { st.segJson(it) }) }
        on("PUT", "materials/{}/segments") { r ->
            val m = r.mat()
            val items = r.arr("items").map { el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: bad("items 元素必须是对象")
                fun n(k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: bad("断句缺少 $k")
                val text = o.get("text")?.takeIf { it.isJsonPrimitive }?.asString ?: bad("断句缺少 text")
                Triple(n("seq"), Triple(text.trim(), n("startSec"), n("endSec")), o.get("isNotProficient")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false)
            }.sortedBy { it.first }
            items.map { it.second }.fold(0.0) { prevEnd, (_, start, end) ->
                if (start < 0 || end <= start) bad("断句时间不合法：$start-$end")
                if (start < prevEnd - 0.001) bad("断句时间重叠：$start 早于上一句结束 $prevEnd")
                if (m.durationSec > 0 && end > m.durationSec + 1.0) bad("断句超出素材时长 ${m.durationSec} 秒")
                end
            }
            st.setSegments(m, items.map { it.second }, items.map { it.third }); Unit
        }
        on("PUT", "materials/{}/tags") { r ->
            val m = r.mat()
            val names = r.arr("names").map { it.takeIf { e -> e.isJsonPrimitive }?.asString?.trim()?.takeIf { s -> s.isNotEmpty() && s.length <= 20 } ?: bad("标签名需为 1-20 个字") }
            if (names.distinct().size > 10) bad("最多 10 个标签")
            m.tagIds.clear(); names.distinct().forEach { m.tagIds += st.tagByName(it).id }; Unit
        }
        on("GET", "materials/{}/play-url") { r ->
            val m = r.mat().also { if (it.source == "local") biz("NO_CLOUD_MEDIA", "本地素材没有云端音频") }
            if (m.importStatus == "uploading" || m.durationSec == 0) biz("MEDIA_NOT_READY", "素材音频尚未就绪")
            "$origin/files/media/${m.publicId}"
        }
        on("GET", "materials/{}/waveform-peaks") { r ->
            val m = r.mat()
            val dur = m.durationSec.toDouble().takeIf { it > 0 } ?: biz("WAVEFORM_NOT_READY", "波形尚未生成")
            val perSec = (4000 / dur).toInt().coerceIn(1, 20)
            mapOf("durationSec" to dur, "sampleRate" to perSec,
                "peaks" to StandInText.timelinePeaks(dur, sortedSegs(m).map { StandInText.Cue(it.start, it.end, it.text.ifEmpty { "." }) }, perSec))
        }
        on("GET", "materials/{}/core-analysis") { r -> analysis(r.mat().also { if (it.importStatus != "completed") biz("ANALYSIS_NOT_READY", "素材仍在处理中，请稍后再试") }) }
        on("POST", "materials/{}/subtitle") { r ->
            checkForceUpdate()
            val m = r.own(r.mat())
            applySubtitle(m, r.parts["file"] ?: r.parts.values.firstOrNull { it.filename != null } ?: bad("缺少字幕文件"), 0.0, false); done(m); Unit
        }
        on("POST", "materials/direct-upload/prepare") { r ->
            checkForceUpdate()
            val name = r.need("originalFilename", "缺少文件名")
            val ext = r.need("storageExtension", "缺少扩展名").removePrefix(".").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,8}")) } ?: bad("扩展名不合法")
            if (r.bool("copyrightConfirmed") == false) bad("请先确认版权声明")
            val m = r.s("appendToPublicId")?.takeIf { it.isNotBlank() }?.let { r.own(st.material(it, r.u)) } ?: run {
                checkCanAdd(r.u)
                if (st.totalSeconds(r.u) <= 0) biz("IMPORT_QUOTA_INSUFFICIENT", "导入时长已用完")
                st.newMaterial(r.u, name, fileTypeOf(name), "user_upload", 0).also { it.importStatus = "uploading"; it.importStage = "awaiting_upload" }
            }
            val key = "materials/${r.u.id}/${m.publicId}/part-${m.objectKeys.size + 1}.$ext".also { m.objectKeys += it }
            mapOf("accessKeyId" to "STS." + st.hex(20), "accessKeySecret" to st.hex(30), "securityToken" to st.hex(64), "expiration" to st.iso(st.now() + 3600_000L),
                "bucket" to BUCKET, "endpoint" to origin, "region" to "stand-in", "objectKey" to key, "publicId" to m.publicId)
        }
        on("POST", "materials/direct-upload/complete") { r ->
            checkForceUpdate()
            val m = r.own(st.material(r.f("publicId") ?: bad("缺少 publicId"), r.u))
            val dur = (r.f("durationSec") ?: r.f("audioDurationSeconds"))?.toDoubleOrNull()?.toInt()?.takeIf { it > 0 } ?: bad("durationSec 不合法")
            val total = r.f("totalParts")?.toIntOrNull()?.takeIf { it >= 1 } ?: bad("totalParts 不合法")
            val index = r.f("partIndex")?.toIntOrNull()?.takeIf { it in 1..total } ?: bad("partIndex 不合法")
            if (index > m.objectKeys.size) bad("第 $index 段尚未申请上传凭证")
            if (index > m.partsDone) {
                val plan = st.plan(r.u)
                if (dur > plan.maxDurationMin * 60) biz("DURATION_TOO_LONG", "${plan.name}单段音频最长 ${plan.maxDurationMin} 分钟")
                st.consume(r.u, dur)
                val offset = if (index == 1) 0.0 else m.durationSec.toDouble()
                m.durationSec = offset.toInt() + dur
                r.parts["subtitle"]?.let { applySubtitle(m, it, offset, index > 1) }
                (r.f("contentHash") ?: r.f("audioContentHash"))?.takeIf { it.isNotEmpty() && index == 1 }?.let { m.contentHash = it }
                m.partsDone = index
                m.partKeys[index] = m.objectKeys.last() to offset
            }
            when {
                index < total -> { m.importStatus = "uploading"; m.importStage = "part_${index}_of_$total" }
                m.segments.isNotEmpty() -> done(m)
                else -> { m.importStatus = "processing"; m.importStage = "asr_queued"; process(m) }
            }
            mapOf("taskId" to "task_${m.id}_$index", "material" to st.materialJson(m))
        }
        on("GET", "membership/can-add-material") { r ->
            checkCanAdd(r.u); if (st.totalSeconds(r.u) <= 0) biz("IMPORT_QUOTA_INSUFFICIENT", "导入时长已用完，可兑换或购买后继续"); true
        }

        // --- tags & study ---
        on("GET", "tags") { r ->
            val cat = r.query["category"]?.takeIf { it.isNotEmpty() }
            mapOf("items" to st.tags.filter { cat == null || it.category == cat }.sortedWith(compareBy<TagRec> { it.category }.thenBy { it.sortOrder }).map { st.tagJson(it) })
        }
        on("POST", "study/record") { r ->
            val m = st.material(r.s("materialPublicId") ?: r.s("material_public_id") ?: bad("缺少 materialPublicId"), r.u)
            r.u.studies.remove(m.id); r.u.studies[m.id] = st.now()
            r.num("studySeconds")?.let { r.u.studySeconds += it.toLong().coerceAtLeast(0) }; Unit
        }
        on("PUT", "segments/{}/proficient") { r ->
            val id = r.groups[0].toLongOrNull() ?: bad("断句 id 不合法")
            val seg = st.materials.values.filter { st.visible(it, r.u) }.flatMap { it.segments }.firstOrNull { it.id == id } ?: notFound("断句不存在")
            seg.np = r.bool("isNotProficient") ?: r.bool("proficient")?.not() ?: bad("缺少 isNotProficient"); Unit
        }
        on("GET", "study/recent") { r ->
            val byId = st.materials.values.filter { st.visible(it, r.u) }.associateBy { it.id }
            mapOf("items" to r.u.studies.entries.sortedByDescending { it.value }.mapNotNull { (id, at) ->
                byId[id]?.let { m -> mapOf("id" to m.id, "material" to st.materialJson(m), "lastStudyAt" to st.iso(at), "studyTime" to at / 1000,
                    "notProficientCount" to m.segments.count { it.np }) }
            }.take(r.q("limit", 20, 1..100)))
        }

        // --- membership & orders ---
        on("GET", "membership/plans") { _ -> st.plans.map { mapOf("id" to it.id, "code" to it.code, "name" to it.name, "maxMaterials" to it.maxMaterials,
            "maxFileSizeMb" to it.maxFileSizeMb, "maxDurationMin" to it.maxDurationMin, "importQuotaSeconds" to it.importQuotaSeconds, "sortOrder" to it.sortOrder) } }
        on("GET", "membership/products") { _ -> st.products.map { mapOf("id" to it.id, "bizType" to it.bizType, "code" to it.code, "name" to it.name,
            "priceCent" to it.priceCent, "sortOrder" to it.sortOrder, "creditCount" to it.creditCount, "planCode" to it.planCode,
            "durationType" to it.durationType, "durationDays" to it.durationDays, "importSeconds" to it.importSeconds) } }
        on("POST", "membership/orders") { r ->
            val bizType = r.need("bizType", "缺少 bizType"); val code = r.need("productCode", "缺少 productCode")
            val p = st.products.firstOrNull { it.code == code && it.bizType == bizType } ?: bad("商品不存在：$bizType/$code")
            val no = "FR" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(st.zone).format(Instant.ofEpochMilli(st.now())) + "%04d".format(st.orders.size + 1)
            st.orderJson(OrderRec(no, r.u.id, p, st.now()).also { st.orders[no] = it })
        }
        on("GET", "membership/orders") { r -> r.page(st.orders.values.filter { it.userId == r.u.id && !it.hidden }.sortedByDescending { it.createdAt }, "pageSize").map { st.orderJson(it) } }
        on("GET", "membership/orders/{}") { r -> st.orderJson(st.orders[r.groups[0]]?.takeIf { it.userId == r.u.id } ?: notFound("订单不存在")) }
        on("DELETE", "membership/orders/{}") { r -> (st.orders[r.groups[0]]?.takeIf { it.userId == r.u.id } ?: notFound("订单不存在")).hidden = true; Unit }
        on("POST", "membership/orders/{}/mock-pay") { r ->
            if (!mockPayEnabled) throw ApiError(403, "当前环境未开启模拟支付")
            st.orderJson(payableOrder(r).also { st.pay(it) })
        }
        on("POST", "membership/orders/{}/wechat-prepay") { r ->
            val o = payableOrder(r)
            val f = sortedMapOf("appid" to "wx_stand_in_app", "partnerid" to "1900000109", "prepayid" to "wx" + StandInText.sha256Hex(o.orderNo + st.hex(8)).take(28),
                "package" to "Sign=WXPay", "noncestr" to st.hex(16), "timestamp" to (st.now() / 1000).toString())
            mapOf("appId" to f["appid"], "partnerId" to f["partnerid"], "prepayId" to f["prepayid"], "packageValue" to f["package"], "nonceStr" to f["noncestr"],
                "timestamp" to f["timestamp"], "sign" to hmacHex(f.entries.joinToString("&") { "${it.key}=${it.value}" }), "orderNo" to o.orderNo)
        }
        on("POST", "membership/orders/{}/alipay-prepay") { r ->
            val o = payableOrder(r)
            val bizContent = gson.toJson(mapOf("out_trade_no" to o.orderNo, "total_amount" to "%.2f".format(o.product.priceCent / 100.0), "subject" to o.product.name))
            val params = sortedMapOf("app_id" to "2021000000000000", "method" to "alipay.trade.app.pay", "charset" to "utf-8", "sign_type" to "HMAC-SHA256",
                "timestamp" to st.iso(st.now())!!, "version" to "1.0", "biz_content" to bizContent)
            val sign = hmacHex(params.entries.joinToString("&") { "${it.key}=${it.value}" })
            mapOf("orderString" to params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" } + "&sign=$sign", "orderNo" to o.orderNo)
        }

        // --- featured (public), app version, feedback ---
        on("GET", "featured/home", auth = false) { _ ->
            val themes = st.featured.filter { it.themeTitle != null }.groupBy { it.themeTitle!! }.entries.toList()
            mapOf("version" to (st.featured.maxOfOrNull { it.updatedAt } ?: 0L),
                "themes" to themes.mapIndexed { i, (title, items) -> mapOf("id" to i + 1L, "title" to title, "subtitle" to "共 ${items.size} 部", "coverUrl" to null,
                    "contentIds" to items.map { it.id }, "contents" to items.map { mapOf("contentId" to it.id, "displayTag" to it.tags?.substringBefore(',')) }) },
                "contents" to st.featured.map { featuredSummary(it) })
        }
        on("GET", "featured/content/{}", auth = false) { r ->
            val f = st.featured.firstOrNull { it.id == r.groups[0].toLongOrNull() } ?: notFound("作品不存在或已下架")
            featuredSummary(f) + mapOf("intro" to f.intro, "howToPractice" to f.howToPractice, "publisher" to f.publisher, "updatedAt" to f.updatedAt)
        }
        on("GET", "app/version", auth = false) { r ->
            val platform = r.query["platform"]?.lowercase()?.takeIf { it == "android" || it == "ios" } ?: bad("platform 需为 android 或 ios")
            val v = appVersion
            mapOf("latestVersionCode" to v.latest, "latestVersionName" to v.name, "minSupportedVersionCode" to v.minSupported,
                "releaseNotes" to (v.notes ?: "版本 ${v.name}（${v.latest}）"), "downloadUrl" to if (platform == "android") "$origin/files/app/followread-${v.latest}.apk" else null,
                "playStoreUrl" to null, "appStoreUrl" to if (platform == "ios") "$origin/files/app/ios-${v.latest}" else null)
        }
        on("POST", "feedback") { r ->
            val content = r.f("content")?.takeIf { it.isNotEmpty() && it.length <= 1000 } ?: bad("反馈内容需为 1-1000 字")
            val image = r.parts["image"]?.bytes?.also { if (it.size > 5 * 1024 * 1024) bad("图片不能超过 5MB") }
            st.feedbacks += FeedbackRecord(r.u.id, content, r.f("contact").orEmpty(), image?.size); Unit
        }

        // --- system messages ---
        fun msgs(u: UserRec) = st.messages.filter { it.userId == null || it.userId == u.id }.sortedWith(compareByDescending<MsgRec> { it.publishAt }.thenByDescending { it.id })
        on("GET", "sys-messages") { r ->
            val list = msgs(r.u)
            mapOf("items" to list.map { mapOf("id" to it.id, "title" to it.title, "body" to it.body, "actionText" to it.actionText, "actionUrl" to it.actionUrl,
                "publishAt" to st.iso(it.publishAt), "read" to (it.id in r.u.readMsgIds)) }, "unreadCount" to list.count { it.id !in r.u.readMsgIds })
        }
        on("GET", "sys-messages/unread-count") { r -> mapOf("unreadCount" to msgs(r.u).count { it.id !in r.u.readMsgIds }) }
        on("POST", "sys-messages/mark-read") { r ->
            val ids = r.arr("ids").map { it.asString.toLongOrNull() ?: bad("ids 不合法") }.toSet()
            r.u.readMsgIds += msgs(r.u).map { it.id }.filter { it in ids }; Unit
        }

        // --- points ---
        fun streakNow(u: UserRec) = st.today().let { st.streak(u, if (it in u.checkins) it else it.minusDays(1)) }
        on("GET", "points/balance") { r -> st.balanceJson(r.u) }
        on("GET", "points/checkin/status") { r ->
            val checked = st.today() in r.u.checkins; val streak = streakNow(r.u)
            mapOf("checkinDate" to st.today().toString(), "checkedToday" to checked, "todayRewardPoints" to st.checkinReward(if (checked) streak else streak + 1), "continuousDays" to streak)
        }
        on("POST", "points/checkin") { r ->
            checkinProof(r.s("proof"))
            val today = st.today()
            val granted = r.u.checkins.add(today)
            val streak = st.streak(r.u, today)
            val reward = if (granted) st.checkinReward(streak) else 0
            if (granted) st.earn(r.u, reward, "checkin", "CHK$today", "连续打卡第 $streak 天")
            mapOf("checkinDate" to today.toString(), "granted" to granted, "rewardPoints" to reward, "pointsBalance" to st.balance(r.u), "continuousDays" to streak)
        }
        on("GET", "points/checkin/history") { r ->
            val month = r.query["month"]?.takeIf { it.isNotBlank() }?.let { runCatching { YearMonth.parse(it) }.getOrNull() ?: bad("month 格式应为 yyyy-MM") } ?: YearMonth.from(st.today())
            val dates = r.u.checkins.filter { YearMonth.from(it) == month }
            mapOf("month" to month.toString(), "totalCheckinDays" to dates.size, "continuousDays" to streakNow(r.u), "checkedDates" to dates.map { it.toString() })
        }
        on("GET", "points/exchange-rules") { _ -> st.rules.map { mapOf("id" to it.id, "code" to it.code, "name" to it.name, "costPoints" to it.costPoints,
            "importSeconds" to it.importSeconds, "sortOrder" to it.sortOrder) } }
        on("POST", "points/exchange") { r ->
            val u = r.u
            val ruleId = r.num("ruleId")?.toLong() ?: bad("缺少 ruleId")
            val reqNo = r.need("requestNo", "缺少 requestNo")
            u.exchanges[reqNo]?.let { return@on it } // idempotent per requestNo
            val rule = st.rules.firstOrNull { it.id == ruleId } ?: notFound("兑换规则不存在")
            val today = st.today()
            if (u.exchangeDays.any { it.first == today }) biz("POINTS_EXCHANGE_DAILY_LIMIT", "今日已兑换过，明天再来")
            if (u.exchangeDays.filter { YearMonth.from(it.first) == YearMonth.from(today) }.sumOf { it.second } + rule.importSeconds > 3600)
                biz("POINTS_EXCHANGE_MONTHLY_LIMIT", "本月最多可兑换60分钟导入时长")
            st.spend(u, rule.costPoints, "exchange", reqNo, rule.name)
            u.batches += Batch(st.nextId(), "points_exchange", rule.importSeconds, st.now() + 30 * DAY)
            u.exchangeDays += today to rule.importSeconds
            mapOf("requestNo" to reqNo, "costPoints" to rule.costPoints, "importSeconds" to rule.importSeconds, "pointsBalance" to st.balance(u),
                "totalImportSeconds" to st.totalSeconds(u)).also { u.exchanges[reqNo] = it }
        }
        on("GET", "points/exchange-logs") { r -> st.sweep(r.u); r.u.pointLogs.filter { it.reason == "exchange" }.asReversed().take(r.q("limit", 20, 1..200)).map { st.logJson(it) } }
        on("GET", "points/logs") { r -> st.sweep(r.u); r.u.pointLogs.asReversed().take(r.q("limit", 50, 1..200)).map { st.logJson(it) } }

        // --- practice, ASR, translation ---
        @Suppress("UNCHECKED_CAST")
        fun pattern(m: MatRec?, id: String?, field: String) = if (m == null || id == null) null
            else (analysis(m)["patterns"] as List<Map<String, Any?>>).firstOrNull { it["id"] == id }?.get(field) as String?
        on("POST", "phrase-practice/feedback") { r ->
            st.material(r.need("materialPublicId", "缺少 materialPublicId"), r.u)
            StandInText.phraseFeedback(r.need("phraseEn", "缺少 phraseEn"), r.need("asrText", "没有识别到你的朗读"))
        }
        on("POST", "sentence-practice/feedback") { r ->
            val m = st.material(r.need("materialPublicId", "缺少 materialPublicId"), r.u)
            StandInText.sentenceFeedback(r.s("pattern") ?: pattern(m, r.s("patternId"), "pattern"), r.need("asrText", "没有识别到你的句子"), r.s("followupQuestion"))
        }
        on("POST", "asr/transcribe") { r ->
            r.need("scene", "缺少 scene")
            val audio = r.s("audioBase64")?.takeIf { it.isNotBlank() }?.let {
                try { Base64.getMimeDecoder().decode(it) } catch (e: IllegalArgumentException) { bad("audioBase64 不是合法的 Base64") }
            } ?: r.s("audioUrl")?.takeIf { it.isNotBlank() }?.let { url ->
                st.blobs[URLDecoder.decode(url.substringAfter("$origin/files/", "\u0000"), "UTF-8")]?.first ?: bad("无法读取 audioUrl 指向的音频")
            } ?: bad("缺少音频（audioBase64 或 audioUrl）")
            if (audio.isEmpty()) bad("音频为空")
            val durMs = ((StandInText.wavDurationSec(audio) ?: (audio.size / 32000.0)) * 1000).toLong()
            // The audio is heard: ffmpeg and pocketsphinx decode what was said in it (StandInSpeech).
            val file = java.io.File.createTempFile("asr", ".audio").apply { writeBytes(audio) }
            val text = try { StandInSpeech.transcribe(file) } catch (e: java.io.IOException) { bad("音频无法解码") } finally { file.delete() }
            mapOf("text" to text, "segments" to if (text.isBlank()) emptyList() else listOf(mapOf("text" to text, "startMs" to 0, "endMs" to durMs)))
        }
        on("POST", "translate/segments/en-zh") { r ->
            val items = r.arr("items").also { if (it.size() > 200) bad("单次最多翻译 200 句") }
            mapOf("items" to items.map { el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: bad("items 元素必须是对象")
                val id = o.get("segmentId")?.asString?.toLongOrNull() ?: bad("缺少 segmentId")
                val text = o.get("text")?.takeIf { it.isJsonPrimitive }?.asString ?: bad("缺少 text")
                mapOf("segmentId" to id, "textHash" to StandInText.textHash(text), "translationZh" to StandInText.translateEnZh(text))
            })
        }
    }
}
