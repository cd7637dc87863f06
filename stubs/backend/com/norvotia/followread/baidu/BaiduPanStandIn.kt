// Stand-in for Baidu's OAuth sign-in and the Baidu Netdisk (xpan) file API (NOT Baidu's servers). A small
// HTTP server on 127.0.0.1 (ephemeral port) over a real folder the run hands it:
//  - GET /oauth/2.0/authorize?response_type=token&redirect_uri=..  a plain authorise page: it issues a token
//    and redirects to redirect_uri#access_token=<token>&expires_in=..&scope=basic netdisk (no sign-in form);
//  - GET /rest/2.0/xpan/file?method=list&access_token&dir&start&limit  the folder's entries;
//  - GET /rest/2.0/xpan/multimedia?method=filemetas&access_token&fsids=[..]&dlink=1  metas with a dlink;
//  - GET /file/<fsId>?sign=..&access_token=..  the dlink download of the real file; it needs a valid token
//    and the User-Agent "pan.baidu.com", else HTTP 403.
// A bad or expired token gets errno -6 from the REST calls. Tests: BaiduPanStandIn.shared().reset(rootFolder).
package com.norvotia.followread.baidu

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

class BaiduPanStandIn private constructor() {
    private val lock = Any()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val origin: String
    /** The value for the app's `followread.baiduPanBaseUrl` setting. */
    val baseUrl: String
    /** The authorise page, for the app's `followread.baiduOAuthUrl` setting. */
    val authorizeUrl: String

