/*
 * Request body for asrTranscribe; every field except scene may stay null.
 */
package com.norvotia.followread.api

data class AsrTranscribeBody(
    val scene: String,
    val materialPublicId: String? = null,
    val patternId: String? = null,
    val audioBase64: String? = null,
    val audioUrl: String? = null,
)
