/*
 * Holds recent study records as one list of StudyRecordItem entries.
 */
package com.norvotia.followread.api

import com.norvotia.followread.api.models.StudyRecordItem

data class RecentStudyResponse(
    val items: List<StudyRecordItem>
)
