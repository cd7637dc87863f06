/*
 * Wraps a list of tag name strings in a single object.
 */
package com.norvotia.followread.api

data class UpdateTagsBody(
    val names: List<String>,
)
