/*
 * Pairs one transcribed text span with its start and end offsets.
 */
package com.norvotia.followread.api

data class AsrSegmentDto(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
