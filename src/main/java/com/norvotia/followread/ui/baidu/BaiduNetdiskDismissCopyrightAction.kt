package com.norvotia.followread.ui.baidu

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.baidu.BaiduFileItem

internal class BaiduNetdiskDismissCopyrightAction(
    private val showCopyrightDialog: MutableState<Boolean>,
    private val pendingImportItem: MutableState<BaiduFileItem?>,
) : () -> Unit {
/**
 * Dropping the pending item means no later confirm can import it.
 */
override fun invoke() { showCopyrightDialog.value = false; pendingImportItem.value = null }
}
