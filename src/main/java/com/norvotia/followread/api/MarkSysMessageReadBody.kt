/*
 * Wraps a list of Long ids, serialized by Gson under the key "ids".
 */
package com.norvotia.followread.api

import com.google.gson.annotations.SerializedName

data class MarkSysMessageReadBody(@SerializedName("ids") val ids: List<Long>)
