/*
 * Pairs a material with the user's latest study time and not-proficient count.
 */
package com.norvotia.followread.api.models

import com.google.gson.annotations.SerializedName

data class StudyRecordItem(
    @SerializedName("material") val material: Material,
    @SerializedName("lastStudyAt") val lastStudyAt: String,
    @SerializedName("notProficientCount") val notProficientCount: Int,
)
