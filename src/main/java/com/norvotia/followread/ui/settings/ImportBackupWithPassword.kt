/*
 * Suspending wrapper that hands the backup at uri and its password to LocalBackupImporter. It
 * passes the application context and returns the importer's Result unchanged.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import android.net.Uri
import com.norvotia.followread.data.backup.LocalBackupImporter
import com.norvotia.followread.data.local.AppDatabase

internal suspend fun importBackupWithPassword(
    context: Context,
    appDatabase: AppDatabase,
    uri: Uri,
    password: String,
): Result<Unit> = LocalBackupImporter.import(
    context.applicationContext,
    appDatabase,
    uri,
    password,
)
