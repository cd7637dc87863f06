/*
 * Compares two local segment entities by their seq field alone, ignoring all other fields.
 */
package com.norvotia.followread.data

import com.norvotia.followread.data.local.LocalSegmentEntity

/** Orders segments by ascending seq. */
internal class SegmentSeqComparator : Comparator<LocalSegmentEntity> {
    /**
     * Equal seq values return 0, so their relative order depends on the sort that uses this
     * comparator.
     */
    override fun compare(a: LocalSegmentEntity, b: LocalSegmentEntity): Int =
        a.seq.compareTo(b.seq)
}
