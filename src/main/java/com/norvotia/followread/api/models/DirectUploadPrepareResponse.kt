/*
 * Reply to the prepare request, read by Gson: access credentials with a security token, the
 * bucket, endpoint and object key to upload to, and the publicId assigned.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only expiration and region are nullable here; Gson can still leave the other fields null if the
 * JSON omits them.
 */
data class DirectUploadPrepareResponse(
    @SerializedName("accessKeyId") val accessKeyId: String,
    @SerializedName("accessKeySecret") val accessKeySecret: String,
    @SerializedName("securityToken") val securityToken: String,
    @SerializedName("expiration") val expiration: String?,
    @SerializedName("bucket") val bucket: String,
    @SerializedName("endpoint") val endpoint: String,
    @SerializedName("region") val region: String?,
    @SerializedName("objectKey") val objectKey: String,
    @SerializedName("publicId") val publicId: String
)
