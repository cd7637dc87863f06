package com.norvotia.followread.api

import retrofit2.Response

/**
 * The message to show for a failed call: the JSON "message" of the error body (or of the
 * envelope), else [fallback] with the HTTP status.
 */
fun buildApiErrorMessage(response: Response<*>, fallback: String): String {
    val raw = runCatching { response.errorBody()?.string() }.getOrNull()
    val fromBody = raw?.let { MESSAGE_REGEX.find(it)?.groupValues?.getOrNull(1)?.trim() }
        ?: (response.body() as? ApiResponse<*>)?.message?.trim()
    return fromBody?.takeIf { it.isNotBlank() } ?: "$fallback（HTTP ${response.code()}）"
}

private val MESSAGE_REGEX = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
