/*
 * Sits between the app's screens and both the REST API and the on-device stores. Most methods move
 * to the IO dispatcher and call ApiService or a DAO. They turn a failed HTTP status, an empty body
 * or an unsuccessful envelope into a failed Result instead of throwing. A shared in-memory map
 * from numeric material id to publicId is filled by every call that returns materials, and most
 * id-based methods depend on it. Segment edits work only on the local segment table keyed by that
 * publicId until syncSegmentsToRemote pushes them, while core analysis JSON, recent study records
 * and an unread message count are also kept here.
 */
package com.norvotia.followread.data

import android.util.Base64
import com.google.gson.Gson
import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.CreateLocalMaterialBody
import com.norvotia.followread.api.ImportFromBaiduBody
import com.norvotia.followread.api.InviteSharePreviewDto
import com.norvotia.followread.api.MarkSysMessageReadBody
import com.norvotia.followread.api.MyInvitePendingBonusDto
import com.norvotia.followread.api.MyInviteRelationsDto
import com.norvotia.followread.api.OrderDto
import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.PointsCheckinBody
import com.norvotia.followread.api.PointsCheckinHistoryDto
import com.norvotia.followread.api.PointsCheckinResultDto
import com.norvotia.followread.api.PointsCheckinStatusDto
import com.norvotia.followread.api.PointsExchangeBody
import com.norvotia.followread.api.PointsExchangeLogDto
import com.norvotia.followread.api.PointsExchangeResultDto
import com.norvotia.followread.api.PointsExchangeRuleDto
import com.norvotia.followread.api.SysMessageListDto
import com.norvotia.followread.api.TranslateSegmentItem
import com.norvotia.followread.api.TranslateSegmentsBody
import com.norvotia.followread.api.UpdateTagsBody
import com.norvotia.followread.api.UpdateSegmentItem
import com.norvotia.followread.api.UpdateSegmentsBody
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.DirectUploadPrepareBody
import com.norvotia.followread.api.models.DirectUploadPrepareResponse
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.api.models.StudyRecordItem
import com.norvotia.followread.api.models.Tag
import com.norvotia.followread.data.local.CoreAnalysisDao
import com.norvotia.followread.data.local.LocalCoreAnalysisEntity
import com.norvotia.followread.data.local.LocalSegmentEntity
import com.norvotia.followread.data.local.SegmentDao
import com.norvotia.followread.di.NetworkModule
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only the API has a default. When a DAO or the recent-study cache is null, caching steps are
 * skipped silently. Methods that edit segments locally fail with an error, except
 * overwriteLocalSegments, ensureSegmentsInLocal and updateProficientLocal, which succeed without
 * writing anything.
 */
