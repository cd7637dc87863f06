/*
 * Response wrapping translation results, each tied to its segment id.
 */
package com.norvotia.followread.api

data class TranslateSegmentsResponse(val items: List<TranslateSegmentResult>)
