package com.norvotia.followread.api.models

/**
 * 核心分析结果
 */
data class CoreAnalysisResponse(
    val contentHash: String,
    val keywords: List<Keyword> = emptyList(),
    val phrases: List<Phrase> = emptyList(),
    val patterns: List<Pattern> = emptyList(),
    val sentences: List<Sentence> = emptyList()
) {

    /**
     * 单词模型
     */
    data class Keyword(
        val id: String,
        val word: String,
        val pos: String? = null,
        val meaningZh: String? = null,
        val sentence: String? = null,  // 单词所在句子
        val importance: Int? = null
    )

    /**
     * 短语模型
     */
    data class Phrase(
        val id: String,
        val phrase: String,
        val meaningZh: String? = null,
        val originalSentence: String? = null,  // 短语所在原句
        val example: String? = null,
        val sentence: String? = null,
        val importance: Int? = null,
        val translationZh: String? = null
    )

    /**
     * 句型模型
     */
    data class Pattern(
        val id: String,
        val pattern: String,
        val originalSentence: String? = null,  // 选择该句型的原句子
        val example: String? = null,
        val explanationZh: String? = null,
        val importance: Int? = null,
        val translationZh: String? = null
    )

    /**
     * 句子模型
     */
    data class Sentence(
        val id: String,
        val segmentId: Long? = null,
        val textHash: String? = null,
        val original: String,
        val translationZh: String
    )
}
