/*
 * Transcription result with full text and optional segments, both nullable.
 */
package com.norvotia.followread.api

data class AsrTranscribeDto(
    val text: String? = null,
    val segments: List<AsrSegmentDto>? = null
)
