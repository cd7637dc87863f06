/*
 * Callback that moves the view model into the item's path; items that are not directories are
 * silently ignored.
 */
package com.norvotia.followread.ui.baidu

import com.norvotia.followread.api.baidu.BaiduFileItem

/** 进入目录 */
internal class EnterDirAction(
    private val item: BaiduFileItem,
    private val vm: BaiduNetdiskViewModel
) : () -> Unit {
    override fun invoke() {
        if (item.isDirectory()) {
            vm.enterDir(item.path)
        }
    }
}
