/*
 * Maps navigation route strings to casting modes. fromRouteValue returns FOLLOW_READ for null and
 * for any unknown value, so "dub" gives FOLLOW_READ.
 */
package com.norvotia.followread.ui.cast

enum class TvCastSource(val routeValue: String) {
    FOLLOW_READ("follow_read"),
    FOLLOW_ALONG("follow_along"),
    DUBBING("dubbing");

    companion object {
        fun fromRouteValue(value: String?): TvCastSource {
            return when (value) {
                FOLLOW_ALONG.routeValue -> FOLLOW_ALONG
                DUBBING.routeValue -> DUBBING
                FOLLOW_READ.routeValue, null -> FOLLOW_READ
                else -> FOLLOW_READ
            }
        }
    }
}
