/*
 * Holds one process-wide import status as an immutable UiState inside a StateFlow that observers
 * can collect. Callers move it through stages: beginPipeline starts the client stage, updateClient
 * refreshes progress and text, markUploadedAwaitingServer switches to the processing text, and
 * markFailed or markCompletedAndClear ends the run. Every step replaces the whole value at once,
 * so an observer never sees a half-updated state. Each transition is logged under the import-flow
 * tag.
 */
package com.norvotia.followread.importsession

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用内「素材导入」状态。
 *
 * 阶段约定（失败沿用 [failedPublicId] / [failedMessage]）：
 * - 进入 [beginPipeline]：[DISPLAY_CLIENT_IMPORTING] = 「导入中…」
 * - [updateClient] 写入客户端进度与文案
 */
object MaterialImportSession {

    const val DISPLAY_CLIENT_IMPORTING = "导入中…"
    const val DISPLAY_PROCESSING = "处理中…"

    data class UiState(
        val activePublicId: String? = null,
        val titleHint: String? = null,
        /** 客户端上传进度 0f..1f；null 表示无上传阶段或已离开上传 */
        val clientProgress: Float? = null,
        val clientMessage: String? = null,
        /** 上传成功后、等待服务端处理完成 */
        val serverProcessingMessage: String? = null,
        val failedPublicId: String? = null,
        val failedMessage: String? = null,
    ) {
        /**
         * The state is active while a client or server message is shown or a failure id is
         * recorded; an id or title alone does not count, so a freshly reset state is inactive.
         */
        val isActive: Boolean
            get() = clientMessage != null || serverProcessingMessage != null || failedPublicId != null

        /** 当前跟踪的 publicId；无活动项时取失败项 */
        val trackingPublicId: String?
            get() = activePublicId ?: failedPublicId

        /** 是否处于「导入中 / 处理中」阶段 */
        val isImportingOrProcessing: Boolean
            get() = clientMessage != null || serverProcessingMessage != null
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun reset() {
        ImportFlowLog.d("session reset()")
        _state.value = UiState()
    }

    /** 开始一条导入链路：清空失败，进入「导入中…」 */
    fun beginPipeline(titleHint: String? = null) {
        ImportFlowLog.d("session beginPipeline titleHint=$titleHint")
        // A new UiState is built instead of copying the old one, so the previous run's id, failure
        // and server message are all dropped.
        _state.value = UiState(
            titleHint = titleHint,
            clientMessage = DISPLAY_CLIENT_IMPORTING,
            clientProgress = null,
        )
    }

    /**
     * 更新客户端阶段（上传进度或非进度文案）。
     * @param message 要展示的文案
     */
    fun updateClient(
        publicId: String?,
        title: String?,
        progress: Float?,
        message: String?,
    ) {
        val prev = _state.value
        val nextActive = publicId ?: prev.activePublicId
        val nextTitle = title ?: prev.titleHint
        val progChanged = progress != prev.clientProgress
        // For example, a move from 0.30 to 0.55 differs by 0.25 and is logged, while 0.30 to 0.45
        // is not logged unless the message, id or title also changed.
        val progJump = progress != null && prev.clientProgress != null &&
            kotlin.math.abs(progress - prev.clientProgress!!) >= 0.20f
        val msgChanged = message != prev.clientMessage
        val idChanged = nextActive != prev.activePublicId
        val titleChanged = nextTitle != prev.titleHint
        // 进度只在较大跳变或从/到 null 时记录日志
        if (msgChanged || idChanged || titleChanged ||
            progChanged && (progJump || progress == null || prev.clientProgress == null)
        ) {
            ImportFlowLog.d(
                "session updateClient pid=${publicId}→${nextActive} progress=$progress msg=$message " +
                        "(was active=${prev.activePublicId})",
            )
        }
        // Progress and message are taken exactly as passed, so null clears them, while a null id
        // or title keeps the earlier value; server and failure fields are wiped, so calling this
        // after the processing or failed stage returns the session to the client stage.
        _state.value = prev.copy(
            activePublicId = publicId ?: prev.activePublicId,
            titleHint = title ?: prev.titleHint,
            clientProgress = progress,
            clientMessage = message,
            serverProcessingMessage = null,
            failedPublicId = null,
            failedMessage = null,
        )
    }

    /** 上传已完成，等待服务端处理 */
    fun markUploadedAwaitingServer(publicId: String) {
        ImportFlowLog.d("session markUploadedAwaitingServer publicId=$publicId")
        // The title hint is kept, and the client fields are cleared so only the processing text
        // remains.
        _state.value = _state.value.copy(
            activePublicId = publicId,
            clientMessage = null,
            clientProgress = null,
            serverProcessingMessage = DISPLAY_PROCESSING,
            failedPublicId = null,
            failedMessage = null,
        )
    }

    fun markFailed(publicId: String?, message: String?) {
        val prev = _state.value
        val pid = publicId ?: prev.activePublicId
        ImportFlowLog.d("session markFailed pid=$pid msg=$message")
        // If both publicId and the active id are null, failedPublicId stays null and isActive
        // becomes false even though failedMessage is set.
        _state.value = prev.copy(
            activePublicId = pid ?: prev.activePublicId,
            clientMessage = null,
            clientProgress = null,
            serverProcessingMessage = null,
            failedPublicId = pid,
            failedMessage = message,
        )
    }

    /** 本轮链路成功结束：清空状态 */
    fun markCompletedAndClear() {
        ImportFlowLog.d("session markCompletedAndClear → reset")
        // Success uses the same path as reset, so the state returns to all defaults.
        reset()
    }
}
