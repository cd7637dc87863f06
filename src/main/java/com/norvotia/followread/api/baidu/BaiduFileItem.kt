/*
 * Holds one entry of a Baidu file listing as Gson reads it from JSON, and turns its numeric isdir
 * and category fields into yes-or-no checks.
 */
package com.norvotia.followread.api.baidu

import com.google.gson.annotations.SerializedName

data class BaiduFileItem(
    @SerializedName("fs_id")
    val fsId: Long,
    @SerializedName("path")
    val path: String,
    @SerializedName("server_filename")
    val serverFilename: String,
    @SerializedName("size")
    val size: Long = 0,
    @SerializedName("isdir")
    val isdir: Int,
    @SerializedName("category")
    val category: Int = 6
) {
    fun isDirectory(): Boolean = isdir == 1
    fun isVideo(): Boolean = category == 1
    fun isAudio(): Boolean = category == 2
    /**
     * True only when category is 1 or 2, so the default 6 gives false.
     */
    fun isVideoOrAudio(): Boolean = isVideo() || isAudio()
}
