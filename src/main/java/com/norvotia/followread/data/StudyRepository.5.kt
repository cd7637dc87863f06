package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.TranslateSegmentItem
import com.norvotia.followread.api.TranslateSegmentsBody
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.local.CoreAnalysisDao
import com.norvotia.followread.data.local.LocalCoreAnalysisEntity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class StudyRepository(
    internal val api: ApiService,
    prefs: UserPrefs,
    context: android.content.Context
) {
    private val coreAnalysisDao: CoreAnalysisDao? =
        runCatching { AppDatabase.getInstance(context).coreAnalysisDao() }.getOrNull()

    suspend fun ensureSegmentTranslations(
        materialId: Long,
        segments: List<Segment>
    ): Result<CoreAnalysisResponse?> = withContext(Dispatchers.IO) {
        runCatching {
            // With no DAO, no cached row, or cached JSON that parses to null, the result is
            // success(null) and no request is made.
            val dao = coreAnalysisDao ?: return@runCatching null
            val cachedJson = dao.getJsonByMaterialPublicId(localMaterialKey(materialId)) ?: return@runCatching null
            val cached = Gson().fromJson(cachedJson, CoreAnalysisResponse::class.java) ?: return@runCatching null

            // If segmentIds repeat, associateBy keeps the last sentence.
            val existingBySegId: Map<Long, CoreAnalysisResponse.Sentence> =
                cached.sentences.filter { it.segmentId != null }.associateBy { it.segmentId!! }
            val existingByHash: Map<String, String?> =
                cached.sentences.filter { !it.textHash.isNullOrBlank() }.associate { it.textHash!! to it.translationZh }

            val hashBySegId = linkedMapOf<Long, String>()
            val needTranslate = mutableListOf<TranslateSegmentItem>()
            for (s in segments) {
                val th = sha256Hex(normalizeText(s.text))
                hashBySegId[s.id] = th
                val existing = existingBySegId[s.id]
                val hasZh = !existing?.translationZh.isNullOrBlank()
                val hashOk = existing?.textHash == th && hasZh
                // A cached sentence is reused only when its stored hash matches the current text
                // and its translation is non-blank; otherwise its translation is stale.
                if (!hashOk) {
                    // 若另一 segment 已有同一 textHash 的译文，可直接复用（避免重复翻译）
                    val reusable = existingByHash[th]
                    if (reusable.isNullOrBlank()) {
                        needTranslate.add(TranslateSegmentItem(segmentId = s.id, text = s.text))
                    }
                }
            }

            val fetchedBySegId: Map<Long, Pair<String, String?>> =
                if (needTranslate.isEmpty()) emptyMap() else {
                    val resp = api.translateSegmentsEnZh(TranslateSegmentsBody(items = needTranslate))
                    // Any failure throws inside runCatching, so the caller gets a failure and the
                    // cache is left unchanged.
                    if (!resp.isSuccessful) throw IllegalStateException(buildApiErrorMessage(resp, "请求失败"))
                    val body = resp.body() ?: throw IllegalStateException("Empty response")
                    if (!body.isSuccess()) throw IllegalStateException(body.message ?: "翻译失败")
                    val items = body.data?.items.orEmpty()
                    // The server's textHash is preferred, with the locally computed hash as the
                    // fallback.
                    items.associate { it.segmentId to ((it.textHash ?: hashBySegId[it.segmentId].orEmpty()) to it.translationZh) }
                }

            val updated = segments.mapNotNull { seg ->
                val th = hashBySegId[seg.id].orEmpty()
                val fromFetched = fetchedBySegId[seg.id]?.second
                val fromHashReuse = existingByHash[th]
                val fromCache = existingBySegId[seg.id]?.translationZh
                // Precedence is a fresh fetch, then another sentence's translation for the same
                // hash, then this segment's cached value.
                val zh = fromFetched ?: fromHashReuse ?: fromCache
                // Segments with no usable translation are dropped, not stored blank.
                if (zh.isNullOrBlank()) null else CoreAnalysisResponse.Sentence(
                    id = "seg_${seg.id}",
                    segmentId = seg.id,
                    textHash = th,
                    textEn = seg.text,
                    translationZh = zh
                )
            }

            // The cached sentence list is fully replaced, so cached sentences for segments not
            // passed in are discarded.
            val merged = cached.copy(sentences = updated)
            dao.insert(
                LocalCoreAnalysisEntity(
                    materialId = localMaterialKey(materialId),
                    json = Gson().toJson(merged)
                )
            )
            merged
        }
    }

    /**
     * Hashing normalized text means whitespace-only edits keep the same hash; for example, "  a \n
     * b " becomes "a b".
     */
    private fun normalizeText(text: String): String = text.trim().replace(Regex("\\s+"), " ")

    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(StandardCharsets.UTF_8))
        // 32 digest bytes give 64 lowercase hex characters.
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    internal fun sha256HexFile(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }

}
