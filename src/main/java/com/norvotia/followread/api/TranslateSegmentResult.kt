/*
 * Per-segment translation result keyed by segment id, with an optional text hash.
 */
package com.norvotia.followread.api

data class TranslateSegmentResult(
    val segmentId: Long,
    val textHash: String? = null,
    val translationZh: String,
)
