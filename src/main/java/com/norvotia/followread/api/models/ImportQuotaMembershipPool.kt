/*
 * Holds the membership pool nested in an import quota summary, all fields nullable.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class ImportQuotaMembershipPool(
    @SerializedName("remainingSeconds") val remainingSeconds: Int?,
    @SerializedName("validUntil") val validUntil: String?,
    @SerializedName("planName") val planName: String?
)
