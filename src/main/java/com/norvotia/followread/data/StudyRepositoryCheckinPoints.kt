package com.norvotia.followread.data

import com.norvotia.followread.api.PointsCheckinBody
import com.norvotia.followread.api.PointsCheckinResultDto
import com.norvotia.followread.api.buildApiErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudyRepository.checkinPoints(todayStudySeconds: Int): Result<PointsCheckinResultDto> = withContext(Dispatchers.IO) {
    runCatching {
        // Negative seconds are clamped, so -5 becomes "sec:0;ts:<now millis>". The timestamp makes
        // each proof differ.
        val plain = "sec:${todayStudySeconds.coerceAtLeast(0)};ts:${System.currentTimeMillis()}"
        val enc = encryptCheckinProof(plain)
        val resp = api.checkinPoints(body = PointsCheckinBody(proof = enc))
        if (!resp.isSuccessful) {
            error(buildApiErrorMessage(resp, "打卡失败"))
        }
        // From here `api` means the response body, not the repository client.
        val api = resp.body() ?: error("Empty response")
        if (!api.isSuccess || api.data == null) {
            error(api.message ?: "打卡失败")
        }
        api.data!!
    }
}
