package com.norvotia.followread.api

/** 造句练习反馈 */
data class SentencePracticeFeedbackDto(
    val level: String? = null,
    val commentZh: String? = null,
    val correctedEn: String? = null,
    val qaReplyZh: String? = null,
)
