/*
 * Merges an unpacked backup directory into the running app in three stages, run in order by
 * applyMergeFromWorkDir. First it copies allowed DataStore preference files, then three fixed
 * media trees, then rows from the backup's Room database file, which is attached to the live
 * database under the alias b. Files with the same relative path are overwritten. Each database
 * table follows its own conflict rule: ignore, replace, or a key-matched update. The per-stage
 * counts are returned as a MergeReport and logged in one summary line with the elapsed time.
 */
package com.norvotia.followread.data.backup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.util.Log
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

/**
 * 将导入解出的备份目录 [workDir] 合并进当前应用：DataStore、固定媒体目录、备份 Room。
 *
 * 固定媒体目录相对路径：
 * - `files/dubbing` — 应用私有，配音等
 * - `files/follow_read_done`
 * - `ext/elearning_cache` — 应用专属外部「视频」目录下的缓存
 */
object LocalBackupMergeHelper {

    private const val TAG = "BackupImport"

    /**
     * When getExternalFilesDir returns null, for example when external storage is unavailable, the
     * cache goes under the internal filesDir instead, so the media stage always has a target
     * directory.
     */
    private fun elearningCacheDir(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "elearning_cache")

    /**
     * datastoreCopied counts preference files written, and mediaFilesCopied is the sum over all
     * three media trees. Both count overwrites as well as new files.
     */
    data class MergeReport(
        val datastoreCopied: Int,
        val mediaFilesCopied: Int,
        val room: RoomMergeReport,
    )

    /**
     * Every field is a row-count delta of the main table, except localSegmentsMerged, which counts
     * backup rows processed.
     */
    data class RoomMergeReport(
        val localMaterialsInserted: Int,
        /** `local_core_analysis` 使用 `INSERT OR REPLACE`，备份中的行数会参与覆盖 */
        val localCoreAnalysisMerged: Int,
        val featuredHomeInserted: Int,
        val featuredDetailInserted: Int,
        val localSegmentsMerged: Int,
    )

    /**
     * Expects main to be open and writable. If attaching the backup database fails, an
     * IllegalStateException is thrown after the DataStore and media files have already been
     * copied, and those copies stay in place.
     */
    fun applyMergeFromWorkDir(
        app: Context,
        main: SupportSQLiteDatabase,
        workDir: File,
    ): MergeReport {
        val t0 = System.currentTimeMillis()
        val datastoreCopied = mergeDataStores(app, workDir)
        val mediaCopied = mergeMediaRoots(workDir, app)
        // A missing room/elearning.db is not an error; the Room stage then reports all zeros.
        val backupDb = File(workDir, "room/elearning.db")
        val room = mergeRoomFromAttachedBackup(main, backupDb)
        Log.i(
            TAG,
            "merge summary: datastoreCopied=$datastoreCopied mediaFilesCopied=$mediaCopied " +
                "room={materials=${room.localMaterialsInserted}, coreMerged=${room.localCoreAnalysisMerged}, " +
                "home=${room.featuredHomeInserted}, detail=${room.featuredDetailInserted}, " +
                "segmentsMerged=${room.localSegmentsMerged}} " +
                "elapsedMs=${System.currentTimeMillis() - t0}",
        )
        return MergeReport(
            datastoreCopied = datastoreCopied,
            mediaFilesCopied = mediaCopied,
            room = room,
        )
    }

