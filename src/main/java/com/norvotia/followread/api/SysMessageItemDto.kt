/*
 * One system message with Gson field names matching the property names; action text, action URL
 * and publish time are nullable, and the read flag defaults to false.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class SysMessageItemDto(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String,
    @SerializedName("body") val body: String,
    @SerializedName("actionText") val actionText: String? = null,
    @SerializedName("actionUrl") val actionUrl: String? = null,
    @SerializedName("publishAt") val publishAt: String? = null,
    @SerializedName("read") val read: Boolean = false,
)
