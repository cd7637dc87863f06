/*
 * Keeps each phrase's latest evaluation result locally, as one JSON map string in a Preferences
 * DataStore, keyed by material id and phrase id. Each read takes one snapshot with first(),
 * decodes the whole map and filters it by material. saveRecord rewrites the whole map inside edit,
 * so resubmitting a phrase replaces its record and timestamp. Missing, empty or undecodable JSON
 * is treated as no records.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

private val Context.phrasePracticeStore by preferencesDataStore(name = "phrase_practice")

/**
 * 句子练习记录（本地）：
 * - 保存每句评估回执
 * - 支持读取某教材下“哪些句子已完成评估”
 */
class PhrasePracticeStore(private val context: Context) {
    private val gson = Gson()

    data class Record(
        val materialPublicId: String,
        val phraseId: String,
        val asrText: String,
        val feedbackLevel: String?,
        val feedbackComment: String?,
        val correctedPhrase: String?,
        val submittedAtMillis: Long,
    )

    // Gives the ids of every phrase that has a stored record under this material, or an empty set
    // when nothing has been saved.
    suspend fun getSubmittedPhraseIdsByMaterial(materialPublicId: String): Set<String> {
        val prefs = context.phrasePracticeStore.data.first()
        val json = prefs[KEY_RECORDS_JSON] ?: return emptySet()
        val map = decodeMap(json)
        return map.values
            .asSequence()
            .filter { it.materialPublicId == materialPublicId }
            .map { it.phraseId }
            .toSet()
    }

    suspend fun getRecordOnce(materialPublicId: String, phraseId: String): Record? {
        val prefs = context.phrasePracticeStore.data.first()
        val json = prefs[KEY_RECORDS_JSON] ?: return null
        val map = decodeMap(json)
        return map[key(materialPublicId, phraseId)]
    }

    // Takes the record with the largest submittedAtMillis; if two tie, maxByOrNull keeps the first
    // one met in map order.
    suspend fun getLatestPhraseIdByMaterial(materialPublicId: String): String? {
        val prefs = context.phrasePracticeStore.data.first()
        val json = prefs[KEY_RECORDS_JSON] ?: return null
        val map = decodeMap(json)
        return map.values
            .asSequence()
            .filter { it.materialPublicId == materialPublicId }
            .maxByOrNull { it.submittedAtMillis }
            ?.phraseId
    }

    suspend fun saveRecord(
        materialPublicId: String,
        phraseId: String,
        asrText: String,
        feedbackLevel: String?,
        feedbackComment: String?,
        correctedPhrase: String?,
    ) {
        // The timestamp is read before the edit starts, so it marks the time of the call.
        val now = System.currentTimeMillis()
        context.phrasePracticeStore.edit { prefs ->
            val current = decodeMap(prefs[KEY_RECORDS_JSON]).toMutableMap()
            current[key(materialPublicId, phraseId)] = Record(
                materialPublicId = materialPublicId,
                phraseId = phraseId,
                asrText = asrText,
                feedbackLevel = feedbackLevel,
                feedbackComment = feedbackComment,
                correctedPhrase = correctedPhrase,
                submittedAtMillis = now,
            )
            prefs[KEY_RECORDS_JSON] = encodeMap(current)
        }
    }

    // For example, material "m1" and phrase "p2" give the key "m1:p2".
    private fun key(materialPublicId: String, phraseId: String): String = "$materialPublicId:$phraseId"

    private fun decodeMap(json: String?): Map<String, Record> {
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            // The parameterized type lets Gson build Record values rather than generic maps.
            val t = TypeToken.getParameterized(
                Map::class.java,
                String::class.java,
                Record::class.java,
            ).type
            gson.fromJson<Map<String, Record>>(json, t) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun encodeMap(map: Map<String, Record>): String = gson.toJson(map)

    private companion object {
        val KEY_RECORDS_JSON = stringPreferencesKey("records_json")
    }
}
