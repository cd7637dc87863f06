package com.norvotia.followread.ui.main

import androidx.compose.runtime.MutableState

/** 版权声明弹窗确认：关闭弹窗后回调 [onLocalUpload] 继续本地导入链路。*/
internal class CopyrightConfirmAction(
    private val onLocalUpload: () -> Unit,
    private val showCopyrightDialogForLocal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Dismisses the dialog first, then continues the local import it gated.
        showCopyrightDialogForLocal.value = false
        onLocalUpload()
    }
}
