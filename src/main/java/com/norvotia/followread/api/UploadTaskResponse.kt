/*
 * Pairs a task identifier string with a Material value in one object.
 */
package com.norvotia.followread.api

import com.norvotia.followread.api.models.Material

data class UploadTaskResponse(
    val taskId: String,
    val material: Material,
)
