/*
 * Keeps media files, dubbing clips and per-material progress markers for materials on the device,
 * and resolves which local file to play. Originals are copied into an "originals" folder and
 * downloads land beside it in the cache folder. Each is named material_{id} plus an extension, and
 * an optional Room index maps an id to its path. Lookups try the index first and fall back to
 * scanning by that filename prefix, re-indexing or dropping index rows as they go. Dubbing clips
 * and the two markers live under filesDir, are keyed by the id, and are cleared by their own
 * methods or by clearAllLocalData.
 */
package com.norvotia.followread.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.Log
import com.norvotia.followread.data.local.LocalMaterialDao
import com.norvotia.followread.data.local.LocalMaterialEntity
import java.io.File
import java.io.InputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The DAO is optional: with null, index reads and writes are skipped and lookups rely only on
 * filename scans. The two dlink-to-cache download methods that need it fail instead.
 */
class MediaCacheRepository(
    internal val context: Context,
    private val localMaterialDao: LocalMaterialDao? = null,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    private val tag = "MediaCacheRepo"
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so the cache then falls
     * back to internal filesDir. The lazy mkdirs runs only once, so later code calls
     * ensureCacheDirs after deletions.
     */
    private val cacheDir by lazy {
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        File(baseDir, "elearning_cache").apply { mkdirs() }
    }
    private val originalsDir by lazy {
        File(cacheDir, "originals").apply { mkdirs() }
    }

    /** 配音按小句保存位置：files/dubbing/{materialPublicId}/ */
    internal val dubbingDir: File by lazy {
        File(context.filesDir, "dubbing").apply { mkdirs() }
    }

    /** 已开始配音标记目录：files/dubbing_started/{materialPublicId} 存在即表示该素材已标记「开始配音」 */
    private val dubbingStartedDir by lazy {
        File(context.filesDir, "dubbing_started").apply { mkdirs() }
    }

    /** 已完成跟读标记目录：files/follow_read_done/{materialPublicId} 存在即表示该素材跟读整体完成 */
    private val followReadDoneDir by lazy {
        File(context.filesDir, "follow_read_done").apply { mkdirs() }
    }

    /**
     * Recreates folders that clearing or outside deletion removed after the lazy initializers ran.
     * followReadDoneDir is not among them.
     */
    private fun ensureCacheDirs() {
        if (!cacheDir.exists()) cacheDir.mkdirs()
        if (!originalsDir.exists()) originalsDir.mkdirs()
        if (!dubbingDir.exists()) dubbingDir.mkdirs()
        if (!dubbingStartedDir.exists()) dubbingStartedDir.mkdirs()
    }

    /**
     * 将本地文件保存到应用私有目录 originals（不压缩、不转码，原样复制）。
     * 目录内会按 materialPublicId 命名，并在 Room 中记录索引。
     */
    suspend fun saveLocalOriginal(materialPublicId: String, sourceFile: File): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            ensureCacheDirs()
            // With no dot the default "mp4" is used. Otherwise the suffix is lowercased and
            // checked against the list: "clip.MOV" gives ".mov", while "notes.txt" gives ".mp4".
            val extension = sourceFile.name.substringAfterLast('.', "mp4").lowercase()
                .takeIf { it in listOf("mp4", "m4v", "mov", "mp3", "m4a", "wav", "aac", "ogg", "flac") }
                ?.let { ".$it" } ?: ".mp4"
            // Copying the same id again overwrites the file of that extension. A different
            // extension leaves the old file in place next to the new one.
            val targetFile = File(originalsDir, "material_$materialPublicId$extension")
            targetFile.parentFile?.mkdirs()
            sourceFile.inputStream().use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            Log.i(
                tag,
                "[saveLocalOriginal] materialPublicId=$materialPublicId, src=${sourceFile.absolutePath}, dest=${targetFile.absolutePath}, exists=${targetFile.exists()}, size=${targetFile.length()}",
            )

            // The index row is written only after the copy succeeded. An exception from the copy
            // skips it and is returned as a failure by runCatching.
            localMaterialDao?.insert(
                LocalMaterialEntity(
                    materialPublicId,
                    targetFile.absolutePath,
                ),
            )

            Log.i(
                tag,
                "[saveLocalOriginal] dao_index_written materialPublicId=$materialPublicId, localPath=${targetFile.absolutePath}",
            )
        }
    }

    /**
     * 查询素材对应的本地原文件（不压缩版本）。
     */
    suspend fun getLocalOriginalPath(materialPublicId: String): String? = withContext(Dispatchers.IO) {
        ensureCacheDirs()

        // An index row whose file has gone falls through to the directory scan rather than
        // returning null. The row itself is kept here, unlike in getCachedPath.
        localMaterialDao?.getByMaterialPublicId(materialPublicId)?.let { entity ->
            val file = File(entity.localPath)
            Log.i(
                tag,
                "[getLocalOriginalPath] dao_hit materialPublicId=$materialPublicId, path=${entity.localPath}, exists=${file.exists()}, size=${if (file.exists()) file.length() else -1L}",
            )
            if (file.exists()) {
                return@withContext "file://${file.absolutePath}"
            }
        }

        // Matching on the exact name or the name plus "." keeps ids apart: id "4" matches
        // "material_4.mp4" but not "material_42.mp4".
        val prefix = "material_$materialPublicId"
        val candidates = originalsDir.listFiles { file ->
            (file.name == prefix || file.name.startsWith("$prefix.")) && file.isFile
        }.orEmpty()

        Log.i(
            tag,
            "[getLocalOriginalPath] scan materialPublicId=$materialPublicId, prefix=$prefix, candidates=${candidates.joinToString { "${it.name}(${it.length()})" }}",
        )

        // listFiles order is unspecified, so with several extensions for one id any one of them
        // may be returned.
        val file = candidates.firstOrNull()?.takeIf { it.exists() }
            ?: run {
                Log.w(tag, "[getLocalOriginalPath] miss materialPublicId=$materialPublicId")
                return@withContext null
            }

        // A scan hit is written back to the index so the next call takes the faster index path.
        localMaterialDao?.insert(
            LocalMaterialEntity(
                materialPublicId,
                file.absolutePath,
            ),
        )

        Log.i(
            tag,
            "[getLocalOriginalPath] scan_hit materialPublicId=$materialPublicId, path=${file.absolutePath}, size=${file.length()}",
        )
        "file://${file.absolutePath}"
    }

    /**
     * 删除手机应用存储 originals 目录中该素材的原始文件。
     */
    suspend fun removeLocalOriginal(materialPublicId: String) {
        withContext(Dispatchers.IO) {
            ensureCacheDirs()
            val prefix = "material_$materialPublicId"
            // Deletes only files in originals. The Room row is left, and lookups skip it once its
            // file no longer exists.
            originalsDir.listFiles { f -> f.name == prefix || f.name.startsWith("$prefix.") }.orEmpty().forEach { it.delete() }
        }
    }

    /**
     * 彻底删除某素材的所有本地文件（原始视频 + 对应 materialPublicId 前缀的缓存文件）及 Room 索引。
     */
    suspend fun removeAllForMaterial(materialPublicId: String) {
        withContext(Dispatchers.IO) {
            ensureCacheDirs()
            val prefix = "material_$materialPublicId"
            originalsDir.listFiles { f -> f.name == prefix || f.name.startsWith("$prefix.") }.orEmpty().forEach { it.delete() }
            // Cache files use the same prefix rule, so part_ files from unfinished downloads and
            // baidu_tmp_ files are not removed here.
            cacheDir.listFiles { f ->
                f.name == prefix || f.name.startsWith("$prefix.")
            }.orEmpty().forEach { it.delete() }
            // The index row goes last, after both folders were scanned.
            localMaterialDao?.deleteByMaterialPublicId(materialPublicId)
        }
    }

    suspend fun getCachedPath(materialPublicId: String): String? = withContext(Dispatchers.IO) {
        ensureCacheDirs()

        // The index may point into originals as well as the cache, so a hit here can return an
        // original.
        localMaterialDao?.getByMaterialPublicId(materialPublicId)?.let { entity ->
            val file = File(entity.localPath)
            if (file.exists()) {
                return@withContext "file://${file.absolutePath}"
            }
            // A row whose file is missing is removed so the scan below can serve or reject the id.
            localMaterialDao.deleteByMaterialPublicId(materialPublicId)
        }

        val prefix = "material_$materialPublicId"
        // Only the top level of cacheDir is scanned. The "originals" subfolder itself never
        // matches the prefix.
        val file = cacheDir.listFiles { f ->
            f.name == prefix || f.name.startsWith("$prefix.")
        }?.firstOrNull()?.takeIf { it.exists() } ?: return@withContext null
        "file://${file.absolutePath}"
    }

    suspend fun downloadToCache(materialPublicId: String, remoteUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val extension = extractExtension(remoteUrl)
            val targetFile = File(cacheDir, "material_$materialPublicId$extension")

            // An existing target is taken as complete because copyToComplete only creates it by
            // renaming a finished part file. This method writes no Room row.
            if (targetFile.exists()) {
                return@runCatching
            }

            val request = Request.Builder().url(remoteUrl).build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("Download failed: ${response.code}")
                }
                // error throws IllegalStateException, which runCatching turns into a failed
                // Result. Non-2xx codes fail the same way.
                val body = response.body ?: error("Empty response body")
                copyToComplete(body.byteStream(), targetFile)
            }
        }
    }

    /**
     * 从远端 URL 下载并保存到应用缓存目录。
     * 保存路径：elearning_cache/material_{materialPublicId}.{ext}
     * 同时写入 Room 索引。
     *
     * @param materialPublicId 素材 ID
     * @param remoteUrl 远端视频/音频 URL
     * @return Result.success 表示已保存到本地；Result.failure 表示下载或写入失败
     */
    suspend fun downloadAndSaveToLocal(materialPublicId: String, remoteUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A missing DAO fails before any network call, so nothing is downloaded that could not be
        // indexed.
        val dao = localMaterialDao ?: return@withContext Result.failure(IllegalStateException("LocalMaterialDao 未配置"))
        runCatching {
            val extension = extractExtension(remoteUrl)
            val targetFile = File(cacheDir, "material_$materialPublicId$extension")
            val request = Request.Builder().url(remoteUrl).build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("下载失败: HTTP ${response.code}")
                }
                val body = response.body ?: error("响应体为空")
                copyToComplete(body.byteStream(), targetFile)
            }
            // Indexing happens only after copyToComplete renamed the file, so the row never points
            // to a partial download.
            dao.insert(LocalMaterialEntity(materialPublicId, targetFile.absolutePath))
        }
    }

    /**
     * 仅返回可用的「本地播放地址」：原始文件(originals)或缓存(cache)中的文件路径（已带 file:// 前缀）。
     * 只要手机上存在可播放的文件，就返回该地址；否则返回 null，不涉及任何 HTTP 链接。
     */
    suspend fun getLocalPlayUrlOnly(materialPublicId: String): String? = withContext(Dispatchers.IO) {
        // Originals win over cache copies. Each lookup also repairs or prunes the index as a side
        // effect.
        getLocalOriginalPath(materialPublicId) ?: getCachedPath(materialPublicId)
    }

    /**
     * 是否已在手机中存在该素材的原始/缓存文件（可播放的本地文件）。
     */
    suspend fun hasLocalFile(materialPublicId: String): Boolean = getLocalPlayUrlOnly(materialPublicId) != null

    /**
     * 只检查手机上是否存在本地文件（原始或缓存），存在则返回该本地路径，否则返回 null。
     * 不进行任何 HTTP 下载/解析。
     */
    suspend fun resolvePlayUrl(materialPublicId: String): ResolvePlayUrlResult = withContext(Dispatchers.IO) {
        // Only device files are considered, so the result never carries a network address.
        val playUrl = getLocalPlayUrlOnly(materialPublicId)
        Log.i(
            tag,
            "[resolvePlayUrl] materialPublicId=$materialPublicId, playUrl=$playUrl",
        )
        // remoteUrl is always null from this method, and hasLocalFile simply mirrors whether
        // playUrl was found.
        ResolvePlayUrlResult(
            playUrl = playUrl,
            hasLocalFile = playUrl != null,
            remoteUrl = null,
        )
    }

    /**
     * 从百度网盘 dlink 下载到**临时文件**（不写入 originals、不写入 Room）。
     * 返回临时文件，调用方用完后应删除该文件。
     */
    suspend fun downloadTempFromDlink(
        dlink: String,
        baiduAccessToken: String?,
        filename: String,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val extension = extractExtensionFromFilename(filename)
            // The timestamp name does not start with material_, so lookups never return this file.
            // clearCache does delete it with everything else in the cache folder.
            val tempFile = File(cacheDir, "baidu_tmp_${System.currentTimeMillis()}$extension")
            val downloadUrl = buildDlinkUrl(dlink, baiduAccessToken)
            val request = Request.Builder()
                .url(downloadUrl)
                .header("User-Agent", "pan.baidu.com")
                .header("Referer", "https://pan.baidu.com/")
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("下载失败: HTTP ${response.code}")
                }
                val body = response.body ?: error("响应体为空")
                // contentLength is -1 when the server sends no length. That is reported as 0, so
                // callers must handle a total of 0 while the downloaded count grows.
                val totalBytes = body.contentLength().coerceAtLeast(0L)
                var downloadedBytes = 0L
                body.byteStream().use { input ->
                    tempFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            downloadedBytes += read
                            // The callback runs on the IO dispatcher once per 8 KB buffer read, so
                            // callers updating UI must switch threads themselves.
                            onProgress?.invoke(downloadedBytes, totalBytes)
                        }
                    }
                }
            }
            tempFile
        }
    }

    /**
     * 从百度网盘 dlink 下载并保存到缓存目录，作为后续播放与提取的本地源文件，同时写入 Room 索引。
     */
    suspend fun downloadFromDlink(
        materialPublicId: String,
        dlink: String,
        baiduAccessToken: String?,
        filename: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val dao = localMaterialDao ?: return@withContext Result.failure(IllegalStateException("LocalMaterialDao 未配置"))
        runCatching {
            val extension = extractExtensionFromFilename(filename)
            val targetFile = File(cacheDir, "material_$materialPublicId$extension")
            val downloadUrl = buildDlinkUrl(dlink, baiduAccessToken)
            val request = Request.Builder()
                .url(downloadUrl)
                .header("User-Agent", "pan.baidu.com")
                .header("Referer", "https://pan.baidu.com/")
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("下载失败: HTTP ${response.code}")
                }
                // Unlike downloadTempFromDlink, this goes through a part file, so the material_
                // name appears only when the body was fully written.
                copyToComplete(response.body?.byteStream() ?: error("响应体为空"), targetFile)
            }
            dao.insert(LocalMaterialEntity(materialPublicId, targetFile.absolutePath))
        }
    }

    /**
     * Copies [input] into a part file in the cache and renames it to [targetFile] once complete, so a
     * broken copy is never taken for a finished file; the part file is removed when the copy fails.
     */
    private fun copyToComplete(input: InputStream, targetFile: File) {
        // The part_ prefix keeps an unfinished file from matching the material_ prefix scans used
        // by getCachedPath and removal.
        val partFile = File(cacheDir, "part_${targetFile.name}")
        try {
            input.use { source -> partFile.outputStream().use { output -> source.copyTo(output) } }
            // renameTo reports failure through its return value, not an exception, so it is
            // checked to avoid treating an unrenamed file as saved.
            if (!partFile.renameTo(targetFile)) error("Rename failed")
        } finally {
            // After a successful rename the part file no longer exists and this delete does
            // nothing. After a failed copy or rename it removes the leftover bytes.
            partFile.delete()
        }
    }

    private fun buildDlinkUrl(dlink: String, baiduAccessToken: String?): String {
        val raw = dlink.replace("\\u0026", "&")
        if (baiduAccessToken.isNullOrBlank()) return raw
        // The token is appended as a new query parameter: "?" when the link has no query yet,
        // otherwise "&". The token is trimmed and URL-encoded first.
        val separator = if (raw.contains("?")) "&" else "?"
        val encodedToken = URLEncoder.encode(baiduAccessToken.trim(), "UTF-8")
        return "${raw}${separator}access_token=$encodedToken"
    }

    private fun extractExtensionFromFilename(filename: String): String {
        // Lowercased, so "Talk.MP3" gives ".mp3". Names with no dot or an unlisted suffix get
        // ".mp4".
        val ext = filename.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mp4", "m4a", "webm", "mp3", "aac", "ogg", "wav" -> ".$ext"
            else -> ".mp4"
        }
    }

    private fun extractExtension(url: String): String {
        val path = url.substringBefore('?').substringAfterLast('.', "")
        return when (path) {
            "mp4", "m4a", "webm", "mp3", "aac", "ogg", "wav" -> ".$path"
            else -> ".mp4"
        }
    }

    suspend fun getCacheSizeBytes(): Long = withContext(Dispatchers.IO) {
        // Sums the lengths of files directly inside each folder, without recursing. cacheDir's
        // listing also includes the originals folder entry itself.
        listOf(cacheDir, originalsDir).sumOf { dir ->
            dir.listFiles()?.sumOf { it.length() } ?: 0L
        }
    }

    /**
     * 清理媒体缓存和原始文件
     */
    suspend fun clearCache(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Originals are emptied first so that the now empty originals folder can also be
            // deleted in the cache pass below. File.delete removes a directory only when it is
            // empty.
            originalsDir.listFiles()?.forEach {
                it.delete()
            }

            // This pass also removes part_ and baidu_tmp_ files, including a temp file a caller
            // may still be using.
            cacheDir.listFiles()?.forEach {
                it.delete()
            }

            localMaterialDao?.deleteAll()
            // Recreates cacheDir and originals, since the pass above may have deleted the
            // originals folder.
            ensureCacheDirs()
        }
    }

    /**
     * 将配音文件由外部路径拷贝到持久化目录 files/dubbing/{materialPublicId}/
     * 文件名为 1.m4a, 2.m4a ...，供后续配音播放直接使用。
     */
    suspend fun persistDubbing(materialPublicId: String, sourcePaths: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val targetDir = File(dubbingDir, materialPublicId).apply { mkdirs() }
            sourcePaths.forEachIndexed { index, sourcePath ->
                val sourceFile = File(if (sourcePath.startsWith("file://")) sourcePath.removePrefix("file://") else sourcePath)
                val targetFile = File(targetDir, "${index + 1}.m4a")
                // A clip already persisted at its own place (a resumed draft) is left as it is.
                if (sourceFile.exists() && sourceFile.absoluteFile != targetFile.absoluteFile) {
                    sourceFile.inputStream().use { input ->
                        targetFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
            // 写入「已开始配音」标记
            File(dubbingStartedDir, materialPublicId).writeText("1")
        }
    }

    /** 清除某素材的配音持久化目录 */
    suspend fun clearPersistedDubbing(materialPublicId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val targetDir = File(dubbingDir, materialPublicId)
            if (targetDir.exists()) {
                targetDir.deleteRecursively()
            }
        }
    }

    /**
     * 获取某素材已持久化的配音小句文件路径列表（按 1.m4a, 2.m4a 顺序）
     */
    suspend fun getPersistedDubbingPaths(materialPublicId: String): List<String>? = withContext(Dispatchers.IO) {
        val dir = File(dubbingDir, materialPublicId)
        if (!dir.isDirectory) return@withContext null
        // Only names made purely of digits plus ".m4a" count, so stray files in the folder are
        // ignored.
        val files = dir.listFiles { _, name -> name.matches(Regex("^\\d+\\.m4a$")) }
            ?: return@withContext null
        if (files.isEmpty()) return@withContext null
        // Sorting numerically gives 1, 2, 10, where a plain name sort would give 1, 10, 2.
        files.sortedWith(compareBy { it.nameWithoutExtension.toIntOrNull() ?: 0 })
            .map { it.absolutePath }
    }

    /**
     * 计算某素材所有持久化配音小句文件的总时长（毫秒）。
     */
    suspend fun getPersistedDubbingDurationMs(materialPublicId: String): Long = withContext(Dispatchers.IO) {
        val paths = getPersistedDubbingPaths(materialPublicId) ?: return@withContext 0L
        // Each clip is read on its own. A clip that cannot be read, or has no duration tag, adds 0
        // instead of failing the total.
        paths.sumOf { path ->
            runCatching {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(path)
                    val durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    durStr?.toLongOrNull() ?: 0L
                } finally {
                    // The retriever is released even when setDataSource throws, so native
                    // resources are freed for every clip.
                    retriever.release()
                }
            }.getOrDefault(0L)
        }
    }

    /**
     * 标记该素材已点过「开始配音」，即使未产出配音文件也视为已开始。
     */
    suspend fun setDubbingStarted(materialPublicId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            ensureCacheDirs()
            File(dubbingStartedDir, materialPublicId).writeText("1")
        }
    }

    /**
     * 该素材是否已点过「开始配音」。
     */
    suspend fun hasStartedDubbing(materialPublicId: String): Boolean = withContext(Dispatchers.IO) {
        ensureCacheDirs()
        File(dubbingStartedDir, materialPublicId).exists()
    }

    /**
     * 该素材是否已完成配音（已点过「开始配音」标记或已持久化配音小句）。
     */
    suspend fun hasCompletedDubbing(materialPublicId: String): Boolean {
        // The start marker alone counts as completed, even if no clip was ever persisted.
        if (hasStartedDubbing(materialPublicId)) return true
        return getPersistedDubbingPaths(materialPublicId)?.isNotEmpty() == true
    }

    /**
     * 标记该素材跟读整体已完成。
     */
    suspend fun setFollowReadCompleted(materialPublicId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Unlike setDubbingStarted, this does not call ensureCacheDirs first, so it relies on
            // the folder created by the lazy initializer or by clearAllLocalData.
            File(followReadDoneDir, materialPublicId).writeText("1")
        }
    }

    /**
     * 该素材跟读是否已完成。
     */
    suspend fun hasCompletedFollowRead(materialPublicId: String): Boolean = withContext(Dispatchers.IO) {
        File(followReadDoneDir, materialPublicId).exists()
    }

    /** 清除应用内所有本地状态：原始/缓存文件、配音目录、配音标记、跟读完成标记、Room 索引。 */
    suspend fun clearAllLocalData(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // getOrThrow makes a failed cache clear abort here, leaving the dubbing folders and
            // markers untouched.
            clearCache().getOrThrow()
            if (dubbingDir.exists()) {
                // Each folder is deleted and then recreated, because the lazy File references are
                // not initialized again and later writes expect the folder to exist.
                dubbingDir.deleteRecursively()
                dubbingDir.mkdirs()
            }
            if (dubbingStartedDir.exists()) {
                dubbingStartedDir.deleteRecursively()
                dubbingStartedDir.mkdirs()
            }
            if (followReadDoneDir.exists()) {
                followReadDoneDir.deleteRecursively()
                followReadDoneDir.mkdirs()
            }
        }
    }

    /**
     * The result type of resolvePlayUrl, which always sets remoteUrl to null.
     */
    data class ResolvePlayUrlResult(
        val playUrl: String?,
        val hasLocalFile: Boolean,
        val remoteUrl: String?
    )
}
