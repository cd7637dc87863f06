/*
 * Request body for a local material: title, duration in seconds, segment count and file type.
 */
package com.norvotia.followread.api

data class CreateLocalMaterialBody(
    val title: String,
    val durationSec: Int,
    val segmentCount: Int,
    val fileType: String
)