    private fun mergeDataStores(app: Context, fromRoot: File): Int {
        // The destination directory is created even when the backup has no datastore folder.
        val dst = File(app.filesDir, "datastore").apply { mkdirs() }
        val src = File(fromRoot, "datastore")
        if (!src.isDirectory) return 0
        var n = 0
        src.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            // A file is taken only when it is named <name>.preferences_pb and that name is listed
            // in BACKUP_DATASTORE_PREFERENCE_NAMES. For example, x.preferences_pb is checked as x.
            if (!f.name.endsWith(".preferences_pb")) return@forEach
            val baseName = f.name.removeSuffix(".preferences_pb")
            if (baseName !in BACKUP_DATASTORE_PREFERENCE_NAMES) return@forEach
            // The whole preferences file replaces the current one; individual keys are not merged.
            f.copyTo(File(dst, f.name), overwrite = true)
            n++
        }
        return n
    }

    private fun mergeFileTreeFromFixed(fromDir: File, toDir: File): Int {
        if (!fromDir.isDirectory) return 0
        if (!toDir.exists()) toDir.mkdirs()
        var copied = 0
        // walkTopDown also yields fromDir itself and its subdirectories, which the isFile check
        // skips. Only regular files are counted.
        fromDir.walkTopDown().forEach { f ->
            if (!f.isFile) return@forEach
            // The relative path keeps the nested layout: fromDir/a/b.mp3 gives rel a/b.mp3, which
            // is written to toDir/a/b.mp3.
            val rel = f.relativeTo(fromDir).path
            val out = File(toDir, rel)
            // Intermediate directories must exist before copyTo can create the file.
            out.parentFile?.mkdirs()
            f.copyTo(out, overwrite = true)
            copied++
        }
        return copied
    }

    private fun mergeMediaRoots(fromRoot: File, app: Context): Int {
        val defs = listOf(
            File(fromRoot, "files/dubbing") to File(app.filesDir, "dubbing"),
            File(fromRoot, "files/follow_read_done") to File(app.filesDir, "follow_read_done"),
            File(fromRoot, "ext/elearning_cache") to elearningCacheDir(app),
        )
        var total = 0
        defs.forEach { (a, b) -> total += mergeFileTreeFromFixed(a, b) }
        return total
    }

    /**
     * Doubles each single quote so the path can sit inside the single-quoted SQL literal of
     * ATTACH; /x/it's/db becomes /x/it''s/db.
     */
    private fun supportQuotePath(path: String): String = path.replace("'", "''")

    private fun mergeRoomFromAttachedBackup(
        main: SupportSQLiteDatabase,
        backupDb: File,
    ): RoomMergeReport {
        if (!backupDb.isFile) {
            return RoomMergeReport(0, 0, 0, 0, 0)
        }
        try {
            // After this, b.<table> names the backup, and unqualified table names in the INSERT
            // statements resolve to the main database.
            main.execSQL("ATTACH DATABASE '${supportQuotePath(backupDb.absolutePath)}' AS b")
        } catch (e: Exception) {
            throw IllegalStateException("无法挂接备份内数据库: ${e.message}", e)
        }
        try {
            // OR IGNORE skips backup rows whose key already exists, so the count is the growth of
            // main. With 10 rows before and 5 backup rows of which 2 conflict, main ends with 13
            // and 3 is reported.
            val materials =
                if (tableExistsInBackup(main, "local_materials")) {
                    val before = countRows(main, "main", "local_materials")
                    main.execSQL(
                        """
                        INSERT OR IGNORE INTO local_materials (materialPublicId, localPath, createdAt)
                        SELECT materialPublicId, localPath, createdAt FROM b.local_materials
                        """.trimIndent(),
                    )
                    (countRows(main, "main", "local_materials") - before).coerceAtLeast(0)
                } else {
                    0
                }
            val core =
                if (tableExistsInBackup(main, "local_core_analysis")) {
                    // REPLACE deletes the conflicting main row and inserts the backup row, so the
                    // row count grows only for new keys.
                    val beforeCore = countRows(main, "main", "local_core_analysis")
                    Log.i(
                        TAG,
                        "core_analysis before merge: backupRows=${countRows(main, "b", "local_core_analysis")} mainRows=$beforeCore",
                    )
                    // 使用 REPLACE 覆盖 main 里的内容
                    main.execSQL(
                        """
                        INSERT OR REPLACE INTO local_core_analysis (materialPublicId, json, updatedAt)
                        SELECT materialPublicId, json, updatedAt FROM b.local_core_analysis
                        """.trimIndent(),
                    )
                    val afterCore = countRows(main, "main", "local_core_analysis")
                    // With 10 rows in main and 4 backup rows of which 3 share keys, main ends with
                    // 11 and delta is 1, even though 4 rows were written.
                    val deltaCore = afterCore - beforeCore
                    Log.i(
                        TAG,
                        "core_analysis after merge: mainRows=$afterCore deltaRows=$deltaCore (replace rows not reflected in delta)",
                    )
                    deltaCore.coerceAtLeast(0)
                } else {
                    0
                }
            // Existing cache entries in main are kept; only entries whose key is new are added
            // from the backup.
            val home =
                if (tableExistsInBackup(main, "featured_home_cache")) {
                    val before = countRows(main, "main", "featured_home_cache")
                    main.execSQL(
                        """
                        INSERT OR IGNORE INTO featured_home_cache (id, version, payloadJson, fetchedAt)
                        SELECT id, version, payloadJson, fetchedAt FROM b.featured_home_cache
                        """.trimIndent(),
                    )
                    (countRows(main, "main", "featured_home_cache") - before).coerceAtLeast(0)
                } else {
                    0
                }
            val detail =
                if (tableExistsInBackup(main, "featured_detail_cache")) {
                    val before = countRows(main, "main", "featured_detail_cache")
                    main.execSQL(
                        """
                        INSERT OR IGNORE INTO featured_detail_cache (contentId, updatedAt, payloadJson, fetchedAt)
                        SELECT contentId, updatedAt, payloadJson, fetchedAt FROM b.featured_detail_cache
                        """.trimIndent(),
                    )
                    (countRows(main, "main", "featured_detail_cache") - before).coerceAtLeast(0)
                } else {
                    0
                }
            val segments =
                if (tableExistsInBackup(main, "local_segments")) {
                    // Segments are merged row by row instead of with one SQL statement, because
                    // new rows get manually assigned ids and existing keys are updated in place.
                    mergeLocalSegments(main)
                } else {
                    0
                }
            return RoomMergeReport(
                localMaterialsInserted = materials,
                localCoreAnalysisMerged = core,
                featuredHomeInserted = home,
                featuredDetailInserted = detail,
                localSegmentsMerged = segments,
            )
        } finally {
            // DETACH always runs, so the alias b is free for a later import, since attaching a
            // second database as b would fail. runCatching stops a detach failure from replacing
            // the result or an earlier exception.
            runCatching { main.execSQL("DETACH DATABASE b") }
        }
    }

    /**
     * Looks only in the backup's schema, and passes the table name as a bound argument.
     */
    private fun tableExistsInBackup(main: SupportSQLiteDatabase, table: String): Boolean =
        main.query(
            "SELECT 1 FROM b.sqlite_master WHERE type='table' AND name=? LIMIT 1",
            arrayOf<Any>(table),
        ).use { c -> c.moveToFirst() }

    /**
     * The database and table names are interpolated into the SQL, so callers pass only fixed
     * literals.
     */
    private fun countRows(main: SupportSQLiteDatabase, dbName: String, table: String): Int =
        main.query("SELECT COUNT(1) FROM $dbName.$table").use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }

    /**
     * Counts distinct (materialPublicId, seq) pairs. When the logs show this lower than the row
     * count, main holds rows with duplicate keys.
     */
    private fun countLocalSegmentsDistinctKey(main: SupportSQLiteDatabase, dbName: String): Int =
        main.query("SELECT COUNT(1) FROM (SELECT materialPublicId, seq FROM $dbName.local_segments GROUP BY materialPublicId, seq)")
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * 合并策略：按 `(materialPublicId, seq)` 唯一键合并。
     *
     * - 若当前数据库不存在同键，则插入新行（id 从当前库最大 id 之后手动递增分配）。
     * - 若已存在同键，则用备份中的文本/标记覆盖。
     *
     * 返回：本次处理（插入/更新）的 segment 条数。
     */
    private fun mergeLocalSegments(main: SupportSQLiteDatabase): Int {
        // 备份表：全字段
        main.query("SELECT * FROM b.local_segments").use { src ->
            Log.i(
                TAG,
                "segments before merge: backupRows=${countRows(main, "b", "local_segments")} mainRows=${countRows(main, "main", "local_segments")} mainDistinctKeys=${countLocalSegmentsDistinctKey(main, "main")}",
            )
            // 构建当前库 (materialPublicId,seq) -> id 索引
            val existing = LinkedHashMap<Pair<String, Int>, Long>()
            // If main already holds duplicate keys, the id read last wins for that key.
            main.query("SELECT id, materialPublicId, seq FROM main.local_segments").use { ex ->
                val iId = ex.getColumnIndex("id")
                val iMid = ex.getColumnIndex("materialPublicId")
                val iSeq = ex.getColumnIndex("seq")
                // Returns before any write when main lacks the key or id columns.
                if (iId < 0 || iMid < 0 || iSeq < 0) return 0
                while (ex.moveToNext()) {
                    existing[ex.getString(iMid) to ex.getInt(iSeq)] = ex.getLong(iId)
                }
            }

            // New ids continue after the current maximum: MAX 57 gives 58, and an empty table
            // gives IFNULL 0, so 1.
            var nextId = main.query("SELECT IFNULL(MAX(id), 0) FROM main.local_segments").use { c ->
                if (c.moveToFirst()) c.getLong(0) + 1 else 1L
            }

            var merged = 0
            var inserted = 0
            var updated = 0
            // Only the key columns are required; a missing text, time or flag column falls back to
            // an empty string, 0.0 or false.
            val iMid = src.getColumnIndex("materialPublicId")
            val iSeq = src.getColumnIndex("seq")
            val iText = src.getColumnIndex("text")
            val iStart = src.getColumnIndex("startSec")
            val iEnd = src.getColumnIndex("endSec")
            val iNot = src.getColumnIndex("isNotProficient")

            if (iMid < 0 || iSeq < 0) return 0

            while (src.moveToNext()) {
                val mid = src.getString(iMid)
                val seq = src.getInt(iSeq)
                val key = mid to seq

                val text = if (iText >= 0) src.getString(iText) else ""
                val startSec = if (iStart >= 0) src.getDouble(iStart) else 0.0
                val endSec = if (iEnd >= 0) src.getDouble(iEnd) else 0.0
                val isNot = if (iNot >= 0) (src.getInt(iNot) != 0) else false

                val existingId = existing[key]
                if (existingId != null) {
                    // Only the content columns are overwritten; the row keeps its id and key.
                    main.update(
                        "local_segments",
                        SQLiteDatabase.CONFLICT_NONE,
                        ContentValues().apply {
                            put("text", text)
                            put("startSec", startSec)
                            put("endSec", endSec)
                            put("isNotProficient", if (isNot) 1 else 0)
                        },
                        "id = ?",
                        arrayOf<Any>(existingId.toString()),
                    )
                    updated++
                } else {
                    val id = nextId
                    nextId++
                    main.insert(
                        "local_segments",
                        SQLiteDatabase.CONFLICT_NONE,
                        ContentValues().apply {
                            // The id is set explicitly from nextId, so new rows never reuse an id
                            // that main already had.
                            put("id", id)
                            put("materialPublicId", mid)
                            put("seq", seq)
                            put("text", text)
                            put("startSec", startSec)
                            put("endSec", endSec)
                            put("isNotProficient", if (isNot) 1 else 0)
                        },
                    )
                    // Recording the new key means a later backup row with the same key updates
                    // this row instead of inserting a second one. For example, two backup rows for
                    // (m1, 3) produce one insert with id 58 followed by one update of 58.
                    existing[key] = id
                    inserted++
                }
                merged++
            }
            Log.i(
                TAG,
                "segments after merge: merged=$merged inserted=$inserted updated=$updated mainRows=${countRows(main, "main", "local_segments")} mainDistinctKeys=${countLocalSegmentsDistinctKey(main, "main")}",
            )
            // merged equals inserted plus updated, which is every backup row read once both key
            // columns exist.
            return merged
        }
    }
}
