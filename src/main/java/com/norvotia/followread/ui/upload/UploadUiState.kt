/*
 * Defaults describe an idle screen with no message and business prompts not suppressed.
 */
package com.norvotia.followread.ui.upload

/**
 * Upload page UI state.
 */
data class UploadUiState(
    val status: Status = Status.Idle,
    val message: String? = null,
    val suppressBusinessPrompt: Boolean = false,
) {
    enum class Status { Idle, Processing, Uploading, Success, Error }
}
