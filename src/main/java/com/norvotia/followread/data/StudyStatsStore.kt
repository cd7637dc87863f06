/*
 * Keeps per-day study statistics and per-lesson progress on the device in one preferences
 * DataStore, each held as a single JSON map under its own key. The public flows decode that JSON
 * on every emission and substitute default records for days or lessons not yet stored. Each add
 * method goes through updateToday, which edits today's record inside one DataStore transaction.
 * The mark methods set one lesson step in a transaction and, when that step turns the lesson fully
 * complete, afterwards bump completedLessonCount on the completion day in a second transaction.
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
import java.lang.reflect.Type
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every StudyStatsStore built from a Context reads and writes the same
 * study_stats file.
 */
private val Context.studyStatsStore: DataStore<Preferences> by preferencesDataStore(name = "study_stats")

class StudyStatsStore(private val context: Context) {

    private val gson = Gson()

    // One calendar day's counters, keyed in the map by LocalDate.toString form such as 2024-03-05;
    // the add methods keep totalDurationSec equal to the sum of the four durations instead of
    // computing it on read.
    data class LocalDailyStats(
        val date: String,
        val learned: Boolean = false,
        val listenDurationSec: Int = 0,
        val readDurationSec: Int = 0,
        val dubDurationSec: Int = 0,
        val homeworkDurationSec: Int = 0,
        val totalDurationSec: Int = 0,
        val readSentenceCount: Int = 0,
        val dubSentenceCount: Int = 0,
        val dubArticleCount: Int = 0,
        val completedLessonCount: Int = 0
    )

    // Progress of one lesson in four steps; completedAtMillis is set when the last missing step is
    // marked and kept from then on.
    data class LocalLessonProgress(
        val materialPublicId: String,
        val listened: Boolean = false,
        val readCompleted: Boolean = false,
        val dubCompleted: Boolean = false,
        val homeworkCompleted: Boolean = false,
        val completedAtMillis: Long? = null
    )

    companion object {
        private val KEY_DAILY_STATS_JSON = stringPreferencesKey("daily_stats_json")
        private val KEY_LESSON_PROGRESS_JSON = stringPreferencesKey("lesson_progress_json")
    }

    // today() is evaluated per emission, so the first store change after midnight yields the new
    // day's record, but the date change alone emits nothing.
    val todayStats: Flow<LocalDailyStats> = context.studyStatsStore.data.map { prefs ->
        val statsMap = decodeDailyStatsMap(prefs[KEY_DAILY_STATS_JSON])
        val today = today()
        statsMap[today] ?: LocalDailyStats(today)
    }

    val allDailyStats: Flow<Map<String, LocalDailyStats>> = context.studyStatsStore.data.map { prefs ->
        decodeDailyStatsMap(prefs[KEY_DAILY_STATS_JSON])
    }

    // Emits an all-false default for an id not yet in the map, and emits again on any store
    // change, daily stats writes included.
    fun lessonProgress(materialPublicId: String): Flow<LocalLessonProgress> {
        return context.studyStatsStore.data.map { prefs ->
            val progressMap = decodeLessonProgressMap(prefs[KEY_LESSON_PROGRESS_JSON])
            progressMap[materialPublicId] ?: LocalLessonProgress(materialPublicId)
        }
    }

    // Has no guard on seconds, so a call with 0 still marks the day learned.
    suspend fun addListenDuration(seconds: Int) {
        updateToday { stats ->
            val newListen = stats.listenDurationSec + seconds
            stats.copy(
                learned = true,
                listenDurationSec = newListen,
                totalDurationSec = stats.readDurationSec + newListen + stats.dubDurationSec + stats.homeworkDurationSec
            )
        }
    }

    // Seconds and the sentence count are added together; seconds of 0 counts a sentence without
    // adding time.
    suspend fun addReadSentence(seconds: Int, sentenceCountDelta: Int = 1) {
        updateToday { stats ->
            val newRead = stats.readDurationSec + seconds
            stats.copy(
                learned = true,
                readDurationSec = newRead,
                totalDurationSec = stats.listenDurationSec + newRead + stats.dubDurationSec + stats.homeworkDurationSec,
                readSentenceCount = stats.readSentenceCount + sentenceCountDelta
            )
        }
    }

    suspend fun addReadDuration(seconds: Int) {
        // Zero or negative seconds return before any write, so the day is not marked learned
        // either.
        if (seconds <= 0) return
        updateToday { stats ->
            val newRead = stats.readDurationSec + seconds
            stats.copy(
                learned = true,
                readDurationSec = newRead,
                totalDurationSec = stats.listenDurationSec + newRead + stats.dubDurationSec + stats.homeworkDurationSec
            )
        }
    }

