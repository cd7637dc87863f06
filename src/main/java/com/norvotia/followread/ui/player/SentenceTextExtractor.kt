package com.norvotia.followread.ui.player

// 取出每个识别片段的文字
internal val SentenceTextExtractor: (Pair<String, Pair<Long, Long>>) -> CharSequence = { it.first }
