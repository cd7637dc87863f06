/*
 * Wraps a metadata reply: an errno code plus a nullable list of BaiduFileMeta entries.
 */
package com.norvotia.followread.api.baidu

import com.google.gson.annotations.SerializedName

data class BaiduFileMetasResponse(
    @SerializedName("errno")
    val errno: Int,
    @SerializedName("list")
    val list: List<BaiduFileMeta>? = null
)
