/*
 * Request body, written to JSON by Gson under the listed keys, used to prepare a direct file
 * upload.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class DirectUploadPrepareBody(
    @SerializedName("originalFilename") val originalFilename: String,
    @SerializedName("storageExtension") val storageExtension: String,
    @SerializedName("copyrightConfirmed") val copyrightConfirmed: Boolean = true,
    @SerializedName("appendToPublicId") val appendToPublicId: String? = null
)
