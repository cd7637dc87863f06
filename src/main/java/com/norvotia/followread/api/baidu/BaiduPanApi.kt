/*
 * Retrofit calls for listing a Netdisk folder a page at a time and for fetching file metadata.
 * Each call takes the OAuth access token as a query parameter and returns the raw Response, so
 * callers can check the status and error body.
 */
package com.norvotia.followread.api.baidu

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** Baidu Netdisk open platform (xpan) REST calls the import uses. */
interface BaiduPanApi {
    @GET("rest/2.0/xpan/file?method=list")
    suspend fun listFiles(
        @Query("access_token") accessToken: String,
        @Query("dir") dir: String,
        @Query("start") start: Int,
        @Query("limit") limit: Int,
    ): Response<BaiduListResponse>

    @GET("rest/2.0/xpan/multimedia?method=filemetas")
    suspend fun fileMetas(
        @Query("access_token") accessToken: String,
        @Query("fsids") fsids: String,
        @Query("dlink") dlink: Int,
        @Query("extra") extra: Int,
    ): Response<BaiduFileMetasResponse>
}
