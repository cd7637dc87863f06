/*
 * Uses the app-specific external Downloads directory, or internal filesDir when that is
 * unavailable, and streams the export into a file named by defaultBackupFileDisplayName. Any
 * exception is caught by runCatching and returned, including a failed Result from
 * LocalBackupExporter.export that getOrThrow rethrows.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.os.Environment
import com.norvotia.followread.data.backup.LocalBackupExporter
import com.norvotia.followread.data.backup.defaultBackupFileDisplayName
import com.norvotia.followread.data.local.AppDatabase
import java.io.File
import java.io.FileOutputStream

/**
 * Writes an encrypted .juke backup into the app's Download/JukeBackup folder. Returns null on
 * success, else the failure.
 */
internal suspend fun exportJukeBackupError(
    context: Context,
    appDatabase: AppDatabase,
    password: String,
): Throwable? = runCatching {
    val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "JukeBackup")
    dir.mkdirs()
    FileOutputStream(File(dir, defaultBackupFileDisplayName())).use { output ->
        LocalBackupExporter.export(context, appDatabase, output, password).getOrThrow()
    }
}.exceptionOrNull()
