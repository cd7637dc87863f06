/*
 * Import request: dlink, filename and size are required, while the other three fields default to
 * null.
 */
package com.norvotia.followread.api

data class ImportFromBaiduBody(
    val dlink: String,
    val filename: String,
    val size: Long,
    val fsId: Long? = null,
    val baiduAccessToken: String? = null,
    val copyrightConfirmed: Boolean? = null
)
