/*
 * Uploads a local file, sent as image/jpeg in a multipart form field named "file", on the IO
 * dispatcher, and reports HTTP errors, empty bodies and thrown exceptions as a failed Result
 * rather than throwing.
 */
package com.norvotia.followread.data

import com.norvotia.followread.api.buildApiErrorMessage
import com.norvotia.followread.api.models.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

suspend fun AuthRepository.uploadAvatar(file: File): Result<User> = withContext(Dispatchers.IO) {
    runCatching {
        val request = file.asRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("file", file.name, request)
        val response = api.uploadAvatar(part)
        if (!response.isSuccessful) {
            error(response.buildApiErrorMessage("上传头像失败"))
        }
        val body = response.body() ?: error("Empty response")
        // A success flag with null data also fails here, so a successful Result always holds a
        // non-null User.
        if (!body.isSuccess || body.data == null) {
            error(body.message ?: "上传头像失败")
        }
        body.data
    }
}
