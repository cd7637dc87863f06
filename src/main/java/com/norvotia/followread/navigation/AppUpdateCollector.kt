package com.norvotia.followread.navigation

import com.norvotia.followread.ui.appupdate.AppUpdateViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Triggers a forced app update each time the collected flow emits. */
internal class AppUpdateCollector(
    private val appUpdateVm: AppUpdateViewModel,
) : FlowCollector<Unit> {
    /**
     * The emitted value carries nothing, so every emission, repeats included, triggers the update.
     */
    override suspend fun emit(value: Unit) {
        appUpdateVm.triggerForcedByBizCode()
    }
}
