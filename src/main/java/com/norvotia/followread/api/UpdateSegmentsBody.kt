/*
 * Wraps a list of UpdateSegmentItem values in a single object.
 */
package com.norvotia.followread.api

data class UpdateSegmentsBody(
    val items: List<UpdateSegmentItem>,
)
