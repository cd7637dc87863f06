package com.norvotia.followread.ui.resources

/** 内容类型 → 中文文案 + 排序 */
internal object ContentTypeMeta {

    /**
     * List position is the sort order, and MAP is built from this list.
     */
    private val ORDER = listOf(
        "leveled_reader" to "分级读物",
        "animation" to "动画",
        "song" to "儿歌",
        "picture_book" to "绘本",
        "documentary" to "科普纪录",
        "dialogue" to "真人对话",
    )

    private val MAP: Map<String, String> = ORDER.toMap()

    fun labelOf(key: String): String = MAP[key] ?: key

    /**
     * Unknown keys show as the raw key and sort after all known types.
     */
    fun orderOf(key: String): Int = ORDER.indexOfFirst { it.first == key }.let {
        if (it == -1) Int.MAX_VALUE else it
    }
}

/** A theme item's tag as shown on its card: a content-type key becomes its label; blank gives null. */
internal fun toDisplayCategory(tag: String?): String? =
    tag?.trim()?.takeIf { it.isNotEmpty() }?.let(ContentTypeMeta::labelOf)
