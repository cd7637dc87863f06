/*
 * Immutable snapshot of a Baidu netdisk browsing screen: token presence, current directory and
 * stack, listed items, loading and error status, plus import progress.
 */
package com.norvotia.followread.ui.baidu

import com.norvotia.followread.api.baidu.BaiduFileItem

/**
 * Defaults describe a fresh screen: no token, directory "/", empty stack and list, and every
 * nullable field null, meaning unset.
 */
data class BaiduNetdiskUiState(
    val hasToken: Boolean = false,
    val currentDir: String = "/",
    val dirStack: List<String> = emptyList(),
    val items: List<BaiduFileItem> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val importingFsId: Long? = null,
    val importProgress: Float? = null,
    val importStageText: String? = null
)
