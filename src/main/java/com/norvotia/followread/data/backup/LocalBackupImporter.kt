/*
 * Restores an encrypted backup, picked through a content Uri, in stages that each run on the IO
 * dispatcher and log their elapsed time. The source is copied into a fresh cache work directory,
 * decrypted there to a zip file, and unpacked into that same directory. The unpacked manifest.json
 * is checked for format and package name before LocalBackupMergeHelper merges the directory into
 * the database. The WAL is then checkpointed and the database is closed. The work directory is
 * removed on success and on failure, and every error except cancellation is returned as a failed
 * Result rather than thrown.
 */
package com.norvotia.followread.data.backup

import android.content.Context
import android.net.Uri
import android.util.Log
import com.norvotia.followread.data.local.AppDatabase
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * 从加密备份导入：复制源文件、解密、解压、校验 manifest，再合并到本地数据。
 *
 * 日志 `BackupImport` 按阶段输出耗时。
 */
object LocalBackupImporter {

    private const val TAG = "BackupImport"

    /**
     * One MiB: with 256 KiB reads, a heartbeat is logged after every fourth full buffer.
     */
    private const val HEARTBEAT_BYTES = 1024 * 1024L

    private const val COPY_BUF_SIZE = 256 * 1024

    /**
     * Used as the limit for both the source copy stage and the decrypt stage.
     */
    private const val DECRYPT_TIMEOUT_MS = 90_000L

    /**
     * Resolves a zip entry name under root and throws SecurityException unless the canonical
     * result is root itself or lies below it.
     */
    private fun ensureZipPathInsideRoot(root: File, entryName: String): File {
        // Any name containing "..", even inside a segment such as "a..b", is refused before path
        // resolution.
        if (entryName.isEmpty() || entryName.contains("..")) {
            throw SecurityException("非法路径: $entryName")
        }
        val out = File(root, entryName)
        val rootCanon = root.canonicalPath
        val outCanon = out.canonicalFile.path
        // The trailing separator keeps a sibling such as /cache/w2 from passing a prefix test
        // against root /cache/w.
        if (outCanon != rootCanon && !outCanon.startsWith("$rootCanon${File.separator}")) {
            throw SecurityException("路径穿越: $entryName")
        }
        return out
    }

