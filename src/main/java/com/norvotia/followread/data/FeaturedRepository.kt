/*
 * Serves featured home and detail content by pairing a local cache read, which decodes a stored
 * JSON payload with Gson, with a network refresh that validates the API response and writes the
 * serialized DTO back with the current time. Both paths run on the IO dispatcher and share only
 * the DAOs and the Gson instance. Callers read the cache first and refresh afterwards, but nothing
 * here enforces that order.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.FeaturedContentDetailDto
import com.norvotia.followread.api.models.FeaturedHomeDto
import com.norvotia.followread.data.local.FeaturedDetailCacheDao
import com.norvotia.followread.data.local.FeaturedDetailCacheEntity
import com.norvotia.followread.data.local.FeaturedHomeCacheDao
import com.norvotia.followread.data.local.FeaturedHomeCacheEntity
import com.norvotia.followread.di.NetworkModule
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 精选内容 Repository。
 *
 * 首页：
 * 1. getCachedHome() 返回本地缓存（可能为 null）
 * 2. refreshHome() 拉取最新数据并写入缓存，返回网络结果或错误
 *
 * 详情页同理 getCachedDetail + refreshDetail。
 */
class FeaturedRepository(
    private val api: ApiService = NetworkModule.apiService,
    private val homeCacheDao: FeaturedHomeCacheDao,
    private val detailCacheDao: FeaturedDetailCacheDao,
    private val gson: Gson = Gson()
) {

    /**
     * fetchedAt is the System.currentTimeMillis() value recorded when a refresh wrote the row.
     */
    data class CachedHome(val dto: FeaturedHomeDto, val fetchedAt: Long)
    data class CachedDetail(val dto: FeaturedContentDetailDto, val fetchedAt: Long)

    /** 拿本地缓存（null 表示无缓存或缓存解析失败）。 */
    suspend fun getCachedHome(): CachedHome? = withContext(Dispatchers.IO) {
        val entity = homeCacheDao.get() ?: return@withContext null
        /**
         * A Gson exception on a corrupt payload becomes null here, so it reads as a cache miss
         * instead of an error.
         */
        val dto = runCatching {
            gson.fromJson(entity.payloadJson, FeaturedHomeDto::class.java)
        }.getOrNull() ?: return@withContext null
        CachedHome(dto, entity.fetchedAt)
    }

    /** 从网络刷新首页缓存。成功返回 Result.success(dto)；失败返回 Result.failure。 */
    suspend fun refreshHome(): Result<FeaturedHomeDto> = withContext(Dispatchers.IO) {
        // Exceptions from the API call, the checks below and the DAO write all end up in
        // Result.failure instead of propagating.
        runCatching {
            val resp = api.getFeaturedHome()
            if (!resp.isSuccessful) throw IllegalStateException(buildApiErrorMessage(resp, "获取精选列表失败"))
            val body = resp.body() ?: throw IllegalStateException("Empty response")
            // Example: HTTP 200 with isSuccess false and a null message fails with the default
            // text.
            if (!body.isSuccess || body.data == null) throw IllegalStateException(body.message ?: "获取精选列表失败")
            val dto = body.data!!
            // The cache is written only after every check passes, so a failed refresh leaves the
            // previous cached row untouched.
            homeCacheDao.upsert(
                FeaturedHomeCacheEntity(
                    version = dto.version,
                    payloadJson = gson.toJson(dto),
                    fetchedAt = System.currentTimeMillis()
                )
            )
            // The caller gets the fresh network DTO directly, not a re-read of the cache.
            dto
        }
    }

    /**
     * Works like getCachedHome, but looks up one row by content id.
     */
    suspend fun getCachedDetail(id: Long): CachedDetail? = withContext(Dispatchers.IO) {
        val entity = detailCacheDao.get(id) ?: return@withContext null
        val dto = runCatching {
            gson.fromJson(entity.payloadJson, FeaturedContentDetailDto::class.java)
        }.getOrNull() ?: return@withContext null
        CachedDetail(dto, entity.fetchedAt)
    }

    /** 刷新单篇详情。成功写缓存，404 时删除缓存，失败返回 failure。 */
    suspend fun refreshDetail(id: Long): Result<FeaturedContentDetailDto> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.getFeaturedContentDetail(id)
            // The 404 check comes before isSuccessful, so a missing item also evicts its cached
            // copy under the requested id before failing.
            if (resp.code() == 404) {
                detailCacheDao.deleteById(id)
                throw IllegalStateException("作品不存在或已下架")
            }
            if (!resp.isSuccessful) throw IllegalStateException(buildApiErrorMessage(resp, "获取作品详情失败"))
            val body = resp.body() ?: throw IllegalStateException("Empty response")
            if (!body.isSuccess || body.data == null) throw IllegalStateException(body.message ?: "获取作品详情失败")
            val dto = body.data!!
            // The row is keyed by the returned dto.id, not the requested id, and updatedAt falls
            // back to 0 when null.
            detailCacheDao.upsert(
                FeaturedDetailCacheEntity(
                    contentId = dto.id,
                    updatedAt = dto.updatedAt ?: 0L,
                    payloadJson = gson.toJson(dto),
                    fetchedAt = System.currentTimeMillis()
                )
            )
            dto
        }
    }
}
