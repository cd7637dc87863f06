/*
 * Holds only the unread system message count, defaulting to zero.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class SysMessageUnreadDto(
    @SerializedName("unreadCount") val unreadCount: Int = 0,
)
