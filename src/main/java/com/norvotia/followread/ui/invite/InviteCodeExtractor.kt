package com.norvotia.followread.ui.invite

/**
 * 从任意文本（剪贴板/系统分享原文）中提取 10 位被邀请码。
 *
 * 规则：
 *  1) URL 查询形态 `?code=<10 位>` / `&code=<10 位>`（大小写不敏感）；
 *  2) 任意独立的 10 位数字串（两侧非数字）。
 *
 * 返回第一个命中项；未命中返回 null。
 *
 * 注意：`code=` 后的 10 位优先命中，之后才退回到独立的 10 位数字串。
 */
object InviteCodeExtractor {
    /**
     * The ^ branch accepts text that begins with "code=". The lookahead rejects an eleventh digit,
     * so "code=12345678901" matches neither pattern.
     */
    private val CODE_QUERY_REGEX = Regex("(?:[?&]|^)code=(\\d{10})(?!\\d)", RegexOption.IGNORE_CASE)
    private val STANDALONE_TEN_DIGIT_REGEX = Regex("(?<!\\d)(\\d{10})(?!\\d)")

    fun extract(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Trimming lets leading spaces still satisfy the ^ anchor.
        val text = raw.trim()

        CODE_QUERY_REGEX.find(text)?.groupValues?.getOrNull(1)?.let { return it }
        STANDALONE_TEN_DIGIT_REGEX.find(text)?.groupValues?.getOrNull(1)?.let { return it }

        return null
    }
}
