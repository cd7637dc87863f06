/*
 * Request body wrapping the list of segments to translate.
 */
package com.norvotia.followread.api

data class TranslateSegmentsBody(val items: List<TranslateSegmentItem>)
