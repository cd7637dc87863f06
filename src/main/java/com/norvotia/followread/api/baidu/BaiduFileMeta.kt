/*
 * Holds one file's metadata as Gson reads it; unlike the listing entry, it can also carry a
 * download link and a duration, both null by default.
 */
package com.norvotia.followread.api.baidu

import com.google.gson.annotations.SerializedName

data class BaiduFileMeta(
    @SerializedName("fs_id")
    val fsId: Long,
    @SerializedName("filename")
    val filename: String,
    @SerializedName("path")
    val path: String,
    @SerializedName("size")
    val size: Long = 0,
    @SerializedName("isdir")
    val isdir: Int,
    @SerializedName("category")
    val category: Int = 6,
    @SerializedName("dlink")
    val dlink: String? = null,
    @SerializedName("duration")
    val duration: Int? = null
) {
    /**
     * Only an isdir of 1 counts as a directory; 0 or any other value does not.
     */
    fun isDirectory(): Boolean = isdir == 1
}
