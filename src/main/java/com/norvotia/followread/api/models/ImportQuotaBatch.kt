/*
 * Holds one import quota batch as Gson reads it from JSON, with seconds counters, a status and an
 * expiry string.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so callers must handle keys that are absent from the JSON.
 */
data class ImportQuotaBatch(
    @SerializedName("id") val id: Long?,
    @SerializedName("source") val source: String?,
    @SerializedName("totalSeconds") val totalSeconds: Int? = null,
    @SerializedName("usedSeconds") val usedSeconds: Int? = null,
    @SerializedName("remainingSeconds") val remainingSeconds: Int?,
    @SerializedName("batchStatus") val batchStatus: String? = null,
    @SerializedName("expireAt") val expireAt: String?
)
