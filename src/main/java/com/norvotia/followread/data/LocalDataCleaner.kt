/*
 * Wipes app-local data on the IO dispatcher: the media cache, several named folders, the database
 * files and both cache folders, returning a failure if any step throws.
 */
package com.norvotia.followread.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDataCleaner(
    private val context: Context,
    private val mediaCache: MediaCacheRepository
) {
    suspend fun clearAllOnDeactivate(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // If this throws, none of the deletions below run and a failure is returned.
            mediaCache.clearCache()

            deleteRecursivelySafe(File(context.filesDir, "dubbing"))
            deleteRecursivelySafe(File(context.filesDir, "follow_read_done"))
            deleteRecursivelySafe(File(context.filesDir, "avatar_cache"))
            deleteRecursivelySafe(File(context.filesDir, "datastore"))

            // 数据库文件（main db、wal、shm）
            context.deleteDatabase("elearning.db")
            // These path-based deletes run after deleteDatabase and return quietly for any file
            // already gone.
            deleteRecursivelySafe(File(context.filesDir.parentFile, "databases/elearning.db"))
            deleteRecursivelySafe(File(context.filesDir.parentFile, "databases/elearning.db-wal"))
            deleteRecursivelySafe(File(context.filesDir.parentFile, "databases/elearning.db-shm"))

            deleteRecursivelySafe(context.cacheDir)
            deleteRecursivelySafe(context.externalCacheDir)
        }
    }

    /**
     * Deletes children before the folder itself so the folder is empty when its own delete runs;
     * null or missing input is ignored.
     */
    private fun deleteRecursivelySafe(file: File?) {
        if (file == null || !file.exists()) return
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursivelySafe(it) }
        }
        runCatching { file.delete() }
    }
}
