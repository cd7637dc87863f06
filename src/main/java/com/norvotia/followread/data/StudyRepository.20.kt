package com.norvotia.followread.data

import android.util.Base64
import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.PointsCheckinResultDto
import com.norvotia.followread.api.PointsCheckinStatusDto
import com.norvotia.followread.api.PointsExchangeLogDto
import com.norvotia.followread.api.buildApiErrorMessage
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StudyRepository(
    val api: ApiService,
    private val checkinProofSecret: String
) {

    suspend fun getPointsLogs(limit: Int = 50): Result<List<PointsExchangeLogDto>> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.getPointsLogs(limit)
            if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("获取积分明细失败"))
            val body = resp.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess) throw IllegalStateException(body.message ?: "获取积分明细失败")
            body.data.orEmpty()
        }
    }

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

    suspend fun checkinPoints(todayStudySeconds: Int): Result<PointsCheckinResultDto> = withContext(Dispatchers.IO) {
        runCatching {
            val proof = encryptCheckinProof(todayStudySeconds.toString())
            val resp = api.checkinPoints(todayStudySeconds, proof)
            if (!resp.isSuccessful) throw IllegalStateException(resp.buildApiErrorMessage("打卡失败"))
            val body = resp.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) {
                throw IllegalStateException(body.message ?: "打卡失败")
            }
            body.data
        }
    }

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
        val bytes = raw.toByteArray(StandardCharsets.UTF_8)
        val key = ByteArray(16)
        System.arraycopy(bytes, 0, key, 0, minOf(bytes.size, key.size))
        return key
    }
}
