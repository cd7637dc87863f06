/*
 * Persists the set of imported Baidu netdisk fsIds in a preferences DataStore. markImported reads
 * and rewrites the set inside one edit transaction, and importedFsIds emits a newly parsed set
 * whenever the store changes.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.importedBaiduDataStore by preferencesDataStore(name = "imported_baidu")

/**
 * 已导入的百度网盘 fsId 记录。
 */
class ImportedBaiduStore(private val context: Context) {

    /** 已导入 fsId 的响应式 Flow。 */
    val importedFsIds: Flow<Set<Long>> = context.importedBaiduDataStore.data.map { prefs ->
        (prefs[IMPORTED_FS_IDS] ?: emptySet())
            .mapNotNull { it.toLongOrNull() }
            .toSet()
    }

    /** 将 fsId 记入已导入集合。已存在时幂等（重复调用无副作用）。 */
    suspend fun markImported(fsId: Long) {
        context.importedBaiduDataStore.edit { prefs ->
            val current = prefs[IMPORTED_FS_IDS] ?: emptySet()
            // The key holds strings, so ids are saved in decimal form; the Flow parses them back
            // and silently drops any entry that does not parse as a Long.
            prefs[IMPORTED_FS_IDS] = current + fsId.toString()
        }
    }

    companion object {
        private val IMPORTED_FS_IDS = stringSetPreferencesKey("imported_fs_ids")
    }
}
