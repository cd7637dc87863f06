/*
 * Suspending pass-through that records the coach marks as seen in SegmentAdjustmentGuideStore.
 */
package com.norvotia.followread.ui.player

import android.content.Context
import com.norvotia.followread.data.SegmentAdjustmentGuideStore

internal suspend fun markCoachMarksSeen(context: Context) {
    SegmentAdjustmentGuideStore.markCoachMarksSeen(context)
}
