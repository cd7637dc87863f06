/*
 * Reads a sentence's start second, which may be null.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

internal object SegmentStartSecSelector : (Segment) -> Double? {
    override fun invoke(seg: Segment): Double? = seg.startSec
}