    private var root: File? = null
    private val tokens = mutableSetOf<String>()
    private val fsIds = mutableMapOf<String, Long>()
    private var nextFsId = 100_000_001L
    private val log = mutableListOf<String>()

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "baidu-pan-stand-in").apply { isDaemon = true } }
        server.start()
        origin = "http://127.0.0.1:${server.address.port}"
        baseUrl = "$origin/"
        authorizeUrl = "$origin/oauth/2.0/authorize"
    }

    /** Serves [rootFolder] as the Netdisk's "/" and forgets every token issued. */
    fun reset(rootFolder: File) = synchronized(lock) { root = rootFolder; tokens.clear(); fsIds.clear(); log.clear() }
    /** Every token issued so far stops working (as when it expires or is revoked). */
    fun expireTokens() = synchronized(lock) { tokens.clear() }
    /** "METHOD path?query" of every request received since reset(). */
    fun requests(): List<String> = synchronized(lock) { log.toList() }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            synchronized(lock) { log += "${ex.requestMethod} ${ex.requestURI}" }
            when {
                path == "/oauth/2.0/authorize" -> authorize(ex, q)
                path == "/rest/2.0/xpan/file" && q["method"] == "list" -> rest(ex, q) { list(q) }
                path == "/rest/2.0/xpan/multimedia" && q["method"] == "filemetas" -> rest(ex, q) { metas(q) }
                path.startsWith("/file/") -> download(ex, path.removePrefix("/file/"), q)
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Throwable) {
            runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        } finally { ex.close() }
    }

    private fun authorize(ex: HttpExchange, q: Map<String, String>) {
        val redirect = q["redirect_uri"]
        // Any non-blank client_id and redirect_uri pass this check, and a token is issued at once;
        // Baidu's own authorise endpoint checks both against a registered app.
        if (q["response_type"] != "token" || redirect.isNullOrBlank() || q["client_id"].isNullOrBlank()) {
            return send(ex, 400, "text/plain", "invalid_request".toByteArray())
        }
        val token = "bd." + UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) { tokens += token }
        ex.responseHeaders.set("Location", "$redirect#access_token=$token&expires_in=2592000&scope=" + URLEncoder.encode("basic netdisk", "UTF-8"))
        send(ex, 302, "text/html", "<a href=\"$redirect\">continue</a>".toByteArray())
    }

    private fun rest(ex: HttpExchange, q: Map<String, String>, body: () -> Map<String, Any?>) {
        val ok = synchronized(lock) { q["access_token"] in tokens }
        val answer = if (!ok) mapOf("errno" to -6, "request_id" to System.nanoTime()) else body()
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())
    }

    private fun fileAt(path: String): File? {
        val base = root ?: return null
        val f = File(base, path.trimStart('/')).canonicalFile
        return f.takeIf { it.exists() && it.path.startsWith(base.canonicalPath) }
    }

    private fun netPath(f: File): String = "/" + f.canonicalFile.relativeTo(root!!.canonicalFile).invariantSeparatorsPath
    private fun fsId(f: File): Long = synchronized(lock) { fsIds.getOrPut(netPath(f)) { nextFsId++ } }
    private fun byFsId(id: Long): File? = synchronized(lock) { fsIds.entries.firstOrNull { it.value == id }?.key }?.let { fileAt(it) }

    /**
     * Only categories 1 to 4 and 6 come out of this stub; Baidu also uses 5 for applications and 7
     * for torrents, which land in 6 here.
     */
    private fun category(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "mp4", "mov", "mkv", "avi", "flv", "m4v", "webm" -> 1
        "mp3", "wav", "m4a", "aac", "flac", "ogg", "wma" -> 2
        "jpg", "jpeg", "png", "gif", "bmp" -> 3
        "txt", "doc", "docx", "pdf", "xls", "ppt" -> 4
        else -> 6
    }

    private fun entry(f: File) = mapOf(
        "fs_id" to fsId(f), "path" to netPath(f), "server_filename" to f.name, "size" to if (f.isDirectory) 0 else f.length(),
        "isdir" to if (f.isDirectory) 1 else 0, "category" to if (f.isDirectory) 6 else category(f.name),
        "server_mtime" to f.lastModified() / 1000,
    )

    private fun list(q: Map<String, String>): Map<String, Any?> {
        val dir = fileAt(q["dir"] ?: "/")?.takeIf { it.isDirectory } ?: return mapOf("errno" to -9, "list" to emptyList<Any>())
        val start = q["start"]?.toIntOrNull() ?: 0
        val limit = q["limit"]?.toIntOrNull() ?: 1000
        // Entries are always sorted by name, and the order and desc query parameters are ignored,
        // unlike Baidu's list call, which honours them.
        val all = dir.listFiles().orEmpty().sortedBy { it.name }
        return mapOf("errno" to 0, "guid_info" to "", "list" to all.drop(start).take(limit).map { entry(it) })
    }

    private fun metas(q: Map<String, String>): Map<String, Any?> {
        val ids = q["fsids"].orEmpty().trim('[', ']').split(',').mapNotNull { it.trim().toLongOrNull() }
        if (ids.isEmpty()) return mapOf("errno" to 2, "list" to emptyList<Any>())
        val list = ids.mapNotNull { id -> byFsId(id) }.map { f ->
            val e = entry(f)
            mapOf("fs_id" to e["fs_id"], "filename" to f.name, "path" to e["path"], "size" to e["size"], "isdir" to e["isdir"],
                "category" to e["category"], "dlink" to if (q["dlink"] == "1" && f.isFile) "${origin}/file/${e["fs_id"]}?sign=${UUID.randomUUID()}" else null)
        }
        return mapOf("errno" to 0, "list" to list)
    }

    private fun download(ex: HttpExchange, id: String, q: Map<String, String>) {
        val ua = ex.requestHeaders.getFirst("User-Agent")
        val ok = synchronized(lock) { q["access_token"] in tokens }
        val f = id.toLongOrNull()?.let { byFsId(it) }?.takeIf { it.isFile }
        when {
            ua != "pan.baidu.com" || !ok -> send(ex, 403, "application/json", "{\"errno\":31045}".toByteArray())
            f == null -> send(ex, 404, "application/json", "{\"errno\":31066}".toByteArray())
            else -> send(ex, 200, "application/octet-stream", f.readBytes())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        @Volatile private var instance: BaiduPanStandIn? = null
        /** One server per JVM, started on first use. */
        @JvmStatic fun shared(): BaiduPanStandIn = instance ?: synchronized(this) { instance ?: BaiduPanStandIn().also { instance = it } }
    }
}