    // Same pattern as addReadSentence, applied to the dub duration and dub sentence count.
    suspend fun addDubSentence(seconds: Int, sentenceCountDelta: Int = 1) {
        updateToday { stats ->
            val newDub = stats.dubDurationSec + seconds
            stats.copy(
                learned = true,
                dubDurationSec = newDub,
                totalDurationSec = stats.listenDurationSec + stats.readDurationSec + newDub + stats.homeworkDurationSec,
                dubSentenceCount = stats.dubSentenceCount + sentenceCountDelta
            )
        }
    }

    suspend fun addDubDuration(seconds: Int) {
        // Zero or negative seconds are ignored, as in addReadDuration.
        if (seconds <= 0) return
        updateToday { stats ->
            val newDub = stats.dubDurationSec + seconds
            stats.copy(
                learned = true,
                dubDurationSec = newDub,
                totalDurationSec = stats.listenDurationSec + stats.readDurationSec + newDub + stats.homeworkDurationSec
            )
        }
    }

    // Only the article count changes, so totalDurationSec stays as it was.
    suspend fun addDubArticleCompleted() {
        updateToday { stats ->
            stats.copy(
                learned = true,
                dubArticleCount = stats.dubArticleCount + 1
            )
        }
    }

    // No guard on seconds, so zero still marks the day learned.
    suspend fun addHomeworkDuration(seconds: Int) {
        updateToday { stats ->
            val newHw = stats.homeworkDurationSec + seconds
            stats.copy(
                learned = true,
                homeworkDurationSec = newHw,
                totalDurationSec = stats.listenDurationSec + stats.readDurationSec + stats.dubDurationSec + newHw
            )
        }
    }

    // completedAt is captured inside the edit lambda and read after edit returns, so the daily
    // count update runs as a second transaction only once the progress write has succeeded.
    suspend fun markLessonListened(materialPublicId: String) {
        var completedAt: Long? = null
        updateLessonProgress(materialPublicId) { progress ->
            val now = System.currentTimeMillis()
            // An existing completion time is kept; otherwise it becomes now only if the other
            // three steps are already true, e.g. read, dub and homework done with listened false
            // gives now.
            val newCompletedAt = progress.completedAtMillis
                ?: if (progress.readCompleted && progress.dubCompleted && progress.homeworkCompleted) now else null
            val newProgress = progress.copy(
                listened = true,
                completedAtMillis = newCompletedAt
            )
            // Counts only the change from incomplete to complete, so repeating the call on a
            // finished lesson does not count it twice.
            if (!progress.isCompleted() && newProgress.isCompleted() && newCompletedAt != null) {
                completedAt = newCompletedAt
            }
            newProgress
        }
        completedAt?.let { incrementCompletedLessonAt(it) }
    }

    // Same flow as markLessonListened, with readCompleted as the step being set and the other
    // three checked.
    suspend fun markLessonReadCompleted(materialPublicId: String) {
        var completedAt: Long? = null
        updateLessonProgress(materialPublicId) { progress ->
            val now = System.currentTimeMillis()
            val newCompletedAt = progress.completedAtMillis
                ?: if (progress.listened && progress.dubCompleted && progress.homeworkCompleted) now else null
            val newProgress = progress.copy(
                readCompleted = true,
                completedAtMillis = newCompletedAt
            )
            if (!progress.isCompleted() && newProgress.isCompleted() && newCompletedAt != null) {
                completedAt = newCompletedAt
            }
            newProgress
        }
        completedAt?.let { incrementCompletedLessonAt(it) }
    }

    // Same flow as markLessonListened, with dubCompleted as the step being set.
    suspend fun markLessonDubCompleted(materialPublicId: String) {
        var completedAt: Long? = null
        updateLessonProgress(materialPublicId) { progress ->
            val now = System.currentTimeMillis()
            val newCompletedAt = progress.completedAtMillis
                ?: if (progress.listened && progress.readCompleted && progress.homeworkCompleted) now else null
            val newProgress = progress.copy(
                dubCompleted = true,
                completedAtMillis = newCompletedAt
            )
            if (!progress.isCompleted() && newProgress.isCompleted() && newCompletedAt != null) {
                completedAt = newCompletedAt
            }
            newProgress
        }
        completedAt?.let { incrementCompletedLessonAt(it) }
    }

    // Same flow as markLessonListened, with homeworkCompleted as the step being set.
    suspend fun markLessonHomeworkCompleted(materialPublicId: String) {
        var completedAt: Long? = null
        updateLessonProgress(materialPublicId) { progress ->
            val now = System.currentTimeMillis()
            val newCompletedAt = progress.completedAtMillis
                ?: if (progress.listened && progress.readCompleted && progress.dubCompleted) now else null
            val newProgress = progress.copy(
                homeworkCompleted = true,
                completedAtMillis = newCompletedAt
            )
            if (!progress.isCompleted() && newProgress.isCompleted() && newCompletedAt != null) {
                completedAt = newCompletedAt
            }
            newProgress
        }
        completedAt?.let { incrementCompletedLessonAt(it) }
    }

