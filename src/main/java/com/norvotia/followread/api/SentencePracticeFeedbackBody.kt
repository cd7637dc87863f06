package com.norvotia.followread.api

/**
 * 造句练习反馈请求体
 */
data class SentencePracticeFeedbackBody(
    val materialPublicId: String,
    val patternId: String? = null,
    val pattern: String? = null,
    val asrText: String,
    /** 原用户造句 */
    val originalSentence: String? = null,
    /** 示范例句（可选） */
    val exampleSentence: String? = null,
    /** 上一轮追问原文 */
    val followupQuestion: String? = null,
    /** 多轮续问历史 */
    val followupHistory: String? = null,
)
