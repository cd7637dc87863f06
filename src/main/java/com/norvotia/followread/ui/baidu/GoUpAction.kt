/*
 * Callback that forwards to the view model's goUp on each invocation.
 */
package com.norvotia.followread.ui.baidu

internal class GoUpAction(private val vm: BaiduNetdiskViewModel) : () -> Unit {
    override fun invoke() { vm.goUp() }
}
