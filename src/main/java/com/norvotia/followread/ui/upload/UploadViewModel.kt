/*
 * There are two entry points: uploadFromUri for a newly picked file and retryFromLocalCache for a
 * failed import. Both set Processing, enforce the Wi-Fi-only setting and hand a local file plus
 * its duration to uploadParts. uploadParts walks the time ranges and switches uiState between
 * Processing and Uploading for each part. The first prepare call without an id creates the
 * material id that later parts append to. Errors other than cancellation end in fail, which
 * records the failure and writes Error.
 */
package com.norvotia.followread.ui.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import com.norvotia.followread.data.AppForceUpdateRequiredException
import com.norvotia.followread.data.AsrSettingsStore
import com.norvotia.followread.data.CopyrightDeclarationStore
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.importsession.ImportFlowLog
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.navigation.isOnWifi
import com.norvotia.followread.ui.appupdate.AppUpdateDialogCenter
import com.norvotia.followread.upload.MediaProcessHelper
import com.norvotia.followread.upload.OssDirectUpload
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 本地音视频导入：额度与版权校验 → 超 30 分钟按静音切分 → 每段转 16k 单声道 MP3 →
 * 申请直传凭证（materials/direct-upload/prepare）→ OSS 直传 → 完成直传；随后由服务端处理。
 * 进度写入 [MaterialImportSession]，结果写入 [uiState]。
 */
