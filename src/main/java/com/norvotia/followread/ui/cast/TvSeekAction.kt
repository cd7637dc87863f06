package com.norvotia.followread.ui.cast

/**
 * "上一句 ボタン → TV seek" ブロック用の named suspendable callback。
 *
 * 使用例:
 * ```
 * TvSeekAction(
 *     tvCastSession = tvCastSession,
 *     targetMs = target,
 *     onCastStatus = onCastStatus,
 * )()
 * ```
 *
 * 時間複雑度 O(1): seek 1 回。
 *
 * エラー処理: seek で発生した Throwable を吸収し、`onCastStatus` に
 * メッセージとして伝える。
 */
internal class TvSeekAction(
    private val tvCastSession: TvCastSession,
    private val targetMs: Long,
    private val onCastStatus: (String) -> Unit
) {
    suspend operator fun invoke() {
        try {
            // Failures are reported through onCastStatus instead of thrown, so the calling
            // coroutine keeps running after a failed seek.
            tvCastSession.seek(targetMs)
        } catch (e: Throwable) {
            onCastStatus("TV 上一句失败：${e.message}")
        }
    }
}
