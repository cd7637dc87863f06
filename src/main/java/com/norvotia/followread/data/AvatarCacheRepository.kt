package com.norvotia.followread.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local avatar file cache. Keyed by avatarUrl so a URL change invalidates the cache.
 *
 * The cached image is stored as `filesDir/avatar_cache/current.jpg`.
 */
class AvatarCacheRepository(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * mkdirs runs on every access, so the directory exists before each write.
     */
    private val cacheFile: File
        get() = File(appContext.filesDir, "avatar_cache").apply { mkdirs() }
            .let { File(it, "current.jpg") }

    /**
     * Copy [sourceFile] into the local cache file and record [url] as the cached URL.
     * Failures are ignored.
     */
    fun saveForUrl(url: String, sourceFile: File) {
        if (url.isBlank() || !sourceFile.exists()) return
        runCatching {
            val tmp = File(cacheFile.parentFile, "current.jpg.tmp")
            FileInputStream(sourceFile).use { input ->
                FileOutputStream(tmp).use { output -> input.copyTo(output) }
            }
            if (!tmp.renameTo(cacheFile)) {
                tmp.delete()
                return
            }
            // The URL is recorded only after the copy finishes; a failed copy leaves the new URL
            // unrecorded.
            prefs.edit().putString(KEY_CACHED_URL, url).apply()
        }
    }

    /**
     * Downloads the image at [url] into the cache, recorded under [suggestedId]. Returns the cached
     * file, or null when the download or the copy failed.
     */
    suspend fun upsertAvatarFromRemote(url: String, suggestedId: String = url): File? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        val download = File(appContext.cacheDir, "avatar_download.tmp")
        runCatching {
            URL(url).openStream().use { input -> FileOutputStream(download).use { output -> input.copyTo(output) } }
            saveForUrl(suggestedId, download)
        }
        download.delete()
        getCachedFile(suggestedId)
    }

    /** Makes [file] the avatar shown wherever [url] is the user's avatar. */
    fun applyAvatarToAllPosts(url: String, file: File) {
        if (getCachedFile(url) != file) saveForUrl(url, file)
    }

    fun getCachedFile(avatarUrl: String?): File? {
        if (avatarUrl.isNullOrBlank()) return null
        val cachedUrl = prefs.getString(KEY_CACHED_URL, null) ?: return null
        // Exact string match: any change to the URL is a cache miss.
        if (cachedUrl != avatarUrl) return null
        val file = cacheFile
        // An empty file counts as a miss.
        return if (file.exists() && file.length() > 0L) file else null
    }

    fun clear() {
        // Removing the key first makes lookups miss even if the delete fails.
        prefs.edit().remove(KEY_CACHED_URL).apply()
        if (cacheFile.exists()) cacheFile.delete()
    }

    companion object {
        private const val PREFS_NAME = "avatar_cache_prefs"
        private const val KEY_CACHED_URL = "cached_avatar_url"
    }
}
