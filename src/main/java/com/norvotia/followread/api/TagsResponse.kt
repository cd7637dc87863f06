package com.norvotia.followread.api

import com.norvotia.followread.api.models.Tag

/** 标签列表 */
data class TagsResponse(val items: List<Tag>)
