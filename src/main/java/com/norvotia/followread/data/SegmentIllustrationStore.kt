/*
 * Saves, for each teaching material, a map from segment id to illustration Uri as one JSON string
 * in Preferences. Reads decode the whole string and saves replace it entirely, so getUri also
 * loads the full map and there is no per-segment write.
 */
package com.norvotia.followread.data

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.first

import org.json.JSONObject

/**
 * 分段智能教材模型。
 *
 * 把"分段 → 配图 URI"作为 DataStore Preferences 的一个 JSON 字段持久化。
 * Key 里嵌入教材 publicId，保证切换教材时互不污染。
 *
 * 存储结构：
 * ```
 * preferences["material_<publicId>"] = "{"1":"uri1","2":"uri2"}"
 * ```
 */
class SegmentIllustrationStore(private val context: Context) {
    /**
     * Trimming makes ids that differ only by surrounding spaces share a key, e.g. " abc " and
     * "abc" both give material_abc.
     */
    private fun keyOf(materialPublicId: String): Preferences.Key<String> =
        stringPreferencesKey("material_${materialPublicId.trim()}")

    /**
     * 读出该教材 publicId 下的全部分段 → Uri 映射（只包含非空位置）。
     * 若教材包没有写过任何映射，返回空 map；解析失败时也同样返回空 map。
     */
    suspend fun getMaterialMap(materialPublicId: String): Map<Long, Uri> {
        if (materialPublicId.isBlank()) return emptyMap()
        val raw = context.segmentIllustrationDataStore.data.first()[keyOf(materialPublicId)]
            ?: return emptyMap()
        return parseRawMap(raw)
    }

    /** 整包覆盖。传入空 map 等价于清空该教材的所有分段配图。 */
    suspend fun saveMaterialMap(materialPublicId: String, map: Map<Long, Uri>) {
        if (materialPublicId.isBlank()) return
        context.segmentIllustrationDataStore.edit { prefs ->
            val k = keyOf(materialPublicId)
            if (map.isEmpty()) {
                prefs.remove(k)
            } else {
                prefs[k] = map.toRawJson()
            }
        }
    }

    /** 便捷方法：读单个分段的 Uri。为 null 表示该分段没有配图。 */
    suspend fun getUri(materialPublicId: String, segmentId: Long): Uri? =
        getMaterialMap(materialPublicId)[segmentId]

    /** JSON 解析——非数字 key 和空值跳过，解析失败返回空 map。 */
    private fun parseRawMap(raw: String): Map<Long, Uri> = runCatching {
        val obj = JSONObject(raw)
        val out = mutableMapOf<Long, Uri>()
        obj.keys().forEach { k ->
            val segmentId = k.toLongOrNull() ?: return@forEach
            val s = obj.optString(k)
            // Blank values are left out, so the result holds only segments that have a Uri.
            if (s.isNotBlank()) out[segmentId] = Uri.parse(s)
        }
        out
    }.getOrDefault(emptyMap())

    private fun Map<Long, Uri>.toRawJson(): String {
        val obj = JSONObject()
        forEach { (segId, uri) -> obj.put(segId.toString(), uri.toString()) }
        return obj.toString()
    }
}
