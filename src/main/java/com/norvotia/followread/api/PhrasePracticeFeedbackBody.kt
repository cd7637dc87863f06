/*
 * Reports recognized speech for one practiced phrase; JSON keys follow property names.
 */
package com.norvotia.followread.api

data class PhrasePracticeFeedbackBody(
    val materialPublicId: String,
    val phraseId: String? = null,
    val phraseEn: String,
    val phraseZh: String? = null,
    val asrText: String,
)
