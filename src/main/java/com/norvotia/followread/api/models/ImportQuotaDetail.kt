/*
 * Gson builds a whole import quota summary into this class, nesting the membership pool and batch
 * types defined alongside it.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * Totals and expiry stay raw nullable values, and nothing here derives one field from another.
 */
data class ImportQuotaDetail(
    @SerializedName("baseImportSeconds") val baseImportSeconds: Int?,
    @SerializedName("addonImportSeconds") val addonImportSeconds: Int?,
    @SerializedName("creditImportSeconds") val creditImportSeconds: Int? = null,
    @SerializedName("totalImportSeconds") val totalImportSeconds: Int?,
    @SerializedName("nearestExpireAt") val nearestExpireAt: String?,
    @SerializedName("membershipPool") val membershipPool: ImportQuotaMembershipPool?,
    @SerializedName("batches") val batches: List<ImportQuotaBatch>? = emptyList()
)
