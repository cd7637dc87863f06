/*
 * Checks feedback input, uploads it as a multipart request and publishes the outcome as a
 * FeedbackSubmitState flow. submit validates on the calling thread and marks the state as in
 * progress. It then launches a coroutine that builds the parts, reads any picked image on the IO
 * dispatcher and calls the API. Any exception on that path becomes the error message.
 */
package com.norvotia.followread.ui.feedback

import android.app.Application
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.buildApiErrorMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class FeedbackViewModel(
    private val application: Application,
    private val api: ApiService
) : ViewModel() {

    /**
     * Only this class writes the state, and each change replaces it through copy.
     */
    private val _submitState = MutableStateFlow(FeedbackSubmitState())
    val submitState: StateFlow<FeedbackSubmitState> = _submitState.asStateFlow()

    fun submit(content: String, contact: String, imageUri: Uri?) {
        val trimmedContent = content.trim()
        // A failed check sets only errorMessage and returns, so inProgress and any earlier
        // successMessage stay as they were.
        if (trimmedContent.isBlank()) {
            _submitState.value = _submitState.value.copy(errorMessage = "请填写问题和意见")
            return
        }
        // The length is counted in UTF-16 chars of the trimmed text, so surrounding whitespace
        // does not count toward 2000.
        if (trimmedContent.length > 2000) {
            _submitState.value = _submitState.value.copy(errorMessage = "问题和意见内容太长，请控制在 2000 字以内")
            return
        }
        // The contact is checked and sent untrimmed, so its spaces count toward the 200 limit.
        if (contact.length > 200) {
            _submitState.value = _submitState.value.copy(errorMessage = "联系方式长度过长，请控制在 200 字以内")
            return
        }

        _submitState.value = _submitState.value.copy(
            inProgress = true,
            successMessage = null,
            errorMessage = null
        )
        // Work below runs inside runCatching, so an exception here, including the image-size one,
        // ends in onFailure instead of crashing.
        viewModelScope.launch {
            runCatching {
                val contentBody = trimmedContent.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())
                // A contact made only of whitespace is sent as an empty string.
                val contactBody = contact.ifBlank { "" }.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())
                val imagePart = imageUri?.let { uri ->
                    withContext(Dispatchers.IO) {
                        // If the resolver returns no stream, imagePart becomes null and the
                        // feedback is sent without an image.
                        application.contentResolver.openInputStream(uri)?.use { input ->
                            val bytes = input.readBytes()
                            // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. The whole file is
                            // read into memory before this check.
                            val maxBytes = 5L * 1024L * 1024L
                            if (bytes.size > maxBytes) {
                                throw IllegalArgumentException("图片过大，请选择不超过 5MB 的图片")
                            }
                            val requestBody = bytes.toRequestBody("image/*".toMediaTypeOrNull())
                            MultipartBody.Part.createFormData("image", "image.jpg", requestBody)
                        }
                    }
                }
                val response = api.submitFeedback(
                    contentBody,
                    contactBody,
                    imagePart
                )
                // An HTTP error, a missing body and a nonzero code each throw, so all three are
                // reported through onFailure.
                if (!response.isSuccessful) {
                    throw IllegalStateException(buildApiErrorMessage(response, "提交失败"))
                }
                val body = response.body() ?: throw IllegalStateException("提交失败")
                // The server's message is used when it has one, and otherwise a generic failure
                // text.
                if (body.code != 0) throw IllegalStateException(body.message ?: "提交失败")
            }.onSuccess {
                // Success clears any error left from an earlier attempt.
                _submitState.value = _submitState.value.copy(
                    inProgress = false,
                    successMessage = "提交成功，感谢你的反馈",
                    errorMessage = null
                )
            }.onFailure { e ->
                _submitState.value = _submitState.value.copy(
                    inProgress = false,
                    successMessage = null,
                    errorMessage = e.message ?: "提交失败，请稍后重试"
                )
            }
        }
    }

    /**
     * Clears both messages but leaves inProgress unchanged, so a running submission stays marked.
     */
    fun clearSubmitMessage() {
        _submitState.value = _submitState.value.copy(
            successMessage = null,
            errorMessage = null
        )
    }
}
