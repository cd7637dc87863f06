/*
 * Gson model of the backend's Android version record: the latest version code and name, the lowest
 * code still supported, and optional release notes and download or store links.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class AppAndroidVersionInfo(
    @SerializedName("latestVersionCode") val latestVersionCode: Int,
    @SerializedName("latestVersionName") val latestVersionName: String,
    @SerializedName("minSupportedVersionCode") val minSupportedVersionCode: Int,
    @SerializedName("releaseNotes") val releaseNotes: String? = null,
    @SerializedName("downloadUrl") val downloadUrl: String? = null,
    @SerializedName("playStoreUrl") val playStoreUrl: String? = null,
    @SerializedName("appStoreUrl") val appStoreUrl: String? = null,
)
