/*
 * An immutable snapshot of feedback submission progress, with an optional success or error
 * message.
 */
package com.norvotia.followread.ui.feedback

data class FeedbackSubmitState(
    val inProgress: Boolean = false,
    val successMessage: String? = null,
    val errorMessage: String? = null
)
