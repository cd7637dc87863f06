/*
 * Holds one user's account, membership and import-time details as read from JSON, with each
 * property bound by @SerializedName to the key of the same name. As a data class it has value
 * equality and copy, and since every property is a val, changes are made by copying.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only id and nickname lack defaults, so code building a User must pass both; the rest may be
 * omitted, with defaultTextMode falling back to "after" and creditBalance to 0.
 */
data class User(
    // Internal unique identifier
    @SerializedName("id")
    val id: Long,

    // Public identifier for user-facing features
    @SerializedName("publicId")
    val publicId: String? = null,

    @SerializedName("inviteCode")
    val inviteCode: String? = null,

    @SerializedName("nickname")
    val nickname: String,

    @SerializedName("avatarUrl")
    val avatarUrl: String? = null,

    @SerializedName("phone")
    val phone: String? = null,

    @SerializedName("wechatBound")
    val wechatBound: Boolean? = null,

    @SerializedName("hasPassword")
    val hasPassword: Boolean? = null,

    @SerializedName("defaultTextMode")
    val defaultTextMode: String = "after",

    // Membership and credit fields
    @SerializedName("membershipPlanName")
    val membershipPlanName: String? = null,

    @SerializedName("membershipDurationType")
    val membershipDurationType: String? = null,

    @SerializedName("membershipValidUntil")
    val membershipValidUntil: String? = null,

    @SerializedName("isMember")
    val isMember: Boolean? = null,

    @SerializedName("creditBalance")
    val creditBalance: Int? = 0,

    @SerializedName("baseImportSeconds")
    val baseImportSeconds: Int? = null,

    @SerializedName("addonImportSeconds")
    val addonImportSeconds: Int? = null,

    @SerializedName("creditImportSeconds")
    val creditImportSeconds: Int? = null,

    @SerializedName("totalImportSeconds")
    val totalImportSeconds: Int? = null
)