class UploadViewModel(
    private val appContext: Context,
    private val studyRepo: StudyRepository,
    private val tokenStore: TokenStore,
    private val mediaCache: MediaCacheRepository,
    private val asrSettingsStore: AsrSettingsStore,
) : ViewModel() {

    /**
     * Each stage replaces the whole state with a fresh UploadUiState, so no field carries over
     * from one stage to the next.
     */
    private val _uiState = MutableStateFlow(UploadUiState())
    val uiState: StateFlow<UploadUiState> = _uiState.asStateFlow()

    private val copyrightStore = CopyrightDeclarationStore(appContext)

    fun clearState() {
        _uiState.value = UploadUiState()
    }

    /** 导入选中的本地文件，直到服务端开始处理（或失败）。 */
    suspend fun uploadFromUri(uri: Uri) {
        // Held outside the try block so that fail can report the id once prepare has created the
        // material. It stays null when the failure comes earlier, such as at the quota or Wi-Fi
        // check.
        var publicId: String? = null
        try {
            _uiState.value = UploadUiState(UploadUiState.Status.Processing)
            checkWifi()
            studyRepo.checkCanAddMaterial().getOrThrow()
            val local = withContext(Dispatchers.IO) { copyToWorkDir(uri) }
            val title = local.nameWithoutExtension.ifBlank { local.name }
            MaterialImportSession.updateClient(null, title, null, MaterialImportSession.DISPLAY_CLIENT_IMPORTING)
            // Duration is read from the Uri first and from the copied file second. If both give
            // null, the import fails before anything is uploaded.
            val totalSec = MediaProcessHelper.getDurationSeconds(appContext, uri)
                ?: MediaProcessHelper.getDurationSecondsFromPath(local.absolutePath)
                ?: throw IllegalStateException("无法读取音视频时长，请换一个文件")
            uploadParts(local, title, totalSec, null) { publicId = it }
            _uiState.value = UploadUiState(UploadUiState.Status.Success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            fail(publicId, e)
        }
    }

    /**
     * 失败的导入若本机仍缓存着原文件、且服务端尚未收齐音频，则从缓存重新直传并返回 true；
     * 否则返回 false，由调用方改走服务端重试。
     */
    suspend fun retryFromLocalCache(publicId: String, title: String): Boolean {
        val cached = mediaCache.getLocalOriginalPath(publicId)?.removePrefix("file://")?.let(::File)
            ?.takeIf { it.isFile } ?: return false
        val material = studyRepo.getMaterial(publicId).getOrNull() ?: return false
        // Once the server holds the media, its own retry reprocesses it.
        if (material.importStatus != "uploading") return false
        try {
            _uiState.value = UploadUiState(UploadUiState.Status.Processing)
            checkWifi()
            MaterialImportSession.updateClient(publicId, title, null, MaterialImportSession.DISPLAY_CLIENT_IMPORTING)
            val totalSec = MediaProcessHelper.getDurationSecondsFromPath(cached.absolutePath)
                ?: material.durationSec.toDouble().takeIf { it > 0 }
                ?: throw IllegalStateException("无法读取音视频时长，请重新导入")
            uploadParts(cached, title, totalSec, publicId) {}
            _uiState.value = UploadUiState(UploadUiState.Status.Success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            fail(publicId, e)
        }
        // true is returned even when the re-upload failed, because fail has already recorded that
        // outcome. false only means the local cache could not be used.
        return true
    }

    private suspend fun checkWifi() {
        // Reads the current preference once with first(). When Wi-Fi is required and isOnWifi
        // reports otherwise, the thrown message reaches uiState through fail.
        if (asrSettingsStore.wifiOnlyImport.first() && !isOnWifi(appContext)) {
            throw IllegalStateException("当前设置为仅在 Wi‑Fi 下导入，请连接 Wi‑Fi 或在设置中关闭该限制")
        }
    }

    /**
     * 切分（超过 30 分钟时）、转码、直传并完成每一段；[existingPublicId] 非空时各段追加到该素材。
     */
    private suspend fun uploadParts(
        source: File,
        title: String,
        totalSec: Double,
        existingPublicId: String?,
        onPublicId: (String) -> Unit,
    ) {
        // Short media becomes a single range covering the whole duration. Long media gets ranges
        // from segmentTimeRanges, with cut points moved toward nearby silence. Each pair is
        // (start, length) in seconds.
        val ranges = if (MediaProcessHelper.exceedsMaxDuration(totalSec)) {
            withContext(Dispatchers.IO) {
                MediaProcessHelper.refineSegmentBoundariesNearSilence(
                    source.absolutePath,
                    MediaProcessHelper.segmentTimeRanges(totalSec),
                    totalSec,
                )
            }
        } else {
            listOf(0.0 to totalSec)
        }
        val copyrightConfirmed = copyrightStore.hasAgreedOnce()
        val workDir = File(appContext.cacheDir, "import_parts").apply { mkdirs() }
        var publicId = existingPublicId
        ImportFlowLog.d("upload start title=$title totalSec=$totalSec parts=${ranges.size} pid=$publicId")
        ranges.forEachIndexed { i, (start, len) ->
            _uiState.value = UploadUiState(UploadUiState.Status.Processing)
            val part = File(workDir, "part_${i + 1}.mp3")
            // A stale subtitle from an earlier import is deleted first, so the isFile check at
            // completion only sees a file written for this part.
            val subtitle = File(workDir, "part_${i + 1}.srt").apply { delete() }
            withContext(Dispatchers.IO) {
                if (!MediaProcessHelper.extractAudioSegmentToMp3(source.absolutePath, start, len, part.absolutePath)) {
                    throw IllegalStateException("音频处理失败，请换一个文件")
                }
                // Embedded subtitles are extracted only when there is a single part. For split
                // media no subtitle file is sent.
                if (ranges.size == 1) MediaProcessHelper.extractEmbeddedSubtitleToSrt(source.absolutePath, subtitle.absolutePath)
            }
            _uiState.value = UploadUiState(UploadUiState.Status.Uploading)
            val prep = studyRepo.prepareLocalAudioOssUpload(
                originalFilename = source.name,
                storageExtension = "mp3",
                copyrightConfirmed = copyrightConfirmed,
                appendToPublicId = publicId,
            ).getOrThrow()
            // Only the first part of a new import takes its id from prep; that id is stored,
            // reported through onPublicId, and the source is cached under it. Later parts and
            // retries append to the existing id.
            val pid = publicId ?: prep.publicId.also {
                publicId = it
                onPublicId(it)
                // The original stays on the phone for offline play and for a retry.
                mediaCache.saveLocalOriginal(it, source)
            }
            // Progress is the part's midpoint before upload and its end after completion. For
            // example, with 4 parts, index 1 reports 0.375 and then 0.5.
            MaterialImportSession.updateClient(pid, title, (i + 0.5f) / ranges.size, MaterialImportSession.DISPLAY_CLIENT_IMPORTING)
            withContext(Dispatchers.IO) { OssDirectUpload.uploadSync(appContext, prep, part.absolutePath) }
            studyRepo.completeOssDirectUpload(
                publicId = pid,
                durationSec = ceil(len).toInt(),
                subtitleFile = subtitle.takeIf { it.isFile && it.length() > 0 },
                audioFileForHash = part,
                partIndex = i + 1,
                totalParts = ranges.size,
            ).getOrThrow()
            MaterialImportSession.updateClient(pid, title, (i + 1f) / ranges.size, MaterialImportSession.DISPLAY_CLIENT_IMPORTING)
        }
        MaterialImportSession.markUploadedAwaitingServer(publicId!!)
    }

    private fun fail(publicId: String?, e: Throwable) {
        ImportFlowLog.w("upload failed pid=$publicId: $e")
        val forceUpdate = e is AppForceUpdateRequiredException
        if (forceUpdate) AppUpdateDialogCenter.requestForceUpdateDialog()
        // An exception without a message falls back to a generic text, which is both stored in the
        // session and shown in uiState.
        val message = e.message ?: "导入失败"
        MaterialImportSession.markFailed(publicId, message)
        // The forced-update dialog already tells the user; no second prompt.
        _uiState.value = UploadUiState(UploadUiState.Status.Error, message, suppressBusinessPrompt = forceUpdate)
    }

    /** Copies the picked document into the cache under its display name. */
    private fun copyToWorkDir(uri: Uri): File {
        val resolver = appContext.contentResolver
        // The display name comes from the provider's OpenableColumns query. If the query throws or
        // finds nothing, the Uri's last path segment is used, then the literal import.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "import"
        // The folder is wiped before each copy, so only the latest picked file is kept here.
        val dir = File(appContext.cacheDir, "import_src").apply { deleteRecursively(); mkdirs() }
        // Slashes are replaced so that a display name cannot point into a subfolder.
        val out = File(dir, name.replace('/', '_'))
        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("无法读取所选文件")
        input.use { i -> out.outputStream().use { o -> i.copyTo(o) } }
        return out
    }
}
