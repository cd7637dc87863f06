package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.StudyRecordItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.recentStudyDataStore by preferencesDataStore(name = "recent_study")

/**
 * 最近学习列表的本地缓存。
 */
class RecentStudyCache(private val context: Context) {
    private val gson = Gson()
    private val listType: Type = TypeToken.getParameterized(List::class.java, StudyRecordItem::class.java).type
    private val keyItems = stringPreferencesKey("items")

    // True even when the stored value cannot be parsed.
    suspend fun hasCache(): Boolean = context.recentStudyDataStore.data
        .map { it.contains(keyItems) }
        .first()

    /** 解析失败一律返回 null。 */
    suspend fun getCached(): List<StudyRecordItem>? {
        val json = context.recentStudyDataStore.data.map { it[keyItems] }.first() ?: return null
        // Stored JSON "null" becomes an empty list; any parse exception becomes null.
        return runCatching { gson.fromJson<List<StudyRecordItem>>(json, listType) ?: emptyList() }.getOrNull()
    }

    suspend fun saveCached(items: List<StudyRecordItem>) {
        context.recentStudyDataStore.edit { it[keyItems] = gson.toJson(items) }
    }

    /** 在列表头部插入或更新该材料的一条“最近学习”。 */
    suspend fun addOrUpdateStudied(material: Material, notProficientCount: Int) {
        val nowIso = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "Z"
        val newItem = StudyRecordItem(
            material = material,
            lastStudyAt = nowIso,
            notProficientCount = notProficientCount
        )
        // An unreadable cache is treated as empty, so it gets overwritten. New entry goes first
        // and any older entry for the same material id is dropped, so each material appears at
        // most once and the newest is at the head.
        update { current -> listOf(newItem) + current.filterNot { it.material.id == material.id } }
    }

    /** 把缓存里同 material id 的条目移除；没有变化时不写入。 */
    suspend fun removeByMaterialId(materialId: Long) {
        context.recentStudyDataStore.edit { prefs ->
            val current = parseItems(prefs[keyItems]) ?: return@edit
            val updated = current.filterNot { it.material.id == materialId }
            // Equal size means no entry matched, so the write is skipped.
            if (updated.size == current.size) return@edit
            prefs[keyItems] = gson.toJson(updated)
        }
    }

    /** Reads, changes and writes the list in one edit, so concurrent updates are not lost. */
    suspend fun update(transform: (List<StudyRecordItem>) -> List<StudyRecordItem>) {
        context.recentStudyDataStore.edit { prefs ->
            prefs[keyItems] = gson.toJson(transform(parseItems(prefs[keyItems]).orEmpty()))
        }
    }

    private fun parseItems(json: String?): List<StudyRecordItem>? {
        if (json == null) return null
        return runCatching { gson.fromJson<List<StudyRecordItem>>(json, listType) ?: emptyList() }.getOrNull()
    }

    suspend fun clearAll() {
        // Clears every key in the recent_study store.
        context.recentStudyDataStore.edit { it.clear() }
    }
}
