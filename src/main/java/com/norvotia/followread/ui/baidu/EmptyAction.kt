/*
 * Provides one shared no-op callback, so every use reuses a single instance.
 */
package com.norvotia.followread.ui.baidu

/** 空操作，避免重复创建 */
private object EmptyAction : () -> Unit {
    override fun invoke() { }
}
