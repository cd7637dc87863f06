/*
 * Builds a password-protected backup of this app's learning data and streams it to a
 * caller-supplied output. collectItems first checkpoints the Room database. It then lists the
 * selected DataStore preference files, the database with its WAL/SHM sidecars, and the dubbing,
 * follow-read and external cache trees, each with a zip entry name. export sizes that list, checks
 * free disk space, and writes a zip whose first entry is a JSON manifest. The zip goes through
 * BackupEncryption's encrypting stream into the output. Any error comes back as Result.failure
 * after toReadableBackupExportException.
 */
package com.norvotia.followread.data.backup

import android.content.Context
import android.os.Environment
import com.norvotia.followread.data.local.AppDatabase
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LocalBackupExporter {

    /** 写入 manifest 中 format 字段的版本。 */
    const val FORMAT_VERSION: Int = 1
    /**
     * Used by defaultBackupFileDisplayName, which appends a yyyyMMdd_HHmmss timestamp and the
     * .juke extension.
     */
    const val DEFAULT_ZIP_BASENAME_PREFIX = "JukeBackup_"

    /**
     * entryCount includes the manifest entry; uncompressedBytes is the manifest size plus file
     * lengths measured before copying.
     */
    data class ResultStats(
        val entryCount: Int,
        val uncompressedBytes: Long,
    )

    /**
     * One source file and the slash-separated path it gets inside the zip.
     */
    private data class ZipItem(
        val file: File,
        val entryName: String,
    )

    private fun elearningCacheDir(context: Context): File {
        /**
         * getExternalFilesDir returns null when shared storage is unavailable, so internal
         * filesDir is used instead.
         */
        val root = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        return File(root, "elearning_cache")
    }

    /** 复制前让 WAL 合并进主库（失败时忽略）。 */
    private fun checkpointSqliteForCopy(db: AppDatabase) {
        runCatching {
            db.openHelper.writableDatabase
                .query("PRAGMA wal_checkpoint(FULL)")
                .use { it.moveToFirst() }
        }
    }

    private fun collectItems(context: Context, db: AppDatabase): List<ZipItem> {
        val appCtx = context.applicationContext
        // Runs before listing so the main .db file already holds the checkpointed pages; any
        // remaining -wal/-shm files are still copied below.
        checkpointSqliteForCopy(db)
        val out = mutableListOf<ZipItem>()

        // A missing root adds nothing, a plain file becomes one entry named zipRoot, and a
        // directory adds only regular files, e.g. dubbing/a/b.wav becomes files/dubbing/a/b.wav;
        // empty directories get no entry.
        fun addTree(rootDir: File, zipRoot: String) {
            if (!rootDir.exists()) return
            if (rootDir.isFile) {
                out += ZipItem(rootDir, zipRoot)
                return
            }
            rootDir.walkTopDown().forEach { f ->
                if (!f.isFile) return@forEach
                // Zip entry names need '/' separators whatever the platform separator is.
                val rel = f.relativeTo(rootDir).path.replace(File.separatorChar, '/')
                out += ZipItem(f, "$zipRoot/$rel")
            }
        }

        val files = appCtx.filesDir
        val dsDir = File(files, "datastore")
        // Only names in BACKUP_DATASTORE_PREFERENCE_NAMES are taken, and absent files are skipped
        // silently.
        for (name in BACKUP_DATASTORE_PREFERENCE_NAMES) {
            val f = File(dsDir, "$name.preferences_pb")
            if (f.isFile) {
                out += ZipItem(f, "datastore/$name.preferences_pb")
            }
        }

        val mainDb = appCtx.getDatabasePath("elearning.db")
        if (mainDb.isFile) {
            out += ZipItem(mainDb, "room/elearning.db")
        }
        for (suffix in listOf("elearning.db-wal", "elearning.db-shm")) {
            val sidecar = File(mainDb.parentFile, suffix)
            if (sidecar.isFile) {
                out += ZipItem(sidecar, "room/$suffix")
            }
        }

        addTree(File(appCtx.filesDir, "dubbing"), "files/dubbing")
        addTree(File(appCtx.filesDir, "follow_read_done"), "files/follow_read_done")
        addTree(elearningCacheDir(appCtx), "ext/elearning_cache")

        return out
    }

    /**
     * Lengths are read once at listing time; the same total feeds both the space check and the
     * manifest.
     */
    private fun payloadSize(items: List<ZipItem>): Long {
        var s = 0L
        for (it in items) s += it.file.length()
        return s
    }

    private fun buildManifest(context: Context, payloadEntryCount: Int, payloadBytes: Long): ByteArray {
        val tz = TimeZone.getTimeZone("Asia/Shanghai")
        // ZZZZZ prints the offset with a colon, e.g. +08:00.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).apply { timeZone = tz }
        val json = JSONObject()
            .put("format", FORMAT_VERSION)
            .put("appId", context.packageName)
            .put("versionName", "1.1.0")
            .put("versionCode", 110)
            .put("createdAt", iso.format(Date()))
            .put("payloadEntryCount", payloadEntryCount)
            .put("payloadUncompressedBytes", payloadBytes)
            .put("encrypted", true)
            .put("cipher", "AES-256-CTR+HMAC-SHA256-128")
            .put("cryptoEnvelope", 2)
            .put("kdf", "PBKDF2-HMAC-SHA256-120000")
            .put("cryptoHeaderBytes", 37)
            .put(
                "description",
                "整体为加密容器，内为 zip；v2 为 AES-CTR+HMAC（可流式，适合大缓存）。学习相关 DataStore、Room、本地上传/缓存媒体与配音等。不含登录与网盘 token；设置中可从 .juke 恢复。",
            )
        return json.toString(2).toByteArray(Charsets.UTF_8)
    }

    suspend fun export(
        context: Context,
        db: AppDatabase,
        output: OutputStream,
        password: String,
    ): Result<ResultStats> = withContext(Dispatchers.IO) {
        try {
            val appCtx = context.applicationContext
            val items = collectItems(context, db)
            val payload = payloadSize(items)
            // Runs before the encrypting stream is opened, so nothing has been written to output
            // when it throws.
            BackupDiskSpace.ensureWritableSpaceOrThrow(
                appCtx,
                BackupDiskSpace.estimateNeededBytes(payload),
            )
            val manifest = buildManifest(context, items.size, payload)
            var entries = 0
            val uncompressedMeta = manifest.size.toLong() + payload
            // Closing the ZipOutputStream at the end of use finishes the zip and closes enc.
            val enc = BackupEncryption.openEncryptingStream(password, output)
            ZipOutputStream(enc).use { zos ->
                zos.putNextEntry(ZipEntry("manifest.json"))
                zos.write(manifest)
                zos.closeEntry()
                entries++

                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                for (item in items) {
                    zos.putNextEntry(ZipEntry(item.entryName))
                    FileInputStream(item.file).use { input ->
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of file; 0 also ends the loop.
                            if (n <= 0) break
                            zos.write(buf, 0, n)
                        }
                    }
                    zos.closeEntry()
                    entries++
                }
            }
            // E.g. three 100-byte files and a 500-byte manifest give entries = 4 and bytes = 800.
            Result.success(ResultStats(entries, uncompressedMeta))
        } catch (e: Throwable) {
            Result.failure(e.toReadableBackupExportException())
        }
    }
}

fun defaultBackupFileDisplayName(): String {
    // Uses the default locale and the device time zone, unlike the fixed zone in the manifest.
    val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
    return "${LocalBackupExporter.DEFAULT_ZIP_BASENAME_PREFIX}${sdf.format(Date())}.juke"
}
