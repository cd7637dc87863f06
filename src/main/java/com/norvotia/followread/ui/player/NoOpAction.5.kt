package com.norvotia.followread.ui.player

/** 空操作 action */
internal object NoOpAction : () -> Unit {
    /**
     * One shared instance for callbacks that must exist but do nothing.
     */
    override fun invoke() {}
}
