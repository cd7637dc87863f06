/*
 * Adapts triggerDeviceScan to a no-argument callback. It binds the scope, the context and the
 * three shared states that hold the scan-running flag, the status text and the discovered
 * receivers.
 */
package com.norvotia.followread.ui.cast

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TvDeviceScanAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val tvScanRunningState: MutableState<Boolean>,
    private val castStatusState: MutableState<String>,
    private val tvDevicesState: MutableState<List<TvReceiverDevice>>,
) : () -> Unit {
    override fun invoke() {
        triggerDeviceScan(
            scope = scope,
            context = context,
            tvScanRunningState = tvScanRunningState,
            castStatusState = castStatusState,
            tvDevicesState = tvDevicesState,
        )
    }
}
