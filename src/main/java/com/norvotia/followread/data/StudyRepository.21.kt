package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.InviteSharePreviewDto
import com.norvotia.followread.api.MyInvitePendingBonusDto
import com.norvotia.followread.api.MyInviteRelationsDto
import com.norvotia.followread.api.PointsCheckinHistoryDto
import com.norvotia.followread.api.buildApiErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspend calls that fetch check-in history, invite preview, invite relations and the pending
// new-user bonus from the API on the IO dispatcher, each wrapping its outcome in a Result.
class StudyRepository(
    private val api: ApiService
) {

    suspend fun getPointsCheckinHistory(month: String): Result<PointsCheckinHistoryDto> =
        withContext(Dispatchers.IO) {
            // runCatching turns every throw in this block, including the error() calls below, into
            // a failed Result instead of letting it reach the caller.
            runCatching {
                val response = api.getPointsCheckinHistory(month)
                if (!response.isSuccessful) {
                    error(response.buildApiErrorMessage("\u83b7\u53d6\u6253\u5361\u8bb0\u5f55\u5931\u8d25"))
                }
                // A successful status with no body counts as a failure.
                val body = response.body() ?: error("Empty response")
                // A 2xx reply can still carry a failed envelope; when it has no message, the same
                // fallback text as for an HTTP failure is used.
                if (!body.isSuccess || body.data == null) {
                    error(body.message ?: "\u83b7\u53d6\u6253\u5361\u8bb0\u5f55\u5931\u8d25")
                }
                // Non-null here, since the check above throws whenever data is null.
                body.data
            }
        }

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
     * Defaults ask for the first page of 20 items; both values go to the API unchanged.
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