class StudyRepository(
    internal val api: ApiService = NetworkModule.apiService,
    internal val segmentDao: SegmentDao? = null,
    private val coreAnalysisDao: CoreAnalysisDao? = null,
    internal val recentStudyCache: RecentStudyCache? = null,
) {
    /**
     * Key material for encryptCheckinProof. normalizeAesKey turns its UTF-8 bytes into a 16-byte
     * AES key. A blank value, or the literal CHANGE_ME, makes check-in fail before any request is
     * sent.
     */
    private val checkinProofSecret = "YOUR_CHECKIN_PROOF_SECRET"

    /** materialId -> material publicId */
    private val materialPublicIdMap = ConcurrentHashMap<Long, String>()

    /**
     * Compared against the envelope bizCode in checkCanAddMaterial, createLocalMaterial,
     * prepareLocalAudioOssUpload, completeOssDirectUpload and importFromBaidu. A match raises
     * AppForceUpdateRequiredException instead of a plain IllegalStateException, so callers can
     * tell a forced update apart from an ordinary failure.
     */
    internal val appForceUpdateBizCode = "APP_FORCE_UPDATE_REQUIRED"

    /**
     * Written only by refreshSysMsgUnreadCount, clearSysMsgUnreadOptimistically and
     * markSysMessagesRead. Screens observe it through the read-only sysMsgUnreadCount.
     */
    private val _sysMsgUnreadCount = MutableStateFlow(0)
    val sysMsgUnreadCount: StateFlow<Int> = _sysMsgUnreadCount.asStateFlow()

    /**
     * The stores are cleared in order: recent study, segments, core analysis, then the publicId
     * map. If one clear throws, the later ones are not run and the Result is a failure. After a
     * full clear, every id-based method fails until the material list is loaded again.
     */
    suspend fun clearAllLocalCache(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            recentStudyCache?.clearAll()
            segmentDao?.deleteAll()
            coreAnalysisDao?.deleteAll()
            materialPublicIdMap.clear()
        }
    }

    /**
     * Called by every method that returns a Material. A later call for the same id overwrites the
     * earlier publicId.
     */
    private fun rememberMaterialPublicId(material: Material?) {
        val mid = material?.publicId
        // A null material or a blank publicId is ignored, so the map never holds a blank value.
        if (material == null || mid.isNullOrBlank()) return
        materialPublicIdMap[material.id] = mid
    }

    /**
     * Throws for any id not recorded since construction or since the last clearAllLocalCache.
     * Every caller runs inside runCatching or try, so the exception reaches the caller as a failed
     * Result.
     */
    internal fun requireMaterialPublicId(materialId: Long): String {
        return materialPublicIdMap[materialId]
            ?: throw IllegalStateException("素材 publicId 缺失，请先刷新素材列表")
    }

    /** 本地缓存键使用素材的 publicId。 */
    private fun localMaterialKey(materialId: Long): String = requireMaterialPublicId(materialId)

    /**
     * Sends both the publicId and the numeric id as strings. The local recent-study cache is
     * updated only after the server and its envelope both report success.
     */
    suspend fun recordStudy(
        materialId: Long,
        materialForCache: Material? = null,
        notProficientCount: Int = 0,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // A mutable map so the optional count key can be added below.
            val body = mutableMapOf(
                "material_public_id" to requireMaterialPublicId(materialId),
                "material_id" to materialId.toString()
            )
            // A count of zero or below leaves the key out of the request entirely.
            if (notProficientCount > 0) {
                body["not_proficient_count"] = notProficientCount.toString()
            }
            val resp = api.recordStudy(body)
            if (!resp.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(resp, "POST study/save 失败"))
            }
            // There are two failure layers: the HTTP status checked above, then the envelope's own
            // isSuccess flag checked here.
            val data = resp.body() ?: throw IllegalStateException("Empty response")
            if (!data.isSuccess) {
                // The server message, or a fallback text, becomes the failure message behind a
                // fixed prefix.
                throw IllegalStateException("PC只读：${data.message ?: "save failed"}")
            }
            // 写入本地缓存，学习 Tab 直接读本地
            val material = materialForCache
            // Without materialForCache the server record is still saved, but the local list stays
            // unchanged.
            if (
                recentStudyCache != null &&
                material != null
            ) {
                // lastStudyAt is an ISO-8601 UTC time, so it sorts as text.
                val newEntry = StudyRecordItem(
                    material = material,
                    lastStudyAt = java.time.Instant.now().toString(),
                    notProficientCount = notProficientCount
                )
                // The new entry goes first so distinctBy keeps it over an older record of the same
                // material. Records with no lastStudyAt sort last. Only the newest 20 are kept; for
                // example, existing ids [5, 7] plus a new 7 give [7, 5].
                recentStudyCache.update { existing ->
                    (listOf(newEntry) + existing)
                        .distinctBy { it.material.id }
                        .sortedByDescending { it.lastStudyAt }
                        .take(20)
                }
            }
        }
    }

    /** 有本地缓存时直接返回缓存，否则请求接口并写入缓存。 */
    suspend fun getRecentStudy(limit: Int = 20): Result<List<StudyRecordItem>> = withContext(Dispatchers.IO) {
        // A cache hit ignores limit. It also returns without calling rememberMaterialPublicId, so
        // this method only fills the publicId map on a network fetch.
        runCatching {
            recentStudyCache?.let { cache ->
                if (cache.hasCache()) {
                    // A cache that reports hasCache but yields null gives an empty list instead of
                    // a network call.
                    return@runCatching cache.getCached() ?: emptyList()
                }
            }
            val resp = api.getRecentStudy(limit)
            // The if/else is an expression: it yields the item list or throws. Its value then
            // flows into the also block below.
            if (resp.isSuccessful) {
                val data = resp.body() ?: error("Empty response")
                if (data.isSuccess) {
                    data.data?.items ?: emptyList()
                } else {
                    error(data.message ?: "获取失败")
                }
            } else {
                error(buildApiErrorMessage(resp, "请求失败"))
            }.also { items ->
                items.forEach { rememberMaterialPublicId(it.material) }
                recentStudyCache?.saveCached(items)
            }
        }
    }

    /**
     * Returns the page items paired with the server's total count. A null tagIds sends null, so no
     * tag filter is applied. A list such as [3, 8] is sent as the text 3,8.
     */
    suspend fun getMaterials(
        page: Int = 1,
        pageSize: Int = 20,
        tagIds: List<Long>? = null
    ): Result<Pair<List<Material>, Int>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getMaterials(page, pageSize, tagIds?.joinToString(","))
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            val data = body.data ?: throw IllegalStateException("No data")
            // Registers every listed material so later id-based calls, such as getSegments or
            // getPlayUrl, can find its publicId.
            data.items.forEach(::rememberMaterialPublicId)
            Pair(data.items, data.total)
        }
    }

    /**
     * A null category is passed through as null. A successful envelope with no data gives an empty
     * list rather than a failure.
     */
    suspend fun getTags(category: String? = null): Result<List<Tag>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getTags(category)
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            body.data?.items ?: emptyList()
        }
    }

    /**
     * Needs the publicId already in the map and fails before any request otherwise. The returned
     * material is registered again, which refreshes its map entry.
     */
    suspend fun getMaterial(id: Long): Result<Material> = withContext(Dispatchers.IO) {
        runCatching {
            val publicId = requireMaterialPublicId(id)
            val response = api.getMaterial(publicId)
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            // A successful envelope with null data is still treated as a failure here.
            if (!body.isSuccess || body.data == null) throw IllegalStateException(body.message ?: "获取失败")
            rememberMaterialPublicId(body.data)
            body.data
        }
    }

    /**
     * Works for materials never seen before. It is the way to register a publicId for a material
     * that arrived by link instead of through a list.
     */
    suspend fun getMaterial(publicId: String): Result<Material> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getMaterial(publicId)
            if (!response.isSuccessful) throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) throw IllegalStateException(body.message ?: "获取失败")
            rememberMaterialPublicId(body.data)
            body.data
        }
    }

    /**
     * The play URL is the envelope's data string. Null data fails the same way as an unsuccessful
     * envelope.
     */
    suspend fun getPlayUrl(
        materialId: Long,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val publicId = requireMaterialPublicId(materialId)
            val response = api.getPlayUrl(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取失败")
            }
            body.data
        }
    }

    /**
     * Same checks as the id overload, with no lookup in the publicId map.
     */
    suspend fun getPlayUrl(
        publicId: String,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getPlayUrl(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取失败")
            }
            body.data
        }
    }

    /**
     * Fails on an empty peak list as well as on request errors. Otherwise every peak is converted
     * to Float and clamped into 0..1.
     */
    suspend fun getWaveformPeaks(
        materialId: Long,
    ): Result<FloatArray> = withContext(Dispatchers.IO) {
        runCatching {
            val publicId = requireMaterialPublicId(materialId)
            val response = api.getWaveformPeaks(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取波形失败")
            }
            if (body.data.peaks.isEmpty()) {
                throw IllegalStateException("波形为空")
            }
            // For example, peaks 1.3, 0.5 and -0.2 become 1.0, 0.5 and 0.0.
            body.data.peaks.map { it.toFloat().coerceIn(0f, 1f) }.toFloatArray()
        }
    }

    /**
     * Same conversion as the id overload, using the given publicId directly.
     */
    suspend fun getWaveformPeaks(
        publicId: String,
    ): Result<FloatArray> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getWaveformPeaks(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取波形失败")
            }
            if (body.data.peaks.isEmpty()) {
                throw IllegalStateException("波形为空")
            }
            body.data.peaks.map { it.toFloat().coerceIn(0f, 1f) }.toFloatArray()
        }
    }

    /**
     * Loads the core analysis for a material, preferring the local cache and
     * falling back to the network; fresh results are written back to the cache.
     */
    suspend fun getCoreAnalysis(materialId: Long): Result<CoreAnalysisResponse> = withContext(Dispatchers.IO) {
        // localMaterialKey throws first when the publicId is unknown, so even a cached analysis
        // cannot be read for an unregistered id.
        runCatching {
            // Cache read (on IO thread)
            coreAnalysisDao?.getJsonByMaterialPublicId(localMaterialKey(materialId))?.let { json ->
                if (json.isNotBlank()) {
                    // A blank row, or Gson returning null, falls through to the network. Malformed
                    // JSON makes Gson throw, which ends the call with a failed Result.
                    val cached = Gson().fromJson(json, CoreAnalysisResponse::class.java)
                    if (cached != null) return@runCatching cached
                }
            }

            val materialPublicId = requireMaterialPublicId(materialId)
            val response = api.getCoreAnalysis(materialPublicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: error("Empty response")
            if (!body.isSuccess) {
                throw IllegalStateException(body.message ?: "获取精读分析失败")
            }
            // The cache write happens inside also, before the value is returned. A null analysis
            // writes nothing and fails.
            body.data
                ?.also { analysis ->
                    // Cache write (on IO thread)
                    coreAnalysisDao?.insert(
                        LocalCoreAnalysisEntity(
                            localMaterialKey(materialId),
                            Gson().toJson(analysis)
                        )
                    )
                }
                ?: error("获取精读分析失败")
        }
    }

    /**
     * Calls getMaterial on every invocation, which also registers the publicId. It then reuses the
     * id-based path. getOrThrow turns an inner failure into this method's failure.
     */
    suspend fun getCoreAnalysis(materialPublicId: String): Result<CoreAnalysisResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val material = getMaterial(materialPublicId).getOrThrow()
            getCoreAnalysis(material.id).getOrThrow()
        }
    }

    /**
     * Works only on an analysis already cached locally. It returns a null value inside a
     * successful Result when there is no DAO or no cached row. The cached sentence list is
     * replaced with one sentence per given segment that ends up with a translation. Segments
     * without one are dropped, as are cached sentences for segments not passed in. At most one
     * translation request is made, for the segments that cannot be served from the cache.
     */
    suspend fun ensureSegmentTranslations(
        materialId: Long,
        segments: List<Segment>
    ): Result<CoreAnalysisResponse?> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = coreAnalysisDao ?: return@runCatching null
            val cachedJson = dao.getJsonByMaterialPublicId(localMaterialKey(materialId)) ?: return@runCatching null
            val cached = Gson().fromJson(cachedJson, CoreAnalysisResponse::class.java) ?: return@runCatching null

            // Sentences without a segmentId are skipped. If two share a segmentId, associateBy
            // keeps the last one.
            val existingBySegId: Map<Long, CoreAnalysisResponse.Sentence> =
                cached.sentences.filter { it.segmentId != null }.associateBy { it.segmentId!! }
            // Keyed by text hash, so identical text in different segments shares one translation.
            // For duplicate hashes the last sentence wins, and its translation may still be null
            // or blank.
            val existingByHash: Map<String, String?> =
                cached.sentences.filter { !it.textHash.isNullOrBlank() }.associate { it.textHash!! to it.translationZh }

            // Keeps every segment's hash in input order. It later fills in hashes the server
            // leaves out and stamps each rebuilt sentence.
            val hashBySegId = linkedMapOf<Long, String>()
            val needTranslate = mutableListOf<TranslateSegmentItem>()
            for (s in segments) {
                // Hashing normalized text means whitespace-only edits keep their translation. For
                // example, "  Hello   world " and "Hello world" hash the same.
                val th = sha256Hex(normalizeText(s.text))
                hashBySegId[s.id] = th
                val existing = existingBySegId[s.id]
                val hasZh = !existing?.translationZh.isNullOrBlank()
                val hashOk = existing?.textHash == th && hasZh
                // A segment is up to date only when its cached sentence has the same hash and a
                // non-blank translation. Edited text changes the hash and forces the checks below.
                if (!hashOk) {
                    // 若另一 segment 已有同一 textHash 的译文，可直接复用（避免重复翻译）
                    val reusable = existingByHash[th]
                    // Only segments with neither a matching cached sentence nor a reusable
                    // translation for their hash are sent for translation.
                    if (reusable.isNullOrBlank()) {
                        needTranslate.add(TranslateSegmentItem(segmentId = s.id, text = s.text))
                    }
                }
            }

            // Maps each segment id to a pair of hash and translation. Only the translation part is
            // read further down.
            val fetchedBySegId: Map<Long, Pair<String, String?>> =
                if (needTranslate.isEmpty()) emptyMap() else {
                    val resp = api.translateSegmentsEnZh(TranslateSegmentsBody(items = needTranslate))
                    if (!resp.isSuccessful) throw IllegalStateException(buildApiErrorMessage(resp, "请求失败"))
                    val body = resp.body() ?: throw IllegalStateException("Empty response")
                    if (!body.isSuccess()) throw IllegalStateException(body.message ?: "翻译失败")
                    val items = body.data?.items.orEmpty()
                    // When the server omits textHash, the locally computed hash is used. Duplicate
                    // segment ids in the response keep the last item.
                    items.associate { it.segmentId to ((it.textHash ?: hashBySegId[it.segmentId].orEmpty()) to it.translationZh) }
                }

            // For each segment the translation is chosen in this order: a fresh one, then one
            // reused by hash, then the old one cached under the same segment id. For example,
            // edited text that the server did not translate still keeps its old translation
            // through the last fallback.
            val updated = segments.mapNotNull { seg ->
                val th = hashBySegId[seg.id].orEmpty()
                val fromFetched = fetchedBySegId[seg.id]?.second
                val fromHashReuse = existingByHash[th]
                val fromCache = existingBySegId[seg.id]?.translationZh
                val zh = fromFetched ?: fromHashReuse ?: fromCache
                // Sentences are rebuilt with ids of the form seg_ followed by the segment id, for
                // example seg_42. Any earlier sentence id is replaced.
                if (zh.isNullOrBlank()) null else CoreAnalysisResponse.Sentence(
                    id = "seg_${seg.id}",
                    segmentId = seg.id,
                    textHash = th,
                    original = seg.text,
                    translationZh = zh
                )
            }

            // copy keeps every other field of the cached analysis and swaps only the sentences.
            val merged = cached.copy(sentences = updated)
            // Overwrites the cached row for the same publicId key. The returned value matches what
            // was stored.
            dao.insert(
                LocalCoreAnalysisEntity(
                    materialPublicId = localMaterialKey(materialId),
                    json = Gson().toJson(merged)
                )
            )
            merged
        }
    }

    /**
     * Trims both ends and collapses every whitespace run, including tabs and newlines, into a
     * single space.
     */
    private fun normalizeText(text: String): String = text.trim().replace(Regex("\\s+"), " ")

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
     */
    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(StandardCharsets.UTF_8))
        // Each byte becomes exactly two hex digits. A byte of 10 gives 0a and a byte of -1 gives
        // ff, so the output length is fixed.
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Reads the file in buffer-sized chunks, so large audio files are hashed without being loaded
     * into memory whole. completeOssDirectUpload uses the result as the content hash.
     */
    internal fun sha256HexFile(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at the end of the stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }

    // Reads segments from the local store first; falls back to the server and caches what it returns.
    suspend fun getSegments(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // The local lookup goes through localMaterialKey, so an unregistered id fails before
        // either store is touched. An empty server list is not stored, and the next call asks the
        // server again.
        runCatching {
            val localRows = segmentDao?.getByMaterialPublicId(localMaterialKey(materialId))
            if (!localRows.isNullOrEmpty()) {
                return@runCatching localRows.map {
                    Segment(
                        id = it.id,
                        seq = it.seq,
                        text = it.text,
                        startSec = it.startSec,
                        endSec = it.endSec,
                        isNotProficient = it.isNotProficient
                    )
                }
            }

            val response = api.getSegments(requireMaterialPublicId(materialId))
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            val segments = body.data?.items.orEmpty()
            // Only non-empty results are written, and only when a DAO exists.
            if (segments.isNotEmpty() && segmentDao != null) {
                segmentDao.insertAll(
                    segments.map {
                        LocalSegmentEntity(
                            id = it.id,
                            materialPublicId = localMaterialKey(materialId),
                            seq = it.seq,
                            text = it.text,
                            startSec = it.startSec,
                            endSec = it.endSec,
                            isNotProficient = it.isNotProficient
                        )
                    }
                )
            }
            segments
        }
    }

    // Overwrites the local segments, renumbers their sequence values, then sends the list to the server.
    suspend fun syncSegmentsToRemote(
        materialId: Long,
        segments: List<Segment>
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // The steps run in a fixed order: local overwrite, renumbering, then the server call. If
        // the server call fails, the local table already holds the new list. With no segmentDao,
        // the overwrite is a silent no-op but renumbering fails, so no request is sent.
        runCatching {
            overwriteLocalSegments(materialId, segments).getOrThrow()
            val renormalized = renormalizeSegmentSeq(materialId).getOrThrow()
            val res = api.updateSegments(
                requireMaterialPublicId(materialId),
                UpdateSegmentsBody(renormalized.map { UpdateSegmentItem(it.seq, it.text, it.startSec, it.endSec, it.isNotProficient) }),
            )
            if (!res.isSuccessful) throw IllegalStateException(res.buildApiErrorMessage("保存失败"))
            val body = res.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "保存失败")
            renormalized
        }
    }

    /**
     * Unlike getSegments, always asks the server. It then replaces the local rows, so an empty
     * server list leaves the local table empty for this material.
     */
    private suspend fun fetchSegmentsFromApiAndOverwriteLocal(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.getSegments(requireMaterialPublicId(materialId))
            if (!res.isSuccessful) throw IllegalStateException(res.buildApiErrorMessage("请求失败"))
            val body = res.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取失败")
            val items = body.data?.items ?: emptyList()
            segmentDao?.let { dao ->
                dao.deleteByMaterialPublicId(localMaterialKey(materialId))
                if (items.isNotEmpty()) dao.insertAll(items.map { dto ->
                    LocalSegmentEntity(dto.id, localMaterialKey(materialId), dto.seq, dto.text, dto.startSec, dto.endSec, dto.isNotProficient)
                })
            }
            items
        }
    }

    /**
     * Renumbers by the order the DAO returns rows, not by start time. For example, seq values 0, 2
     * and 5 become 0, 1 and 2.
     */
    suspend fun renormalizeSegmentSeq(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            val list = dao.getByMaterialPublicId(localMaterialKey(materialId))
            // With no rows, nothing is written and an empty list is returned.
            if (list.isEmpty()) return@runCatching emptyList<Segment>()
            
            // 依照當前在陣列中的順序，重新指派 seq 為 0, 1, 2, 3...
            val updated = list.mapIndexed { index, entity ->
                LocalSegmentEntity(
                    id = entity.id,
                    materialPublicId = localMaterialKey(materialId),
                    seq = index,
                    text = entity.text,
                    startSec = entity.startSec,
                    endSec = entity.endSec,
                    isNotProficient = entity.isNotProficient
                )
            }
            
            // 寫回資料庫（先清除舊資料再全部寫入）
            dao.deleteByMaterialPublicId(localMaterialKey(materialId))
            // Delete-then-insert replaces the rows for this material so no stale seq values
            // remain.
            dao.insertAll(updated)
            
            // The rows are read back after writing, so the caller gets what is actually stored.
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    /**
     * With no DAO this succeeds without writing. An empty list clears every stored segment for the
     * material.
     */
    suspend fun overwriteLocalSegments(materialId: Long, segments: List<Segment>): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val dao = segmentDao ?: return@runCatching
                dao.deleteByMaterialPublicId(localMaterialKey(materialId))
                if (segments.isNotEmpty()) {
                    dao.insertAll(
                        segments.map {
                            LocalSegmentEntity(
                                it.id,
                                localMaterialKey(materialId),
                                it.seq,
                                it.text,
                                it.startSec,
                                it.endSec,
                                it.isNotProficient
                            )
                        }
                    )
                }
            }
        }

    /**
     * Checks that the segment belongs to this material's rows before updating it by id. The text
     * is trimmed before it is stored, and the whole list is returned.
     */
    suspend fun updateSegmentText(
        materialId: Long,
        segmentId: Long,
        newText: String
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val existing = dao.getByMaterialPublicId(localMaterialKey(materialId))
            if (existing.none { it.id == segmentId }) error("断句不存在")
            dao.updateText(segmentId, newText.trim())
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    // Stores the given segments only when nothing is stored locally for the material yet.
    suspend fun ensureSegmentsInLocal(materialId: Long, segments: List<Segment>): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Empty input or an already filled table makes this a no-op, so it cannot overwrite
            // local edits.
            runCatching {
                val dao = segmentDao ?: return@runCatching
                if (segments.isEmpty()) return@runCatching
                val existing = dao.getByMaterialPublicId(localMaterialKey(materialId))
                if (existing.isNotEmpty()) return@runCatching
                dao.insertAll(
                    segments.map {
                        LocalSegmentEntity(
                            it.id,
                            localMaterialKey(materialId),
                            it.seq,
                            it.text,
                            it.startSec,
                            it.endSec,
                            it.isNotProficient
                        )
                    }
                )
            }
        }

    // region 断句本地微调
    /** 调整当前句 A 端（起点）：限制在前一句 B 端与本句 B 端前 0.1 秒之间 */
    suspend fun adjustSegmentBoundaryA(
        materialId: Long,
        currentIndex: Int,
        deltaSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // Uses try/catch rather than runCatching, with the same effect: any thrown error becomes a
        // failed Result. The list index is the position in the DAO's returned order.
        try {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val list = dao.getByMaterialPublicId(key)
            if (list.isEmpty()) throw IllegalStateException("本地暂无断句数据，请先正常加载后再调节")
            if (currentIndex !in list.indices) throw IllegalStateException("无法微调 A：索引越界")

            // The first segment has no predecessor, so its start is bounded below by 0.
            val prevEnd = if (currentIndex == 0) 0.0 else list[currentIndex - 1].endSec
            val cur = list[currentIndex]
            // For example, with the previous end at 3.0, a segment from 3.4 to 5.0 and a delta of
            // -0.6, the raw start 2.8 is clamped to 3.0. If the range is empty, for instance when
            // the previous end is above the segment end minus 0.1, coerceIn throws and the catch
            // returns a failure.
            val newStart = (cur.startSec + deltaSec).coerceIn(prevEnd, cur.endSec - 0.1)
            // Changes under one millisecond skip the write and return the current rows unchanged.
            if (abs(newStart - cur.startSec) < 0.001) {
                return@withContext Result.success(list.map { toSegment(it) })
            }
            // Only this segment's start moves. The previous segment's end is left as it was.
            dao.updateStartSec(cur.id, newStart)
            val updated = dao.getByMaterialPublicId(localMaterialKey(materialId))
            Result.success(updated.map { toSegment(it) })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /** 调整当前句 B 端（终点）：限制在本句 A 端后 0.1 秒与下一句 A 端之间 */
    suspend fun adjustSegmentBoundaryB(
        materialId: Long,
        currentIndex: Int,
        deltaSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // The last segment has no next start to bound it, so it is rejected here and handled by
        // adjustLastSegmentBoundaryB.
        try {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val list = dao.getByMaterialPublicId(key)
            if (list.isEmpty()) throw IllegalStateException("本地暂无断句数据，请先正常加载后再调节")
            if (currentIndex !in list.indices || currentIndex >= list.size - 1) {
                throw IllegalStateException("无法微调 B：需有下一句")
            }
            val cur = list[currentIndex]
            val next = list[currentIndex + 1]
            // For example, a segment from 2.0 to 4.0 followed by one starting at 4.5, with a delta
            // of +1.0, gives a raw end of 5.0, which is clamped to 4.5. An empty range makes
            // coerceIn throw and the call fail.
            val newEnd = (cur.endSec + deltaSec).coerceIn(cur.startSec + 0.1, next.startSec)
            if (abs(newEnd - cur.endSec) < 0.001) {
                return@withContext Result.success(list.map { toSegment(it) })
            }
            dao.updateEndSec(cur.id, newEnd)
            val updated = dao.getByMaterialPublicId(localMaterialKey(materialId))
            Result.success(updated.map { toSegment(it) })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    // endregion

    /**
     * 本地最后一句 B 边界微调（与后端无关）。
     */
    suspend fun adjustLastSegmentBoundaryB(
        materialId: Long,
        totalDurationSec: Double,
        currentIndex: Int,
        deltaSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // Accepts only the index of the last row. The upper bound is the total duration, or the
        // current end if that is later.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val current = dao.getByMaterialPublicId(key)
            if (current.isEmpty()) {
                error("本地暂无断句数据，请先正常加载后再调节")
            }
            if (currentIndex < 0 || currentIndex != current.size - 1) {
                error("最后一句 B 微调索引非法")
            }
            val seg = current[currentIndex]
            // Taking the larger value means a reported duration shorter than the current end never
            // forces the end backwards.
            val minEnd = totalDurationSec.coerceAtLeast(seg.endSec)
            val minLen = 0.1
            // The lower bound is capped at the upper bound, so the range is never empty. For
            // example, a total of 60, a segment from 58.0 to 59.5 and a delta of +2.0 give a raw
            // 61.5, which is clamped to 60.
            val lo = (seg.startSec + minLen).coerceAtMost(minEnd)
            val newEnd = (seg.endSec + deltaSec).coerceIn(lo, minEnd)
            if (abs(newEnd - seg.endSec) < 0.001) {
                return@runCatching current.map { toSegment(it) }
            }
            dao.updateEndSec(seg.id, newEnd)
            dao.getByMaterialPublicId(key).map { toSegment(it) }
        }
    }

    /**
     * 调节第 segmentIndex 句（从 0 起）的起点 A。
     */
    suspend fun setSegmentStartSec(
        materialId: Long,
        segmentIndex: Int,
        newStartSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // Sets an absolute start time rather than a delta. Index 0 is rejected because it has no
        // previous segment to bound it.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val current = dao.getByMaterialPublicId(key)
            if (current.isEmpty()) {
                error("本地暂无断句数据")
            }
            if (segmentIndex < 1 || segmentIndex >= current.size) {
                error("无法设置 A 边界")
            }
            val prev = current[segmentIndex - 1]
            val seg = current[segmentIndex]
            val minLen = 0.1
            val lo = prev.endSec
            // The upper bound is the end minus 0.1, but never below the current start. If the
            // previous end exceeds this bound, coerceIn throws and the Result fails.
            val hi = (seg.endSec - minLen).coerceAtLeast(seg.startSec)
            // For example, a previous end of 10.0, a segment from 10.2 to 12.0 and a request of
            // 9.0 give 10.0.
            val clamped = newStartSec.coerceIn(lo, hi)
            if (abs(clamped - seg.startSec) < 0.001) {
                return@runCatching current.map { toSegment(it) }
            }
            dao.updateStartSec(seg.id, clamped)
            dao.getByMaterialPublicId(key).map { toSegment(it) }
        }
    }

    // =====================================================================
    // 断句边界 B：边界上下调节、相邻断句合并
    // =====================================================================

    /**
     * 设置指定相邻对 (segmentIndex, segmentIndex+1) 的边界 B：
     * 前句 endSec 被限制在 [min(前句 startSec + 0.1, 前句 endSec), 后句 startSec] 内，
     * 写入本地后返回重新读取的断句列表；变化小于 0.001 秒时不写入。
     */
    suspend fun setSegmentEndSec(
        materialId: Long,
        segmentIndex: Int,
        newEndSec: Double
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // Worked case for the lower bound: a segment from 5.0 to 5.05 gives a minimum of 5.1. That
        // is capped at the current end of 5.05, so the clamp never lengthens a segment shorter
        // than 0.1 second.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
            if (rows.isEmpty()) error("本地暂无断句数据")
            // The last index is rejected because there is no following segment to form the pair.
            if (segmentIndex < 0 || segmentIndex >= rows.size - 1) {
                error("无法设置 B 边界")
            }
            val current = rows[segmentIndex]
            val next = rows[segmentIndex + 1]
            val minEnd = current.startSec + 0.1
            val maxEnd = next.startSec
            val clamped = newEndSec.coerceIn(minEnd.coerceAtMost(current.endSec), maxEnd)
            if (abs(clamped - current.endSec) < 0.001) {
                return@runCatching rows.map { toSegment(it) }
            }
            dao.updateEndSec(current.id, clamped)
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    /**
     * 合并当前选中项与**上一条**断句：文本拼接，结束时间取当前句，
     * 任一句不熟练则合并后仍为不熟练，随后删除当前句
     */
    suspend fun mergeSegmentWithPrevious(materialId: Long, currentIndex: Int): Result<List<Segment>> =
        withContext(Dispatchers.IO) {
            // The writes run in order: end, text, flag, then deletion of the current row. The
            // surviving row keeps the previous segment's id, start and seq. Sequence values are
            // not renumbered, so a gap remains until renormalizeSegmentSeq runs.
            runCatching {
                val dao = segmentDao ?: error("本地断句未初始化")
                val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
                if (rows.size < 2) error("至少需要两句才能合并")
                if (currentIndex < 1 || currentIndex >= rows.size) {
                    error("请选中第二句及之后的断句再前句合并")
                }
                val prev = rows[currentIndex - 1]
                val cur = rows[currentIndex]
                // Texts are joined with one space and trimmed. For example, "Hello" and "world"
                // give "Hello world", and an empty first text gives "world".
                val mergedText = listOf(prev.text, cur.text).joinToString(" ").trim()
                dao.updateEndSec(prev.id, cur.endSec)
                dao.updateText(prev.id, mergedText)
                val merged = prev.isNotProficient == true || cur.isNotProficient == true
                dao.updateIsNotProficient(prev.id, merged)
                dao.deleteById(cur.id)
                dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
            }
        }

    suspend fun mergeSegmentWithNext(
        materialId: Long,
        currentIndex: Int,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // Mirrors mergeSegmentWithPrevious from the other side. The row at currentIndex keeps its
        // id, start and seq, takes the next row's end, and the next row is deleted. Sequence
        // values are not renumbered.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
            if (rows.size < 2) {
                error("至少需要两句才能合并")
            }
            if (currentIndex < 0 || currentIndex >= rows.size - 1) {
                error("请选中最后一句之前的断句再后句合并")
            }
            val a = rows[currentIndex]
            val b = rows[currentIndex + 1]
            val mergedText = listOf(a.text, b.text)
                .joinToString(" ")
                .trim()
            dao.updateEndSec(a.id, b.endSec)
            dao.updateText(a.id, mergedText)
            // The merged segment is marked not proficient when either half was.
            val mergedNp = a.isNotProficient || b.isNotProficient
            dao.updateIsNotProficient(a.id, mergedNp)
            dao.deleteById(b.id)
            val after = dao.getByMaterialPublicId(localMaterialKey(materialId))
            after.map { toSegment(it) }
        }
    }

    /**
     * 删除 [materialId] 下位于 [currentIndex]（列表位置）的断句，然后按排序结果重排其余断句的序号。
     */
    suspend fun deleteSegment(materialId: Long, currentIndex: Int): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // After the deletion, the remaining rows are sorted by start time rather than by DAO
        // order, then given seq values from 0. For example, rows starting at 0, 3 and 6 with index
        // 1 deleted keep the rows at 0 and 6, numbered 0 and 1.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            val key = localMaterialKey(materialId)
            val list = dao.getByMaterialPublicId(key)
            if (list.isEmpty()) error("暂无断句数据")
            if (currentIndex !in list.indices) error("索引越界")
            dao.deleteById(list[currentIndex].id)
            val after = dao.getByMaterialPublicId(localMaterialKey(materialId)).sortedBy { it.startSec }
            // Deleting the only row returns an empty list without rewriting.
            if (after.isEmpty()) return@runCatching emptyList()
            val rebuilt =
                after.mapIndexed { i, e ->
                    LocalSegmentEntity(
                        e.id,
                        localMaterialKey(materialId),
                        i,
                        e.text,
                        e.startSec,
                        e.endSec,
                        e.isNotProficient,
                    )
                }
            // The renumbered rows replace all stored rows for the material.
            dao.deleteByMaterialPublicId(localMaterialKey(materialId))
            dao.insertAll(rebuilt)
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    /**
     * 对「尚无任何断句」的整篇音频，在 [splitSec] 处切一刀，生成两段占位数据。
     */
    suspend fun splitWholeArticleAt(
        materialId: Long,
        totalDurationSec: Double,
        splitSec: Double,
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        // The split point must be inside the audio and at least 0.3 seconds from each end. For
        // example, with a total of 10, a split at 0.2 fails, while a split at 4 gives segments 0–4
        // and 4–10. Both new segments have empty text and start marked not proficient.
        runCatching {
            val dao = segmentDao ?: error("本地断句未初始化")
            if (dao.getByMaterialPublicId(localMaterialKey(materialId)).isNotEmpty()) {
                error("已有断句，请使用普通切割")
            }
            // Audio under one second is rejected before the split point is checked.
            if (totalDurationSec < 1.0) error("总时长至少 1 秒才能切割")
            if (splitSec <= 0.0 || splitSec >= totalDurationSec) {
                error("竖线需在音频内部")
            }
            if (splitSec < 0.3 || totalDurationSec - splitSec < 0.3) {
                error("切割后每段至少 0.3 秒")
            }
            // 负数主键表示本地新建、尚未同步的断句
            val firstId = -abs(System.currentTimeMillis())
            // The second id is derived from the first, offset by one, to keep the keys distinct.
            // For example, a clock of 1000 gives ids -1000 and -999.
            val secondId = firstId + 1L
            val e1 = LocalSegmentEntity(
                firstId,
                localMaterialKey(materialId),
                0,
                "",
                0.0,
                splitSec,
                true,
            )
            val e2 = LocalSegmentEntity(
                secondId,
                localMaterialKey(materialId),
                1,
                "",
                splitSec,
                totalDurationSec,
                true,
            )
            dao.insertAll(listOf(e1, e2))
            dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) }
        }
    }

    /**
     * The target must last at least 1 second, and the split must leave at least 0.3 seconds on
     * each side. The left part keeps the original id and seq. The right part gets a new negative
     * id and seq + 1, and every later row is shifted up by one.
     */
    suspend fun splitSegmentAt(
        materialId: Long,
        currentIndex: Int,
        splitSec: Double
    ): Result<List<Segment>> = withContext(Dispatchers.IO) {
        try {
            val dao = segmentDao ?: throw IllegalStateException("本地断句未初始化")
            val rows = dao.getByMaterialPublicId(localMaterialKey(materialId))
            if (rows.isEmpty()) throw IllegalStateException("暂无断句数据")
            if (currentIndex !in rows.indices) throw IllegalStateException("请先选中断句")

            val target = rows[currentIndex]
            val duration = target.endSec - target.startSec
            if (duration < 1.0) throw IllegalStateException("断句太短（至少 1 秒）才能切割")
            if (splitSec <= target.startSec || splitSec >= target.endSec) {
                throw IllegalStateException("竖线需在当前句内部")
            }

            val leftDuration = splitSec - target.startSec
            val rightDuration = target.endSec - splitSec
            if (leftDuration < 0.3 || rightDuration < 0.3) {
                throw IllegalStateException("切割后每段至少 0.3 秒")
            }

            // Split the text at the same proportion as the split time within the segment.
            val splitIndex = (target.text.length * (leftDuration / duration)).toInt().coerceIn(0, target.text.length)
            val leftText = target.text.take(splitIndex).trim()
            val rightText = target.text.drop(splitIndex).trim()
            // Negative, so it falls in the same range that splitWholeArticleAt uses for segments
            // created locally and not yet synced.
            val tempId = -(System.currentTimeMillis().absoluteValue)

            val updated = buildList {
                for (index in rows.indices) {
                    when {
                        // Rows before the split are kept exactly as they were.
                        index < currentIndex -> add(rows[index])
                        index == currentIndex -> {
                            add(
                                LocalSegmentEntity(
                                    id = target.id,
                                    materialPublicId = localMaterialKey(materialId),
                                    seq = target.seq,
                                    text = leftText,
                                    startSec = target.startSec,
                                    endSec = splitSec,
                                    isNotProficient = target.isNotProficient
                                )
                            )
                            add(
                                LocalSegmentEntity(
                                    id = tempId,
                                    materialPublicId = localMaterialKey(materialId),
                                    seq = target.seq + 1,
                                    text = rightText,
                                    startSec = splitSec,
                                    endSec = target.endSec,
                                    isNotProficient = target.isNotProficient
                                )
                            )
                        }
                        else -> {
                            val old = rows[index]
                            // Later rows move up by one so the new right part fits between them
                            // and the earlier rows without a duplicate seq.
                            add(old.copy(seq = old.seq + 1))
                        }
                    }
                }
            }

            // The whole rebuilt list replaces the stored rows, and the rows are read back for the
            // result.
            dao.deleteByMaterialPublicId(localMaterialKey(materialId))
            dao.insertAll(updated)
            Result.success(dao.getByMaterialPublicId(localMaterialKey(materialId)).map { toSegment(it) })
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Copies every stored field one to one. The list-returning edit methods use it to give callers
     * API-level Segment values.
     */
    private fun toSegment(e: LocalSegmentEntity) = Segment(
        id = e.id,
        seq = e.seq,
        text = e.text,
        startSec = e.startSec,
        endSec = e.endSec,
        isNotProficient = e.isNotProficient
    )

    /**
     * Updates only the local store, through updateProficientLocal. No request is sent from this
     * method.
     */
    suspend fun updateProficient(segmentId: Long, isNotProficient: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            updateProficientLocal(segmentId, isNotProficient)
        }

    suspend fun updateProficientLocal(segmentId: Long, isNotProficient: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // With no DAO this still returns success without storing anything.
                segmentDao?.updateIsNotProficient(segmentId, isNotProficient)
                Result.success(Unit)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

    /**
     * Always asks the server. The local segment table is neither read nor updated.
     */
    suspend fun getNotProficientSegments(materialId: Long): Result<List<Segment>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getNotProficientSegments(requireMaterialPublicId(materialId))
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) {
                throw IllegalStateException(body.message ?: "获取失败")
            }
            val data = body.data
            Result.success(data?.items ?: emptyList())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Needs the publicId in the map. A successful HTTP response with no body counts as success;
     * only an explicit unsuccessful envelope fails.
     */
    suspend fun updateMaterialTags(
        id: Long,
        names: List<String>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val materialPublicId = requireMaterialPublicId(id)
            val response = api.updateMaterialTags(
                materialPublicId,
                UpdateTagsBody(names)
            )
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "保存标签失败")
            }
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Same rules as the id overload, without the map lookup.
     */
    suspend fun updateMaterialTags(
        publicId: String,
        names: List<String>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.updateMaterialTags(
                publicId,
                UpdateTagsBody(names)
            )
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "保存标签失败")
            }
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Produces Unit on success and exists only for its failure cases. The force-update code is
     * checked before the generic failure, so it is reported as AppForceUpdateRequiredException.
     */
    suspend fun checkCanAddMaterial(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.canAddMaterial()
            val body = if (response.isSuccessful) {
                response.body() ?: throw IllegalStateException("Empty response")
            } else {
                throw IllegalStateException(response.buildApiErrorMessage("当前无法导入更多素材"))
            }
            if (!body.isSuccess) {
                if (body.bizCode == appForceUpdateBizCode) {
                    throw AppForceUpdateRequiredException(body.message ?: "当前版本过低，请更新后继续使用")
                }
                throw IllegalStateException(body.message ?: "当前无法导入更多素材")
            }
        }
    }

    /**
     * Local cleanup runs only after the server reports success or returns no body. Segment and
     * analysis rows are removed by publicId, and recent study by numeric id. The id-to-publicId
     * map entry is not removed.
     */
    suspend fun deleteMaterial(id: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val response = api.deleteMaterial(requireMaterialPublicId(id))
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "删除失败")
            }
            val materialPublicId = requireMaterialPublicId(id)
            segmentDao?.deleteByMaterialPublicId(materialPublicId)
            coreAnalysisDao?.deleteByMaterialPublicId(materialPublicId)
            recentStudyCache?.removeByMaterialId(id)
        }
    }

    /**
     * Does not use the publicId map. It removes segment and analysis rows stored under the given
     * key.
     */
    suspend fun deleteMaterial(publicId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            val response = api.deleteMaterial(publicId)
            if (!response.isSuccessful) {
                throw IllegalStateException(response.buildApiErrorMessage("请求失败"))
            }
            val body = response.body()
            if (body != null && !body.isSuccess) {
                throw IllegalStateException(body.message ?: "删除失败")
            }
            segmentDao?.deleteByMaterialPublicId(publicId)
            coreAnalysisDao?.deleteByMaterialPublicId(publicId)
        }
    }

    /** 本地创建素材（不上传音频）：写入时长与 segment 数。 */
    suspend fun createLocalMaterial(
        title: String,
        durationSec: Int,
        segmentCount: Int,
        fileType: String = "audio",
    ): Result<Material> =
        withContext(Dispatchers.IO) {
            // The branches are checked in order: success with data, then the force-update code,
            // then a generic failure. An envelope marked successful but without data therefore
            // also fails.
            runCatching {
                val resp =
                    api.createLocalMaterial(
                        CreateLocalMaterialBody(
                            title = title,
                            durationSec = durationSec,
                            segmentCount = segmentCount,
                            fileType = fileType,
                        ),
                    )
                if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("创建失败"))
                val body = resp.body() ?: throw IllegalStateException("Empty response")
                val m = body.data
                when {
                    body.isSuccess && m != null -> {
                        rememberMaterialPublicId(m)
                        m
                    }
                    body.bizCode == appForceUpdateBizCode ->
                        throw AppForceUpdateRequiredException(
                            body.message ?: "当前版本过低，请更新后继续使用",
                        )
                    else -> throw IllegalStateException(body.message ?: "创建失败")
                }
            }
        }

    /** 重试素材导入。 */
    suspend fun retryMaterialImport(publicId: String): Result<Material> =
        withContext(Dispatchers.IO) {
            // Null data fails even in a successful envelope. A returned material is registered in
            // the publicId map.
            runCatching {
                val resp = api.retryMaterialImport(publicId)
                if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("重试导入失败"))
                val body = resp.body() ?: throw IllegalStateException("Empty response")
                val m = body.data
                if (!body.isSuccess || m == null) throw IllegalStateException(body.message ?: "重试导入失败")
                rememberMaterialPublicId(m)
                m
            }
        }

    /**
     * Delegates to uploadSubtitleResult and returns its Result unchanged.
     */
    suspend fun uploadSubtitle(
        materialId: Long,
        subtitleFile: File,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            uploadSubtitleResult(subtitleFile, materialId)
        }

    /** 拉 STS 准备直传 OSS；不传 multipart 字节。 */
    suspend fun prepareLocalAudioOssUpload(
        originalFilename: String,
        storageExtension: String,
        copyrightConfirmed: Boolean = true,
        appendToPublicId: String? = null,
    ): Result<DirectUploadPrepareResponse> =
        withContext(Dispatchers.IO) {
            // The when branches run in order. Usable data wins, then the force-update code, then
            // the code for missing STS configuration, each with its own fallback message. Anything
            // else becomes a generic failure.
            runCatching {
                val resp = api.prepareOssDirectUpload(
                    DirectUploadPrepareBody(
                        originalFilename = originalFilename,
                        storageExtension = storageExtension,
                        copyrightConfirmed = copyrightConfirmed,
                        appendToPublicId = appendToPublicId,
                    ),
                )
                val b = resp.body()
                if (!resp.isSuccessful) {
                    throw IllegalStateException(resp.buildApiErrorMessage("申请直传凭证失败"))
                }
                if (b == null) throw IllegalStateException("Empty response")
                val data = b.data
                when {
                    b.isSuccess && data != null -> data
                    b.bizCode == appForceUpdateBizCode ->
                        throw AppForceUpdateRequiredException(
                            b.message ?: "当前版本过低，请更新后继续使用",
                        )
                    b.bizCode == "MATERIAL_STS_NOT_CONFIGURED" ->
                        throw IllegalStateException(
                            b.message ?: "服务端未配置 OSS STS，无法直传；请配置 RAM 角色与 app.oss.sts.role-arn",
                        )
                    else -> throw IllegalStateException(b.message ?: "申请直传凭证失败")
                }
            }
        }

    /** 直传完成 */
    suspend fun completeOssDirectUpload(
        publicId: String,
        durationSec: Int,
        subtitleFile: File?,
        audioFileForHash: File?,
        partIndex: Int = 1,
        totalParts: Int = 1,
    ): Result<Material> = withContext(Dispatchers.IO) {
        // Every scalar field is sent as a text/plain part. The subtitle part is added only when a
        // file is given, under the form name subtitle with that file's name. partIndex and
        // totalParts default to 1 of 1.
        runCatching {
            val mt = "text/plain".toMediaTypeOrNull()
            val pubPart = publicId.toRequestBody(mt)
            val durPart = durationSec.toString().toRequestBody(mt)
            val stPart = subtitleFile?.let { f ->
                MultipartBody.Part.createFormData(
                    "subtitle",
                    f.name,
                    f.asRequestBody("application/octet-stream".toMediaTypeOrNull()),
                )
            }
            // A hash is computed and sent only when the file exists and is a regular file.
            // Otherwise the content-hash part is null.
            val hash = audioFileForHash?.takeIf { it.isFile }?.let { sha256HexFile(it) }
            val hashPart = hash?.toRequestBody(mt)
            val pi = partIndex.toString().toRequestBody(mt)
            val pt = totalParts.toString().toRequestBody(mt)
            val resp = api.completeOssDirectUpload(
                publicId = pubPart,
                durationSec = durPart,
                subtitle = stPart,
                contentHash = hashPart,
                partIndex = pi,
                totalParts = pt,
            )
            if (!resp.isSuccessful) error(buildApiErrorMessage(resp, "完成直传失败"))
            // This local val named api hides the ApiService property for the rest of the block.
            val api = resp.body() ?: error("Empty response")
            if (!api.isSuccess || api.data == null) {
                if (api.bizCode == appForceUpdateBizCode) {
                    throw AppForceUpdateRequiredException(api.message ?: "当前版本过低，请更新后继续使用")
                }
                error(api.message ?: "完成直传失败")
            }
            // The material is nested inside the response data, and it is registered in the
            // publicId map before it is returned.
            rememberMaterialPublicId(api.data!!.material)
            api.data!!.material
        }
    }

    /** 百度转存 */
    suspend fun importFromBaidu(
        appAuthToken: String,
        dlink: String,
        filename: String,
        size: Long,
        fsId: Long? = null,
        baiduAccessToken: String? = null,
        copyrightConfirmed: Boolean = true,
    ): Result<Material> = withContext(Dispatchers.IO) {
        // Adds the Bearer prefix only when missing. For example, abc becomes "Bearer abc", while
        // "Bearer abc" is passed unchanged as the first argument.
        runCatching {
            val h = if (appAuthToken.startsWith("Bearer ")) appAuthToken else "Bearer $appAuthToken"
            val resp = api.importFromBaidu(
                h,
                ImportFromBaiduBody(
                    dlink = dlink,
                    filename = filename,
                    size = size,
                    fsId = fsId,
                    baiduAccessToken = baiduAccessToken,
                    copyrightConfirmed = copyrightConfirmed,
                ),
            )
            if (!resp.isSuccessful) error(buildApiErrorMessage(resp, "转存失败"))
            val body = resp.body() ?: error("Empty response")
            // A successful envelope without data is also a failure. The force-update code is
            // checked first so it keeps its own exception type.
            if (!body.isSuccess || body.data == null) {
                if (body.bizCode == appForceUpdateBizCode) {
                    throw AppForceUpdateRequiredException(body.message ?: "当前版本过低，请更新后继续使用")
                }
                error(body.message ?: "转存失败")
            }
            rememberMaterialPublicId(body.data!!)
            body.data!!
        }
    }

    /**
     * Null data fails, so callers always get a non-null list object on success.
     */
    suspend fun getSysMessages(): Result<SysMessageListDto> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getSysMessages()
            if (!response.isSuccessful)
                error(buildApiErrorMessage(response, "获取系统消息失败"))
            val body = response.body() ?: error("Empty response")
            if (!body.isSuccess() || body.data == null) error(body.message ?: "获取系统消息失败")
            body.data
        }
    }

    /**
     * Never reports an error. Any failed status, empty body, unsuccessful envelope, missing data
     * or thrown exception gives 0.
     */
    suspend fun getSysMessageUnreadCount(): Int = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.getSysMessageUnreadCount()
            val body = res.body()
            if (res.isSuccessful && body != null && body.isSuccess() && body.data != null) body.data.unreadCount else 0
        }.getOrDefault(0)
    }

    suspend fun refreshSysMsgUnreadCount() {
        // A failed fetch therefore resets the observed count to 0 instead of keeping the old
        // value.
        _sysMsgUnreadCount.value = getSysMessageUnreadCount()
    }

    /**
     * Sets the count to zero locally without a server call, for example right after the user opens
     * the message list.
     */
    fun clearSysMsgUnreadOptimistically() {
        if (_sysMsgUnreadCount.value != 0) _sysMsgUnreadCount.value = 0
    }

    /**
     * An empty id list succeeds without a request. Any success, including that one, sets the
     * observed count to 0, however many ids were marked.
     */
    suspend fun markSysMessagesRead(ids: List<Long>): Result<Unit> = withContext(Dispatchers.IO) {
        val r = runCatching {
            if (ids.isEmpty()) return@runCatching
            val resp = api.markSysMessagesRead(body = MarkSysMessageReadBody(ids))
            if (!resp.isSuccessful) error(buildApiErrorMessage(resp, "标记已读失败"))
            val b = resp.body() ?: error("Empty response")
            if (!b.isSuccess) error(b.message ?: "标记已读失败")
        }
        if (r.isSuccess) {
            _sysMsgUnreadCount.value = 0
        }
        r
    }

    /**
     * Null data fails, so a successful Result always holds a balance.
     */
    suspend fun getPointsBalance(): Result<PointsBalanceDto> = withContext(Dispatchers.IO) {
        runCatching {
            val r = api.getPointsBalance()
            if (!r.isSuccessful)
                error(buildApiErrorMessage(r, "获取积分失败"))
            val body = r.body() ?: error("Empty response")
            if (!body.isSuccess() || body.data == null) error(body.message ?: "获取积分失败")
            body.data
        }
    }

    /**
     * page and pageSize are passed through unchanged. Null data gives an empty list.
     */
    suspend fun getMyOrders(page: Int = 1, pageSize: Int = 20): Result<List<OrderDto>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = api.getMyOrders(page = page, pageSize = pageSize)
                if (!response.isSuccessful) {
                    throw IllegalStateException(buildApiErrorMessage(response, "获取订单失败"))
                }
                val body = response.body() ?: run {
                    throw IllegalStateException("Empty response")
                }
                if (!body.isSuccess) {
                    throw IllegalStateException(body.message ?: "获取订单失败")
                }
                body.data ?: emptyList()
            }
        }

    /**
     * Succeeds only when the server confirms. The local state holds no order list to update.
     */
    suspend fun hideMyOrderFromList(orderNo: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.hideMyOrderFromList(orderNo = orderNo)
            if (!response.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(response, "移除订单失败"))
            }
            val body = response.body() ?: run {
                throw IllegalStateException("Empty response")
            }
            if (!body.isSuccess) {
                throw IllegalStateException(body.message ?: "移除订单失败")
            }
        }
    }

    /**
     * Unlike getMyOrders, null data here is a failure rather than an empty list.
     */
    suspend fun getPointsExchangeRules(): Result<List<PointsExchangeRuleDto>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.getPointsExchangeRules()
            if (!response.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(response, "获取兑换规则失败"))
            }
            val body = response.body() ?: run {
                throw IllegalStateException("Empty response")
            }
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取兑换规则失败")
            }
            body.data
        }
    }

    /**
     * ruleId and the caller-supplied requestNo are sent as they are. Null data in a successful
     * envelope is treated as a failure.
     */
    suspend fun exchangePoints(ruleId: Long, requestNo: String): Result<PointsExchangeResultDto> = withContext(Dispatchers.IO) {
        runCatching {
            val response = api.exchangePoints(PointsExchangeBody(ruleId = ruleId, requestNo = requestNo))
            if (!response.isSuccessful) {
                throw IllegalStateException(buildApiErrorMessage(response, "积分兑换失败"))
            }
            val body = response.body() ?: run {
                throw IllegalStateException("Empty response")
            }
            if (!body.isSuccess || body.data == null) {
                // Limit codes get fixed messages; anything else uses the server message.
                throw IllegalStateException(
                    when (body.bizCode) {
                        "POINTS_EXCHANGE_DAILY_LIMIT" -> "今日已兑换过，明天再来"
                        "POINTS_EXCHANGE_MONTHLY_LIMIT" -> "本月最多可兑换60分钟导入时长"
                        else -> body.message ?: "积分兑换失败"
                    },
                )
            }
            body.data
        }
    }

    /**
     * Null data gives an empty list, while getPointsExchangeLogs fails in that case.
     */
    suspend fun getPointsLogs(limit: Int = 50): Result<List<PointsExchangeLogDto>> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.getPointsLogs(limit)
            if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("获取积分明细失败"))
            val body = resp.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取积分明细失败")
            body.data.orEmpty()
        }
    }

    /**
     * limit is passed through. A successful envelope without data fails.
     */
    suspend fun getPointsExchangeLogs(limit: Int = 20): Result<List<PointsExchangeLogDto>> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.getPointsExchangeLogs(limit)
            if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("获取兑换记录失败"))
            val body = resp.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取兑换记录失败")
            }
            body.data
        }
    }

    /**
     * The status object is returned only when the envelope is successful and holds data.
     */
    suspend fun getPointsCheckinStatus(): Result<PointsCheckinStatusDto> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.getPointsCheckinStatus()
            if (!resp.isSuccessful) {
                throw IllegalStateException(resp.buildApiErrorMessage("获取打卡状态失败"))
            }
            val body = resp.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "获取打卡状态失败")
            }
            body.data
        }
    }

    /**
     * Builds the proof text from the study seconds, with negatives raised to 0, and the current
     * epoch milliseconds. For example, 300 seconds gives sec:300;ts: followed by the time. The
     * text is encrypted by encryptCheckinProof and sent as the only body field. The local val api
     * below hides the ApiService property.
     */
    suspend fun checkinPoints(todayStudySeconds: Int): Result<PointsCheckinResultDto> = withContext(Dispatchers.IO) {
        runCatching {
            val plain = "sec:${todayStudySeconds.coerceAtLeast(0)};ts:${System.currentTimeMillis()}"
            val enc = encryptCheckinProof(plain)
            val resp = api.checkinPoints(body = PointsCheckinBody(proof = enc))
            if (!resp.isSuccessful) {
                error(buildApiErrorMessage(resp, "打卡失败"))
            }
            val api = resp.body() ?: error("Empty response")
            if (!api.isSuccess || api.data == null) {
                error(api.message ?: "打卡失败")
            }
            api.data!!
        }
    }

    /**
     * Encrypts with AES in ECB mode with PKCS5 padding, using the key from normalizeAesKey. The
     * output is Base64 with NO_WRAP, so the proof is one line with no line breaks.
     */
    private fun encryptCheckinProof(plain: String): String {
        if (checkinProofSecret.isBlank() || checkinProofSecret == "CHANGE_ME") {
            throw IllegalStateException("打卡校验密钥未配置，请联系管理员")
        }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        val keyBytes = normalizeAesKey(checkinProofSecret)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
        val encrypted = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    // Truncates or zero-pads the secret's UTF-8 bytes to a 16-byte AES key.
    private fun normalizeAesKey(raw: String): ByteArray {
        // For example, a 20-byte secret keeps its first 16 bytes, and a 5-byte secret is followed
        // by 11 zero bytes.
        val bytes = raw.toByteArray(StandardCharsets.UTF_8)
        val key = ByteArray(16)
        // Copies only as many bytes as both arrays hold, so a longer secret never overflows the
        // 16-byte buffer.
        System.arraycopy(bytes, 0, key, 0, minOf(bytes.size, key.size))
        return key
    }

    /**
     * month is passed to the API as given. A successful envelope without data fails.
     */
    suspend fun getPointsCheckinHistory(month: String): Result<PointsCheckinHistoryDto> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = api.getPointsCheckinHistory(month)
                if (!response.isSuccessful) {
                    error(response.buildApiErrorMessage("\u83b7\u53d6\u6253\u5361\u8bb0\u5f55\u5931\u8d25"))
                }
                val body = response.body() ?: error("Empty response")
                if (!body.isSuccess || body.data == null) {
                    error(body.message ?: "\u83b7\u53d6\u6253\u5361\u8bb0\u5f55\u5931\u8d25")
                }
                body.data
            }
        }

    /**
     * Follows the same checks as the other points and invite reads: HTTP status, body, then
     * envelope success with non-null data.
     */
    suspend fun getInviteSharePreview(): Result<InviteSharePreviewDto> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = api.getInviteSharePreview()
                if (!response.isSuccessful) {
                    error(response.buildApiErrorMessage("\u83b7\u53d6\u9080\u8bf7\u4fe1\u606f\u5931\u8d25"))
                }
                val body = response.body() ?: error("Empty response")
                if (!body.isSuccess || body.data == null) {
                    error(body.message ?: "\u83b7\u53d6\u9080\u8bf7\u4fe1\u606f\u5931\u8d25")
                }
                body.data
            }
        }

    /**
     * page and size are passed through unchanged, with defaults of the first page and 20 entries.
     */
    suspend fun getMyInviteRelations(page: Int = 1, size: Int = 20): Result<MyInviteRelationsDto> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = api.getMyInviteRelations(page, size)
                if (!response.isSuccessful) {
                    error(response.buildApiErrorMessage("\u83b7\u53d6\u9080\u8bf7\u5217\u8868\u5931\u8d25"))
                }
                val body = response.body() ?: error("Empty response")
                if (!body.isSuccess || body.data == null) {
                    error(body.message ?: "\u83b7\u53d6\u9080\u8bf7\u5217\u8868\u5931\u8d25")
                }
                body.data
            }
        }

    /**
     * Returns the pending bonus data only when the envelope is successful and holds data. Every
     * other case fails with the server message or a fixed fallback.
     */
    suspend fun getMyInvitePendingBonus(): Result<MyInvitePendingBonusDto> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = api.getMyInvitePendingBonus()
                if (!response.isSuccessful) {
                    error(response.buildApiErrorMessage("\u67e5\u8be2\u65b0\u4eba\u793c\u72b6\u6001\u5931\u8d25"))
                }
                val body = response.body() ?: error("Empty response")
                if (!body.isSuccess || body.data == null) {
                    error(body.message ?: "\u67e5\u8be2\u65b0\u4eba\u793c\u72b6\u6001\u5931\u8d25")
                }
                body.data
            }
        }
}
