/*
 * Wraps a Baidu Pan API client and a token store to list directory entries and fetch file
 * metadata, returning each outcome as a Kotlin Result. Each network call reads the stored access
 * token first, runs on the IO dispatcher, and reports a failed HTTP response, a missing body or a
 * nonzero errno as a failure.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.baidu.BaiduFileItem
import com.norvotia.followread.api.baidu.BaiduFileMeta
import com.norvotia.followread.api.baidu.BaiduPanApi
import com.norvotia.followread.di.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class BaiduPanRepository(
    private val api: BaiduPanApi = NetworkModule.baiduPanApi,
    private val tokenStore: BaiduPanTokenStore
) {

    /**
     * A blank token counts as absent here, while listDir and getFileMetas fail early only on null.
     */
    suspend fun hasToken(): Boolean = !tokenStore.getAccessTokenOnce().isNullOrBlank()

    /** 列出目录内容 */
    suspend fun listDir(dir: String, start: Int = 0, limit: Int = 500): Result<List<BaiduFileItem>> =
        withContext(Dispatchers.IO) {
            // A missing token returns a failure directly, without calling the API.
            val token = tokenStore.getAccessTokenOnce()
                ?: return@withContext Result.failure(IllegalStateException("未授权百度网盘"))
            // runCatching turns any exception thrown inside, including HttpException, into
            // Result.failure.
            runCatching {
                val resp = api.listFiles(accessToken = token, dir = dir, start = start, limit = limit)
                if (!resp.isSuccessful) throw HttpException(resp)
                val body = resp.body() ?: throw IllegalStateException("Empty response")
                if (body.errno != 0) throw IllegalStateException("百度网盘 errno=${body.errno}")
                // A null list with errno 0 yields an empty list.
                body.list ?: emptyList()
            }
        }

    /** 只保留视频/音频文件（由调用方传入目录，再过滤） */
    suspend fun listVideoAndAudio(dir: String): Result<List<BaiduFileItem>> =
        withContext(Dispatchers.IO) {
            // Only the first page (start 0, up to 500 entries) is filtered; a failure from listDir
            // passes through unchanged.
            listDir(dir).map { list -> list.filter { it.isVideoOrAudio() } }
        }

    /** 获取文件元信息，fsids 以 "[id1,id2]" 形式传递 */
    suspend fun getFileMetas(fsIds: List<Long>): Result<List<BaiduFileMeta>> =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getAccessTokenOnce()
                ?: return@withContext Result.failure(IllegalStateException("未授权百度网盘"))
            // The token check comes first, so an empty id list still fails when no token is
            // stored.
            if (fsIds.isEmpty()) return@withContext Result.success(emptyList())
            runCatching {
                // For example, ids 12 and 34 become "[12,34]".
                val param = fsIds.joinToString(",", "[", "]")
                val resp = api.fileMetas(accessToken = token, fsids = param, dlink = 1, extra = 1)
                if (!resp.isSuccessful) throw HttpException(resp)
                val body = resp.body() ?: throw IllegalStateException("Empty response")
                if (body.errno != 0) throw IllegalStateException("百度网盘 errno=${body.errno}")
                body.list ?: emptyList()
            }
        }

    suspend fun saveToken(token: String) {
        tokenStore.setAccessToken(token)
    }

    suspend fun clearToken() {
        tokenStore.clear()
    }
}
