package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.PointsBalanceDto
import com.norvotia.followread.api.SysMessageListDto
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.Material
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

class StudyRepository(private val api: ApiService) {

    private val _sysMsgUnreadCount = MutableStateFlow(0)

    suspend fun completeOssDirectUpload(
        publicId: String,
        durationSec: Int,
        subtitleFile: File,
        audioFileForHash: File,
        partIndex: Int,
        totalParts: Int
    ): Result<Material> = withContext(Dispatchers.IO) {
        completeOssDirectUploadBody(publicId, durationSec, subtitleFile, audioFileForHash, partIndex, totalParts, this@StudyRepository)
    }

    suspend fun importFromBaidu(
        appAuthToken: String,
        dlink: String,
        filename: String,
        size: Long,
        fsId: Long? = null,
        baiduAccessToken: String? = null,
        copyrightConfirmed: Boolean = true
    ): Result<Material> = withContext(Dispatchers.IO) {
        importFromBaiduBody(appAuthToken, this@StudyRepository, dlink, filename, size, fsId, baiduAccessToken, copyrightConfirmed)
    }

    suspend fun getSysMessages(): Result<SysMessageListDto> = withContext(Dispatchers.IO) {
        // Errors come back as a failed Result instead of being thrown.
        runCatching {
            val response = api.getSysMessages()
            if (!response.isSuccessful)
                error(buildApiErrorMessage(response, "获取系统消息失败"))
            val body = response.body() ?: error("Empty response")
            // A success flag without data still counts as failure; the server message is used when
            // present.
            if (!body.isSuccess() || body.data == null) error(body.message ?: "获取系统消息失败")
            body.data
        }
    }

    suspend fun getSysMessageUnreadCount(): Int = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.getSysMessageUnreadCount()
            val body = res.body()
            // Any failed step (HTTP error, missing body, non-success flag, null data or a thrown
            // exception) yields 0, so callers never see an error from this count.
            if (res.isSuccessful && body != null && body.isSuccess() && body.data != null) body.data.unreadCount else 0
        }.getOrDefault(0)
    }

    suspend fun refreshSysMsgUnreadCount() {
        // Replaces any optimistic clear with the server value, or with 0 if the fetch fails.
        _sysMsgUnreadCount.value = getSysMessageUnreadCount()
    }

    /**
     * Zeroes the local count before the server confirms; the next refresh overwrites it with
     * whatever the server reports.
     */
    fun clearSysMsgUnreadOptimistically() {
        if (_sysMsgUnreadCount.value != 0) _sysMsgUnreadCount.value = 0
    }

    suspend fun markSysMessagesRead(ids: List<Long>): Result<Unit> = withContext(Dispatchers.IO) {
        markSysMessagesReadBody(ids, this@StudyRepository)
    }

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

}
