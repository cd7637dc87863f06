/*
 * Pairs one segment id with the text sent for translation.
 */
package com.norvotia.followread.api

data class TranslateSegmentItem(val segmentId: Long, val text: String)
