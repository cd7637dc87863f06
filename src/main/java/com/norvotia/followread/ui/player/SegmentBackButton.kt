/*
 * Draws a back-arrow icon button whose click cancels the pending segment adjustment on the view
 * model before running the supplied back callback.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Because it implements a composable lambda type, an instance can be passed wherever a composable
 * slot is expected.
 */
internal class SegmentBackButton(
    private val viewModel: SegmentAdjustmentViewModel,
    private val onBack: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        IconButton(content = {
            Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
        }, onClick = {
            viewModel.cancelAdjustment()
            onBack()
        })
    }
}
