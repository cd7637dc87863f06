package com.norvotia.followread.ui.cast

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Play/Pause TV メインボタン" ブロック用の lambda 抽出。
 * `onClick` ハンドラ本体のロジックを named `invoke` 関数に移し、
 * UI レイヤ側は配線のみに残す。
 *
 * 使用例:
 * ```
 * onClick = TvPlayToggle(
 *     scope = scope,
 *     onSnapshotTvPosition = onSnapshotTvPosition,
 *     logTag = logTag,
 *     lastTvIsPlaying = lastTvIsPlaying,
 *     tvRemoteDisplayPosSec = tvRemoteDisplayPosSec,
 *     totalDurationSec = totalDurationSec,
 *     tvCastSession = tvCastSession,
 *     onLastTvIsPlaying = { lastTvIsPlaying = it },
 *     onCastStatus = onCastStatus,
 * )
 * ```
 *
 * 呼び出しごとに `scope.launch` を 1 回起動し、その中で位置の snapshot を取り、
 * ログを出してから `tvCastSession.pause/resume` を 1 回呼ぶ。
 * `onClick` 自体は launch するだけなので UI スレッドを block しない。
 *
 * エラー処理: 起動したコルーチン内で Throwable を catch し、
 * 失敗時に `onCastStatus` を invoke する。
 *
 * 入力:
 * - `lastTvIsPlaying`: `true` なら pause、`false`/null なら resume
 * - `tvRemoteDisplayPosSec`: log 出力用
 * - `totalDurationSec`: log 出力用
 *
 * 出力: void (副作用のみ)。
 */
internal class TvPlayToggle(
    private val scope: CoroutineScope,
    private val onSnapshotTvPosition: () -> Unit,
    private val logTag: String,
    private val lastTvIsPlaying: Boolean?,
    private val tvRemoteDisplayPosSec: Double,
    private val totalDurationSec: Double,
    private val tvCastSession: TvCastSession,
    private val onLastTvIsPlaying: (Boolean) -> Unit,
    private val onCastStatus: (String) -> Unit
) {
    /**
     * lastTvIsPlaying is the value captured when this object was built. Each click launches its
     * own coroutine.
     */
    operator fun invoke() {
        scope.launch {
            try {
                onSnapshotTvPosition()
                Log.i(
                    logTag,
                    "togglePlay click: lastTvIsPlaying=$lastTvIsPlaying, displayPosSec=$tvRemoteDisplayPosSec, totalSec=$totalDurationSec"
                )
                // null counts as not playing, so an unknown state always sends resume.
                if (lastTvIsPlaying == true) {
                    tvCastSession.pause()
                    // The flag changes only after the cast call returns. If pause or resume
                    // throws, the catch runs and the flag keeps its old value.
                    onLastTvIsPlaying(false)
                } else {
                    tvCastSession.resume()
                    onLastTvIsPlaying(true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                onCastStatus("TV 播放控制失败：${e.message}")
            }
        }
    }
}
