/*
 * Holds one study material as the backend sends it, with Gson mapping each property to the JSON
 * key in its SerializedName annotation. The import fields also accept snake_case keys through
 * alternate names, so either spelling fills the same property.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * The MaterialKt extensions read these fields: importStatus "completed" or importStage
 * "core_done", both compared trimmed and lowercased, counts as import done, and requirePublicId
 * throws when publicId is null or blank.
 */
data class Material(
    @SerializedName("id") val id: Long,
    /** 素材的公开标识，可能为空 */
    @SerializedName("publicId") val publicId: String? = null,
    @SerializedName("title") val title: String,
    @SerializedName("fileType") val fileType: String,
    /** 素材文件的 URL */
    @SerializedName("fileUrl") val fileUrl: String? = null,
    @SerializedName("thumbUrl") val thumbUrl: String? = null,
    @SerializedName("durationSec") val durationSec: Int,
    @SerializedName("segmentCount") val segmentCount: Int,
    @SerializedName("source") val source: String? = null,
    @SerializedName("contentHash") val contentHash: String? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("tags") val tags: List<Tag>? = null,
    /**
     * 后端导入状态，值为 `completed` 时视为导入完成。
     */
    @SerializedName(value = "importStatus", alternate = ["import_status"]) val importStatus: String? = null,
    @SerializedName(value = "importStage", alternate = ["import_stage"]) val importStage: String? = null,
    @SerializedName(value = "importErrorMessage", alternate = ["import_error_message"]) val importErrorMessage: String? = null,
    @SerializedName(
        value = "retryRecommended",
        alternate = ["retry_recommended"],
    ) val retryRecommended: Boolean? = null,
)