    // Counts consecutive learned days going back from today.
    fun continuousDays(flow: Flow<Map<String, LocalDailyStats>> = this.allDailyStats): Flow<Int> {
        // The walk starts at today, so a map with yesterday and the day before learned but no
        // learned record for today gives 0; with today learned too it gives 3.
        return flow.map { map ->
            if (map.isEmpty()) return@map 0
            // Uses the device's current zone, matching the keys written by today() and
            // millisToDateKey.
            val today = LocalDate.now(ZoneId.systemDefault())
            var count = 0
            var date = today
            // Stops at the first date with no record or learned false, so the loop runs at most
            // one step more than the number of learned entries.
            while (true) {
                val key = date.toString()
                val dayStats = map[key]
                if (dayStats?.learned == true) {
                    count++
                    date = date.minusDays(1)
                } else {
                    break
                }
            }
            count
        }
    }

    // todayKey is taken before the edit, so a call that begins just before midnight writes to the
    // day it started on.
    private suspend fun updateToday(transform: (LocalDailyStats) -> LocalDailyStats) {
        val todayKey = today()
        // The read, transform and write all happen inside one edit, so concurrent updates to this
        // DataStore are serialized and none overwrites another.
        context.studyStatsStore.edit { prefs ->
            val currentMap = decodeDailyStatsMap(prefs[KEY_DAILY_STATS_JSON])
            val current = currentMap[todayKey] ?: LocalDailyStats(todayKey)
            val updated = transform(current)
            currentMap[todayKey] = updated
            prefs[KEY_DAILY_STATS_JSON] = encodeDailyStatsMap(currentMap)
        }
    }

    // Keys by the date of the completion time rather than today; callers pass the time set during
    // the same mark call.
    private suspend fun incrementCompletedLessonAt(completedAtMillis: Long) {
        val dateKey = millisToDateKey(completedAtMillis)
        context.studyStatsStore.edit { prefs ->
            val currentMap = decodeDailyStatsMap(prefs[KEY_DAILY_STATS_JSON])
            val current = currentMap[dateKey] ?: LocalDailyStats(dateKey)
            currentMap[dateKey] = current.copy(
                learned = true,
                completedLessonCount = current.completedLessonCount + 1
            )
            prefs[KEY_DAILY_STATS_JSON] = encodeDailyStatsMap(currentMap)
        }
    }

    // Like updateToday, a read-modify-write in a single edit, creating a default entry for an
    // unseen id.
    private suspend fun updateLessonProgress(
        materialPublicId: String,
        transform: (LocalLessonProgress) -> LocalLessonProgress
    ) {
        context.studyStatsStore.edit { prefs ->
            val currentMap = decodeLessonProgressMap(prefs[KEY_LESSON_PROGRESS_JSON])
            val current = currentMap[materialPublicId] ?: LocalLessonProgress(materialPublicId)
            val updated = transform(current)
            currentMap[materialPublicId] = updated
            prefs[KEY_LESSON_PROGRESS_JSON] = encodeLessonProgressMap(currentMap)
        }
    }

    // Null, empty or malformed JSON all yield an empty mutable map, so the next write replaces the
    // stored value with only the new entry.
    private fun decodeDailyStatsMap(json: String?): MutableMap<String, LocalDailyStats> {
        if (json.isNullOrEmpty()) return mutableMapOf()
        return try {
            val type: Type = TypeToken.getParameterized(
                Map::class.java, String::class.java, LocalDailyStats::class.java
            ).type
            // fromJson returns null for the JSON literal null, hence the fallback to an empty map.
            gson.fromJson<Map<String, LocalDailyStats>>(json, type)?.toMutableMap() ?: mutableMapOf()
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    private fun encodeDailyStatsMap(map: Map<String, LocalDailyStats>): String {
        return gson.toJson(map)
    }

    // Same decoding rules as decodeDailyStatsMap, for the lesson progress map.
    private fun decodeLessonProgressMap(json: String?): MutableMap<String, LocalLessonProgress> {
        if (json.isNullOrEmpty()) return mutableMapOf()
        return try {
            val type: Type = TypeToken.getParameterized(
                Map::class.java, String::class.java, LocalLessonProgress::class.java
            ).type
            gson.fromJson<Map<String, LocalLessonProgress>>(json, type)?.toMutableMap() ?: mutableMapOf()
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    private fun encodeLessonProgressMap(map: Map<String, LocalLessonProgress>): String {
        return gson.toJson(map)
    }

    // ISO date string in the device's current zone, the same format millisToDateKey produces, so
    // both address the same map keys.
    private fun today(): String {
        return LocalDate.now(ZoneId.systemDefault()).toString()
    }

    private fun millisToDateKey(millis: Long): String {
        val zone = ZoneId.systemDefault()
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toString()
    }

    // True only when all four steps are done; completedAtMillis is not consulted.
    private fun LocalLessonProgress.isCompleted(): Boolean {
        return listened && readCompleted && dubCompleted && homeworkCompleted
    }
}
