/*
 * Click handler that launches ToggleProficientTask in the given scope, handing over the segment
 * lists, view model, session, fallback display position and index state. It returns at once, and
 * each click starts its own task. That task reads the TV position and flips the proficiency flag
 * asynchronously.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.player.FollowReadViewModel

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class ToggleProficientOnClick(
    private val scope: CoroutineScope,
    private val segments: List<Segment>,
    private val followReadViewModel: FollowReadViewModel,
    private val session: TvCastSession,
    private val effectiveSegments: List<Segment>,
    private val tvRemoteDisplayPosSec: Double,
    private val castSegmentIndex: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        // tvRemoteDisplayPosSec is the value captured when this handler was built, not re-read at
        // click time.
        scope.launch(
            context = EmptyCoroutineContext,
            start = CoroutineStart.DEFAULT,
            block = {
                ToggleProficientTask(
                    segments,
                    followReadViewModel,
                    session,
                    effectiveSegments,
                    tvRemoteDisplayPosSec,
                    castSegmentIndex
                ).run()
            }
        )
    }
}
