/*
 * Uploads one local file to OSS with a single blocking PutObject call, taking the endpoint,
 * bucket, object key and STS credentials from a DirectUploadPrepareResponse. Each call builds a
 * new client, logs the request, and on failure logs details and rethrows the original exception.
 */
package com.norvotia.followread.upload

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.norvotia.followread.api.models.DirectUploadPrepareResponse
import java.io.File

private const val TAG = "OssDirectUpload"

/**
 * 使用 STS 临时凭证将本地文件直传到 OSS。
 */
object OssDirectUpload {
    /**
     * putObject is synchronous, so this blocks the calling thread until the upload finishes or
     * fails.
     */
    fun uploadSync(
        context: Context,
        prep: DirectUploadPrepareResponse,
        localFileAbsolutePath: String,
    ) {
        val objFile = File(localFileAbsolutePath)
        // -1 only marks in the log that the path is not a regular file; the upload is still
        // attempted.
        val size = if (objFile.isFile) objFile.length() else -1L
        Log.i(
            TAG,
            "putObject start endpoint=${prep.endpoint.trim()} bucket=${prep.bucket} " +
                "key=${prep.objectKey} fileBytes=$size publicId=${prep.publicId}",
        )
        val cred = OSSStsTokenCredentialProvider(
            prep.accessKeyId,
            prep.accessKeySecret,
            prep.securityToken,
        )
        // The 300 s socket timeout and three retries give long uploads of large files room to
        // finish.
        val config = ClientConfiguration().apply {
            // 连接超时（毫秒）
            setConnectionTimeout(60_000)

            // Socket 读取超时（毫秒）
            setSocketTimeout(300_000)

            // 最大并发请求数
            setMaxConcurrentRequest(5)

            // 失败重试次数
            setMaxErrorRetry(3)
        }
        // Using applicationContext keeps the client from holding a shorter-lived context; the
        // endpoint is trimmed exactly as in the log.
        val oss = OSSClient(
            context.applicationContext,
            prep.endpoint.trim(),
            cred,
            config,
        )
        val put: PutObjectRequest = PutObjectRequest(
            prep.bucket,
            prep.objectKey,
            localFileAbsolutePath,
        )
        // Each catch rethrows the same exception, so callers still see its original type. A
        // ServiceException carries the server's status and error code, and a ClientException
        // reports a local or network failure.
        try {
            oss.putObject(put)
            Log.i(TAG, "putObject ok requestId=(see prior response if logged)")
        } catch (e: ServiceException) {
            Log.e(
                TAG,
                "OSS ServiceException status=${e.statusCode} code=${e.errorCode} " +
                    "requestId=${e.requestId} hostId=${e.hostId} raw=${e.rawMessage}",
                e,
            )
            throw e
        } catch (e: ClientException) {
            Log.e(TAG, "OSS ClientException: ${e.message}", e)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "putObject failed: ${e.message}", e)
            throw e
        }
    }
}
