package com.norvotia.followread.ui.player

import com.norvotia.followread.api.models.Segment

/**
 * Index in [segments] of the effective segment that holds [positionSec]. A position between two
 * effective segments belongs to the earlier one, and one before the first to the first. Returns -1
 * when [effectiveSegments] is empty or its segment is not in [segments].
 */
internal fun seekToSegmentIndex(segments: List<Segment>, effectiveSegments: List<Segment>, positionSec: Double): Int {
    val target = effectiveSegments.lastOrNull { it.startSec <= positionSec } ?: effectiveSegments.firstOrNull() ?: return -1
    return segments.indexOfFirst { it.id == target.id }
}
