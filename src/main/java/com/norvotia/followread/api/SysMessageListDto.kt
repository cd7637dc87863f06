/*
 * List of system messages plus an unread count, defaulting to an empty list and zero.
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class SysMessageListDto(
    @SerializedName("items") val items: List<SysMessageItemDto> = emptyList(),
    @SerializedName("unreadCount") val unreadCount: Int = 0,
)
