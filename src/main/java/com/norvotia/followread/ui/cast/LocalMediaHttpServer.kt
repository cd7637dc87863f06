/*
 * Shares one published local video over HTTP with NanoHTTPD so a cast receiver on the network can
 * fetch it. publish stores the source URI, MIME type, length and a new random token, and returns
 * the token. Clients then request /stream/{token}, adding ?k= when a gate secret is set. serve
 * routes each request; stream requests check the token, then the gate, then parse Range, open the
 * source at the start offset and reply with a fixed-length or chunked body. Publishing again
 * replaces the token, so earlier URLs get 403.
 */
package com.norvotia.followread.ui.cast

import android.content.Context
import android.net.Uri
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.net.SocketException
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

/**
 * 局域网 HTTP 服务（供投屏播放共享本地视频文件）。
 * 地址示例：http://192.168.x.x:19090/stream/{token}
 */
class LocalMediaHttpServer(
    private val context: Context,
    port: Int = 19090,
    initialCastGateSecret: String = ""
) : NanoHTTPD(port) {
    private val tag = "LocalMediaHttpServer"
    private var streamUri: Uri? = null
    /**
     * Stays null until publish is called, and while it is null every stream request is refused
     * with 403.
     */
    private var streamToken: String? = null
    private var streamMime: String = "video/mp4"
    /** 已知总字节数时 >=0；未知时为 -1。 */
    private var streamLength: Long = -1L

    /** 空则不校验 ?k= */
    @Volatile
    private var castGateSecret: String = initialCastGateSecret.trim()

    /**
     * An empty or blank value turns the ?k= check off. The field is volatile so request threads
     * see the update.
     */
    fun setCastGateSecret(secret: String) {
        castGateSecret = secret.trim()
    }

    /**
     * Each call makes a new 32-character hex token from a UUID with its dashes removed, so only
     * the newest URL is served. The stream fields are plain vars that request threads read without
     * locking.
     */
    fun publish(uri: Uri, mime: String?, length: Long): String {
        streamUri = uri
        streamMime = mime ?: "video/mp4"
        streamLength = length
        streamToken = UUID.randomUUID().toString().replace("-", "")
        Log.i(tag, "publish: uri=$uri, mime=$streamMime, len=$streamLength, token=${streamToken?.take(8)}...")
        return streamToken!!
    }

    /**
     * Any exception a handler throws is logged here and turned into a JSON 500 response.
     */
    override fun serve(session: IHTTPSession): Response {
        Log.i(tag, "serve: method=${session.method}, uri=${session.uri}, range=${session.headers["range"]}")
        return try {
            when {
            session.method == Method.GET && session.uri == "/health" -> {
                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    "{\"status\":\"UP\",\"service\":\"local-media-http\"}"
                )
            }
            (session.method == Method.GET || session.method == Method.HEAD) && session.uri.startsWith("/stream/") -> {
                if (session.method == Method.HEAD) {
                    serveStreamHead(session)
                } else {
                    serveStream(session)
                }
            }
            else -> {
                newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    "application/json",
                    "{\"ok\":false,\"message\":\"not found\"}"
                )
            }
            }
        } catch (e: Exception) {
            Log.e(tag, "serve failed: uri=${session.uri}", e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "application/json",
                "{\"ok\":false,\"message\":\"server internal error\"}"
            )
        }
    }

    /** 解析 Range 头，返回 Pair(startInclusive, contentLength) */
    private fun parseByteRange(rangeHeader: String?, totalLen: Long): Pair<Long, Long> {
        // No header, or a header that is not a bytes range, means the whole body from 0, with
        // length totalLen or -1 when the size is unknown. Only the first range of a
        // comma-separated list is used.
        if (rangeHeader.isNullOrBlank()) return Pair(0L, if (totalLen >= 0L) totalLen else -1L)
        val h = rangeHeader.trim()
        if (!h.startsWith("bytes=", ignoreCase = true)) return Pair(0L, if (totalLen >= 0L) totalLen else -1L)
        val rest = h.substring("bytes=".length).substringBefore(",").trim()
        // Suffix form means the last N bytes. With total 1000, bytes=-200 gives (800, 200), and
        // bytes=-5000 clamps start to 0 and gives (0, 1000). An unparsable suffix counts as 0,
        // giving (1000, 0).
        if (rest.startsWith("-")) {
            val suffix = rest.removePrefix("-").toLongOrNull() ?: 0L
            if (totalLen >= 0L) {
                val start = (totalLen - suffix).coerceAtLeast(0L)
                return Pair(start, (totalLen - start).coerceAtLeast(0L))
            }
            return Pair(0L, -1L)
        }
        val dash = rest.indexOf('-')
        if (dash < 0) return Pair(0L, if (totalLen >= 0L) totalLen else -1L)
        // A start that is negative or unparsable becomes 0.
        val ss = rest.substring(0, dash).toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val es = rest.substring(dash + 1)
        // Open-ended form: with total 1000, bytes=500- gives (500, 500).
        if (es.isEmpty()) {
            return if (totalLen >= 0L) {
                Pair(ss, (totalLen - ss).coerceAtLeast(0L))
            } else {
                Pair(ss, -1L)
            }
        }
        // With total 150, bytes=100-199 gives 100 bytes, clamped to the 50 left. An end before the
        // start gives 0, and an unparsable end gives unknown length -1.
        val endInclusive = es.toLongOrNull() ?: return Pair(ss, -1L)
        val contentLen = (endInclusive - ss + 1L).coerceAtLeast(0L)
        return Pair(ss, if (totalLen >= 0L) contentLen.coerceAtMost((totalLen - ss).coerceAtLeast(0L)) else contentLen)
    }

    /**
     * Answers HEAD without opening the source. It runs the same token and gate checks as GET, and
     * sends the full size when it is known.
     */
    private fun serveStreamHead(session: IHTTPSession): Response {
        // The token is the path after /stream/, with anything after ? dropped.
        val token = session.uri.removePrefix("/stream/").substringBefore("?")
        val uri = streamUri
        // The token is checked before the gate, so a wrong token gets "invalid token" and a right
        // token with a wrong k gets "unauthorized".
        if (streamToken == null || uri == null || token != streamToken) {
            return newFixedLengthResponse(
                Response.Status.FORBIDDEN,
                "application/json",
                "{\"ok\":false,\"message\":\"invalid token\"}"
            )
        }
        if (!streamGateAllows(session)) {
            return newFixedLengthResponse(
                Response.Status.FORBIDDEN,
                "application/json",
                "{\"ok\":false,\"message\":\"unauthorized\"}"
            )
        }
        val totalLen = streamLength
        val mime = streamMime
        val response = newFixedLengthResponse(
            Response.Status.OK,
            mime,
            ByteArrayInputStream(ByteArray(0)),
            0L
        )
        response.addHeader("Accept-Ranges", "bytes")
        if (totalLen >= 0L) {
            response.addHeader("Content-Length", totalLen.toString())
        }
        // 显式关闭连接
        response.addHeader("Connection", "close")
        Log.i(tag, "serveStreamHead: len=$totalLen, mime=$mime")
        return response
    }

    private fun serveStream(session: IHTTPSession): Response {
        try {
            val token = session.uri.removePrefix("/stream/").substringBefore("?")
            val uri = streamUri
            if (streamToken == null || uri == null || token != streamToken) {
                Log.w(tag, "invalid token: got=${token.take(8)}..., expected=${streamToken?.take(8)}...")
                return newFixedLengthResponse(
                    Response.Status.FORBIDDEN,
                    "application/json",
                    "{\"ok\":false,\"message\":\"invalid token\"}"
                )
            }
            if (!streamGateAllows(session)) {
                return newFixedLengthResponse(
                    Response.Status.FORBIDDEN,
                    "application/json",
                    "{\"ok\":false,\"message\":\"unauthorized\"}"
                )
            }
            val totalLen = streamLength
            val rangeHeader = session.headers["range"]
            // The start offset and byte count are parsed before the source is opened, because
            // openInputAt needs the offset.
            val (start, remainingBeforeClamp) = parseByteRange(rangeHeader, totalLen)
            var remaining = remainingBeforeClamp
            Log.i(tag, "serveStream: token ok, start=$start, byteCount=$remainingBeforeClamp, totalLen=$totalLen, mime=$streamMime")

            // The returned stream is already advanced to start. Any failure to open it becomes a
            // JSON 500.
            val input: InputStream = openInputAt(uri, start) ?: return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "application/json",
                "{\"ok\":false,\"message\":\"open stream failed\"}"
            )

            // An unknown count from parsing is filled from the total when the total is known;
            // otherwise it stays -1.
            if (remaining < 0L) {
                remaining = if (totalLen > 0L) (totalLen - start).coerceAtLeast(0L) else -1L
            }

            val hasRange = !rangeHeader.isNullOrBlank()
            // 206 is sent only when a Range header was present and the byte count is positive;
            // otherwise the reply is 200.
            val status = when {
                hasRange && remaining > 0L && totalLen > 0L -> Response.Status.PARTIAL_CONTENT
                hasRange && remaining > 0L -> Response.Status.PARTIAL_CONTENT
                else -> Response.Status.OK
            }

            // A count of 0 or -1 takes the chunked path, so a zero-length range is also sent
            // chunked.
            val response = if (remaining > 0L) {
                // 长度已知：固定长度响应
                newFixedLengthResponse(status, streamMime, input, remaining)
            } else {
                // 长度未知：分块传输，无法声明 Content-Length
                newChunkedResponse(status, streamMime, input)
            }
            response.addHeader("Accept-Ranges", "bytes")
            if (remaining > 0L) {
                response.addHeader("Content-Length", remaining.toString())
                if (status == Response.Status.PARTIAL_CONTENT && totalLen > 0L) {
                    // With start 800, remaining 200 and total 1000, this gives bytes 800-999/1000.
                    // When the total is unknown, the next branch uses * as the total.
                    val end = minOf(start + remaining - 1L, totalLen - 1L)
                    response.addHeader("Content-Range", "bytes $start-$end/$totalLen")
                } else if (status == Response.Status.PARTIAL_CONTENT) {
                    response.addHeader("Content-Range", "bytes $start-${start + remaining - 1L}/*")
                }
            }
            response.addHeader("Connection", "close")

            Log.i(tag, "serveStream: response=$status, remaining=$remaining")
            return response
        } catch (e: Exception) {
            Log.e(tag, "serveStream failed", e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "application/json",
                "{\"ok\":false,\"message\":\"serve stream failed\"}"
            )
        }
    }

    /**
     * A file scheme is opened by path and any other scheme through ContentResolver; the stream is
     * then skipped forward to skipBytes.
     */
    private fun openInputAt(uri: Uri, skipBytes: Long): InputStream? {
        return try {
            val input = if (uri.scheme.equals("file", ignoreCase = true)) {
                val p = uri.path ?: return null
                FileInputStream(p)
            } else {
            context.contentResolver.openInputStream(uri)
            } ?: return null
            var skipped = 0L
            // skip may return 0 before the end of the stream, so the loop falls back to reads of
            // up to 8192 bytes. For example, 20000 bytes become reads of 8192, 8192 and 3616. A
            // read of 0 or less stops early at end of stream.
            while (skipped < skipBytes) {
                val n = input.skip(skipBytes - skipped)
                if (n <= 0) {
                    val buf = ByteArray((minOf(skipBytes - skipped, 8192L)).toInt())
                    val read = input.read(buf)
                    if (read <= 0) break
                    skipped += read
                } else skipped += n
            }
            input
        } catch (e: SocketException) {
            // 客户端提前关闭时只告警，不打印堆栈
            if (e.message?.contains("closed", ignoreCase = true) == true) {
                Log.w(tag, "client closed stream early")
            } else {
                Log.e(tag, "openInputAt failed", e)
            }
            // Every failure path returns null, which serveStream turns into a 500.
            null
        } catch (e: Exception) {
            Log.e(tag, "openInputAt failed", e)
            null
        }
    }

    /**
     * With no secret every request passes. Otherwise k must equal the secret byte for byte as
     * UTF-8, and a missing k fails.
     */
    private fun streamGateAllows(session: IHTTPSession): Boolean {
        val secret = castGateSecret.trim()
        if (secret.isEmpty()) return true
        val k = queryParamK(session)
        if (k.isEmpty()) return false
        val a = secret.toByteArray(Charsets.UTF_8)
        val b = k.toByteArray(Charsets.UTF_8)
        if (a.size != b.size) return false
        return MessageDigest.isEqual(a, b)
    }

    /**
     * Splits the raw query on &, skips parts with no = or an empty key, and returns the first k
     * value URL-decoded and trimmed. A malformed percent escape throws, and the caller's catch
     * turns that into a 500.
     */
    private fun queryParamK(session: IHTTPSession): String {
        val query = session.queryParameterString ?: return ""
        if (query.isBlank()) return ""
        query.split("&").forEach { part ->
            val idx = part.indexOf('=')
            if (idx <= 0) return@forEach
            val key = part.substring(0, idx)
            if (key == "k") {
                val value = part.substring(idx + 1)
                return URLDecoder.decode(value, Charsets.UTF_8.name()).trim()
            }
        }
        return ""
    }
}
