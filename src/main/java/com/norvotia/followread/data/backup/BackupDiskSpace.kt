/*
 * Works out how many bytes a backup export may need and refuses to start when the device reports
 * less free space than that. estimateNeededBytes pads the uncompressed payload size with a fixed
 * structure margin, an 8% increase rounded up, and an 8 MiB buffer. ensureWritableSpaceOrThrow
 * compares that estimate with availableBytes and throws a message built with formatHuman. The
 * check is skipped when free space cannot be read.
 */
package com.norvotia.followread.data.backup

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import java.io.File
import java.util.Locale

/**
 * 备份导出前估算所需空间并检查可用空间。
 */
object BackupDiskSpace {

    private const val STRUCTURE_MARGIN = 384L * 1024L

    /** 放大系数 108/100（向上取整） */
    private const val EXTRA_NUM = 108L
    private const val EXTRA_DEN = 100L

    /** 额外缓冲 */
    private const val SLACK_BYTES = 8L * 1024L * 1024L

    /**
     * Example: a 10,485,760-byte payload becomes 10,878,976 after the margin, 11,749,295 after the
     * rounded-up 108/100 scaling, and 20,137,903 (about 19.2 MB) after the slack.
     */
    fun estimateNeededBytes(payloadUncompressedBytes: Long): Long {
        val inner = payloadUncompressedBytes + STRUCTURE_MARGIN
        // Adding EXTRA_DEN - 1 before the integer division rounds up, so any fractional byte
        // counts as a whole one.
        val scaled = (inner * EXTRA_NUM + (EXTRA_DEN - 1)) / EXTRA_DEN
        return scaled + SLACK_BYTES
    }

    /**
     * Returns null when any step throws. Callers read null as "unknown", not as zero.
     */
    fun availableBytes(context: Context): Long? {
        val app = context.applicationContext
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val sm = app.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
                if (sm != null) {
                    val allocatable = try {
                        sm.getAllocatableBytes(StorageManager.UUID_DEFAULT)
                    } catch (_: Exception) {
                        -1L
                    }
                    // A zero or negative result, including the -1 from a failed call, falls
                    // through to the StatFs path rather than being reported.
                    if (allocatable > 0L) return allocatable
                }
            }
            // The first directory that resolves is measured: the app's Downloads folder, then its
            // external files root, then internal storage.
            val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: app.getExternalFilesDir(null)
                ?: app.filesDir
            StatFs(dir.path).availableBytes
        } catch (_: Exception) {
            null
        }
    }

    fun ensureWritableSpaceOrThrow(context: Context, neededBytes: Long) {
        // When availability is unknown, the method returns without checking, so the export goes
        // ahead.
        val avail = availableBytes(context) ?: return
        if (avail < neededBytes) {
            throw IllegalStateException(
                "存储空间不足：预计备份至少约需 ${formatHuman(neededBytes)}，" +
                    "当前可用约 ${formatHuman(avail)}。请清理空间或删减「导入缓存」后再试。"
            )
        }
    }

    /**
     * Uses 1024 steps and the device locale, so the decimal separator may differ. For example,
     * 1,536 gives "1.5 KB" and 3 GiB gives "3.00 GB".
     */
    fun formatHuman(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024.0) return String.format(Locale.getDefault(), "%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024.0) return String.format(Locale.getDefault(), "%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format(Locale.getDefault(), "%.2f GB", gb)
    }
}
