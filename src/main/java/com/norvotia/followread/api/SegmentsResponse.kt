/*
 * Holds segments as a single list of Segment entries, under items.
 */
package com.norvotia.followread.api

import com.norvotia.followread.api.models.Segment

data class SegmentsResponse(
    val items: List<Segment>
)
