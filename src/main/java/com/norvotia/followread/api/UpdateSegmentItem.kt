/*
 * Carries one segment's sequence number, text, start and end seconds, and proficiency flag.
 */
package com.norvotia.followread.api

data class UpdateSegmentItem(
    val seq: Int,
    val text: String,
    val startSec: Double,
    val endSec: Double,
    val isNotProficient: Boolean,
)
