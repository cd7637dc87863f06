/*
 * Process-wide event source. Calling requestForceUpdateDialog pushes one Unit to every collector
 * of forceUpdateEvents.
 */
package com.norvotia.followread.ui.appupdate

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 全局触发**强制更新**对话框的事件源。
 */
object AppUpdateDialogCenter {
    private val _forceUpdateEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val forceUpdateEvents: SharedFlow<Unit> = _forceUpdateEvents.asSharedFlow()

    fun requestForceUpdateDialog() {
        // tryEmit never suspends. It has no replay, so the event is lost if nothing is collecting
        // yet.
        _forceUpdateEvents.tryEmit(Unit)
    }
}
