/*
 * Groups four compile-time string constants under one object, each with a distinct value.
 */
package com.norvotia.followread.data

object PlaybackSettingsScope {
    const val FOLLOW_ALONG = "follow_along"
    const val SEGMENT_ADJUSTMENT = "segment_adjustment"
    const val DUBBING = "dubbing"
    const val FOLLOW_READ = "follow_read"
}