    /**
     * Writes every non-directory entry under destRoot and returns how many files were written;
     * directory entries are only implied by mkdirs on each file's parent.
     */
    private fun extractZipToDir(zipIn: ZipInputStream, destRoot: File): Int {
        var count = 0
        val buf = ByteArray(64 * 1024)
        var entry = zipIn.nextEntry
        while (entry != null) {
            try {
                if (!entry.isDirectory) {
                    val outFile = ensureZipPathInsideRoot(destRoot, entry.name)
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos ->
                        while (true) {
                            val n = zipIn.read(buf)
                            if (n < 0) break
                            if (n > 0) {
                                fos.write(buf, 0, n)
                            } else {
                                // A read of zero bytes is not taken as end of entry; one
                                // single-byte read decides whether data remains, as in
                                // copyNoZeroLoop.
                                val b = zipIn.read()
                                if (b < 0) break
                                fos.write(b)
                            }
                        }
                    }
                    count++
                }
            } finally {
                // Closing the entry in finally means a rejected path or a write error still leaves
                // the stream positioned for the exception to propagate cleanly.
                zipIn.closeEntry()
            }
            entry = zipIn.nextEntry
        }
        return count
    }

    /**
     * Streams the decrypted payload straight into outZipFile and returns the byte count reported
     * by BackupEncryption.
     */
    private fun decryptFileToTempZipFile(encryptedFile: File, password: String, outZipFile: File): Long {
        Log.i(TAG, "import decrypt init cipher begin")
        var total = 0L
        FileOutputStream(outZipFile).use { fos ->
            val n = BackupEncryption.decryptJukeFileToOutputStream(password, encryptedFile, fos)
            total = n
            Log.i(TAG, "import decrypt cipher done bytes=$total")
        }
        return total
    }

    /**
     * 分块 read(ByteArray) + 立即 write；若某透传层 read 返回 0 字节，再用 read() 单字节补一次避免假 EOF。
     * 每累计 [HEARTBEAT_BYTES] 字节输出一次心跳日志。
     */
    private fun copyNoZeroLoop(input: InputStream, output: OutputStream, stage: String): Long {
        // Returns the number of bytes written; -1 from either read form ends the copy.
        var total = 0L
        val buf = ByteArray(COPY_BUF_SIZE)
        var nextHeartbeat = HEARTBEAT_BYTES
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (n > 0) {
                output.write(buf, 0, n)
                total += n
                // Example: after four 256 KiB reads total is 1048576, which meets the threshold,
                // so one line is logged and the next is due at 2 MiB.
                if (total >= nextHeartbeat) {
                    nextHeartbeat += HEARTBEAT_BYTES
                    Log.i(TAG, "import stage=$stage heartbeat bytes=$total")
                }
            } else {
                val b = input.read()
                if (b < 0) break
                output.write(b)
                total += 1
                if (total >= nextHeartbeat) {
                    nextHeartbeat += HEARTBEAT_BYTES
                    Log.i(TAG, "import stage=$stage heartbeat bytes=$total")
                }
            }
        }
        return total
    }

    /**
     * 用 [copyNoZeroLoop] 将所选文件完整 copy 到本地文件，再由本地文件解密。
     */
    private fun copyContentUriToFile(app: Context, sourceUri: Uri, outFile: File): Long {
        Log.i(TAG, "import source openInputStream uri=$sourceUri")
        // A null stream from the resolver becomes an IllegalStateException, which import turns
        // into a failed Result.
        val stream = app.contentResolver.openInputStream(sourceUri) ?: error("无法打开所选文件，请重试")
        var copied = 0L
        stream.use { raw ->
            Log.i(TAG, "import source inputStream opened")
            BufferedInputStream(raw, COPY_BUF_SIZE).use { input ->
                FileOutputStream(outFile).use { output ->
                    copied = copyNoZeroLoop(input, output, "source_copy")
                }
            }
        }
        return copied
    }

    /**
     * Throws if the manifest is not valid JSON, lacks an integer format, has a format other than
     * 1, or names another package.
     */
    private fun validateManifest(manifest: File, app: Context) {
        val root = JSONObject(manifest.readText(Charsets.UTF_8))
        val format = root.getInt("format")
        if (format != 1) {
            error("不支持的备份格式 (format=$format)，当前需要 1")
        }
        // A missing or blank appId skips the package check, so such backups are accepted.
        val appId = root.optString("appId", "")
        if (appId.isNotEmpty() && appId != app.packageName) {
            error("备份来自其他包名: $appId")
        }
    }

    /**
     * On success the given database has been closed, so the caller must not keep using that
     * instance.
     */
    suspend fun import(
        context: Context,
        appDatabase: AppDatabase,
        sourceUri: Uri,
        password: String,
    ): Result<Unit> {
        val app = context.applicationContext
        val totalStartMs = System.currentTimeMillis()
        // Timestamp plus a random suffix gives each import its own directory under cacheDir.
        val workDir = File(
            app.cacheDir,
            "juke_import_${System.currentTimeMillis()}_${(Math.random() * 1_000_000_000).toInt()}",
        )
        try {
            Log.i(TAG, "import start uri=$sourceUri workDir=${workDir.absolutePath}")
            val encryptedFile = File(workDir, "source.juke")
            val payloadZipFile = File(workDir, "payload.zip")
            val stageStartMs = System.currentTimeMillis()
            Log.i(TAG, "import stage=source_copy begin")
            val copiedBytes = withContext(Dispatchers.IO) {
                // mkdirs returns false when the directory already exists, so isDirectory is
                // checked before failing.
                if (!workDir.mkdirs() && !workDir.isDirectory) {
                    error("无法创建临时目录")
                }
                try {
                    withTimeout(DECRYPT_TIMEOUT_MS) {
                        copyContentUriToFile(app, sourceUri, encryptedFile)
                    }
                } catch (e: TimeoutCancellationException) {
                    // A timeout is rethrown as IllegalStateException; left as
                    // TimeoutCancellationException it would be rethrown by the outer catch as a
                    // cancellation instead of returning a failed Result.
                    throw IllegalStateException(
                        "读取备份文件超时（文件提供器可能卡住），请先复制到本地后再恢复",
                        e,
                    )
                }
            }
            Log.i(
                TAG,
                "import stage=source_copy bytes=$copiedBytes elapsedMs=${System.currentTimeMillis() - stageStartMs}",
            )

            val decryptStartMs = System.currentTimeMillis()
            Log.i(TAG, "import stage=decrypt begin")
            val payloadZipBytes = withContext(Dispatchers.IO) {
                try {
                    withTimeout(DECRYPT_TIMEOUT_MS) {
                        decryptFileToTempZipFile(encryptedFile, password, payloadZipFile)
                    }
                } catch (e: TimeoutCancellationException) {
                    throw IllegalStateException(
                        "读取或解密备份超时（可能文件提供器卡住），请重试或先将文件复制到本地后再恢复",
                        e,
                    )
                }
            }
            Log.i(
                TAG,
                "import stage=decrypt zipBytes=${payloadZipFile.length()} copiedBytes=$payloadZipBytes elapsedMs=${System.currentTimeMillis() - decryptStartMs}",
            )
            // Extraction writes into workDir itself, so the manifest and merge input sit beside
            // the two temporary files until they are deleted below.
            val extractStartMs = System.currentTimeMillis()
            var entries = 0
            withContext(Dispatchers.IO) {
                try {
                    FileInputStream(payloadZipFile).use { fis ->
                        BufferedInputStream(fis, COPY_BUF_SIZE).use { bis ->
                            ZipInputStream(bis).use { zin ->
                                entries = extractZipToDir(zin, workDir)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // On extraction failure the whole directory is removed here as well as in the
                    // outer catch; deleting twice is harmless.
                    workDir.deleteRecursively()
                    throw e
                } finally {
                    // Both intermediate files are deleted whatever the outcome, so after this
                    // block workDir holds only the unpacked backup contents for the merge.
                    if (payloadZipFile.exists()) payloadZipFile.delete()
                    if (encryptedFile.exists()) encryptedFile.delete()
                }
            }
            Log.i(
                TAG,
                "import stage=extract entries=$entries elapsedMs=${System.currentTimeMillis() - extractStartMs}",
            )

            val manifest = File(workDir, "manifest.json")
            if (!manifest.isFile) {
                workDir.deleteRecursively()
                // This failure is returned directly, without passing through the outer catch or
                // its error log.
                return Result.failure(IllegalStateException("备份包缺少 manifest.json"))
            }
            val manifestStartMs = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                try {
                    validateManifest(manifest, app)
                } catch (e: Exception) {
                    workDir.deleteRecursively()
                    throw e
                }
            }
            Log.i(
                TAG,
                "import stage=manifest elapsedMs=${System.currentTimeMillis() - manifestStartMs}",
            )

            val mergeStartMs = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                // The merge works on the raw writable SQLite handle rather than through DAOs.
                val db = appDatabase.openHelper.writableDatabase
                try {
                    val report = LocalBackupMergeHelper.applyMergeFromWorkDir(app, db, workDir)
                    Log.i(
                        TAG,
                        "import stage=merge elapsedMs=${System.currentTimeMillis() - mergeStartMs} " +
                            "datastoreCopied=${report.datastoreCopied} " +
                            "mediaCopied=${report.mediaFilesCopied} " +
                            "roomSegmentsMerged=${report.room.localSegmentsMerged} " +
                            "roomCoreMerged=${report.room.localCoreAnalysisMerged}",
                    )
                } finally {
                    // The extracted files are removed whether the merge succeeded or threw, before
                    // the checkpoint and close.
                    workDir.deleteRecursively()
                }
                val checkpointStartMs = System.currentTimeMillis()
                runCatching {
                    db.query("PRAGMA wal_checkpoint(FULL)", emptyArray<Any?>())?.use { it.moveToFirst() }
                }
                Log.i(
                    TAG,
                    "import stage=checkpoint elapsedMs=${System.currentTimeMillis() - checkpointStartMs}",
                )
                val closeStartMs = System.currentTimeMillis()
                appDatabase.close()
                Log.i(
                    TAG,
                    "import stage=db_close elapsedMs=${System.currentTimeMillis() - closeStartMs}",
                )
            }
            Log.i(TAG, "import success totalElapsedMs=${System.currentTimeMillis() - totalStartMs}")
            return Result.success(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown after nothing else, so a cancelled import keeps its
            // cancellation and does not delete workDir here.
            if (e is CancellationException) throw e
            workDir.deleteRecursively()
            Log.e(TAG, "import failed totalElapsedMs=${System.currentTimeMillis() - totalStartMs}", e)
            // A bad AEAD tag anywhere in the cause chain is reported as a wrong password or
            // damaged file; other errors pass through unchanged.
            return if (isAeadOrBadTag(e)) {
                Result.failure(IllegalArgumentException("密码错误或文件已损坏（解密校验未通过）", e))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Walks the cause chain; for example an IllegalStateException whose cause is
     * AEADBadTagException yields true.
     */
    private fun isAeadOrBadTag(t: Throwable?): Boolean {
        var cur = t
        while (cur != null) {
            if (cur is AEADBadTagException) return true
            cur = cur.cause
        }
        return false
    }
}
