/*
 * Suspends on session.seek for the given millisecond position; any exception is caught and its
 * message is written to castStatus instead of propagating.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class SeekTvSessionTask(
    private val session: TvCastSession,
    private val ms: Long,
    private val castStatus: MutableState<String>,
) {

    suspend fun run() {
        runCatching {
            session.seek(ms)
        }.onFailure { e ->
            castStatus.value = "TV 跳转失败：${e.message}"
        }
    }
}
