/*
 * Reads a segment's end time in seconds, which may be null.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

/** 取分段的结束时间（秒）。 */
private object PlayerAreaSegmentEndSec : (Segment) -> Double? {
    override fun invoke(s: Segment): Double? = s.endSec
}
