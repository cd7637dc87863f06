/*
 * Stores one sentence-practice submission for each material and pattern pair in a preferences
 * DataStore, keeping every record in a single JSON string that Gson reads and writes as a map
 * keyed by "materialPublicId:patternId". Each read takes the current snapshot with first(),
 * decodes the whole map and then looks up or filters in memory. saveRecord decodes the map,
 * replaces the entry for its key and re-encodes it inside one edit block. A later save for the
 * same pair therefore overwrites the earlier one and stamps it with the current time.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

private val Context.sentencePracticeStore: DataStore<Preferences> by preferencesDataStore(name = "sentence_practice")

class SentencePracticeStore(private val context: Context) {

    private val gson = Gson()

    data class QaItem(
        val question: String,
        val answer: String?
    )

    data class Record(
        val materialPublicId: String,
        val patternId: String,
        val asrText: String,
        val feedbackBadge: String?,
        val feedbackComment: String?,
        val correctedSentence: String?,
        val feedbackLevel: String? = null,
        val qaHistory: List<QaItem>?,
        val submittedAtMillis: Long
    )

    // Example: material "m1" with pattern "p2" gives "m1:p2", the key that both getRecordOnce and
    // saveRecord use.
    private fun key(materialPublicId: String, patternId: String) = "$materialPublicId:$patternId"

    private companion object {
        private val KEY_RECORDS_JSON = stringPreferencesKey("records_json")
    }

    suspend fun getRecordOnce(materialPublicId: String, patternId: String): Record? {
        val prefs = context.sentencePracticeStore.data.first()
        val json = prefs[KEY_RECORDS_JSON] ?: return null
        return decodeMap(json)[key(materialPublicId, patternId)]
    }

    /**
     * Get the latest submitted patternId for the material based on submittedAtMillis.
     * Returns null if no record exists yet.
     */
    suspend fun getLatestPatternIdByMaterial(materialPublicId: String): String? {
        val prefs = context.sentencePracticeStore.data.first()
        val json = prefs[KEY_RECORDS_JSON] ?: return null
        val map = decodeMap(json)
        // Among several records with the same highest submittedAtMillis, maxByOrNull keeps the
        // first one the map yields.
        return map.values
            .asSequence()
            .filter { it.materialPublicId == materialPublicId }
            .maxByOrNull { it.submittedAtMillis }
            ?.patternId
    }

    /** Return a set of patternIds that already have submitted feedback for a given material. */
    suspend fun getSubmittedPatternIdsByMaterial(materialPublicId: String): Set<String> {
        val prefs = context.sentencePracticeStore.data.first()
        val json = prefs[KEY_RECORDS_JSON] ?: return emptySet()
        val map = decodeMap(json)
        return map.values
            .asSequence()
            .filter { it.materialPublicId == materialPublicId }
            .map { it.patternId }
            .toSet()
    }

    suspend fun saveRecord(
        materialPublicId: String,
        patternId: String,
        asrText: String,
        feedbackBadge: String?,
        feedbackComment: String?,
        correctedSentence: String?,
        feedbackLevel: String?,
        qaHistory: List<QaItem>?
    ) {
        // The timestamp is taken before edit runs, so it records when the call started rather than
        // when the write finished.
        val now = System.currentTimeMillis()
        val k = key(materialPublicId, patternId)
        context.sentencePracticeStore.edit { prefs ->
            val json = prefs[KEY_RECORDS_JSON]
            // Doing the decode inside edit makes the read, change and write one DataStore
            // transaction, so two concurrent saves cannot drop each other's entries.
            val map = decodeMap(json).toMutableMap()
            map[k] = Record(
                materialPublicId = materialPublicId,
                patternId = patternId,
                asrText = asrText,
                feedbackBadge = feedbackBadge,
                feedbackComment = feedbackComment,
                correctedSentence = correctedSentence,
                feedbackLevel = feedbackLevel,
                qaHistory = qaHistory,
                submittedAtMillis = now
            )
            prefs[KEY_RECORDS_JSON] = encodeMap(map)
        }
    }

    private fun decodeMap(json: String?): Map<String, Record> {
        // Null or empty JSON, and any parse failure caught below, give an empty map; in saveRecord
        // this means unreadable JSON is replaced by a map holding only the new record.
        if (json.isNullOrEmpty()) return emptyMap()
        return try {
            // getParameterized builds the runtime type Map<String, Record>, so Gson creates Record
            // values instead of generic maps.
            val type = TypeToken.getParameterized(Map::class.java, String::class.java, Record::class.java).type
            gson.fromJson<Map<String, Record>>(json, type) ?: emptyMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun encodeMap(map: Map<String, Record>): String = gson.toJson(map)
}
