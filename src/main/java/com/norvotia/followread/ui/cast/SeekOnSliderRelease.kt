package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

/**
 * "sliderOnValueChangeFinished" ブロック用の callback。
 * Slider のドラッグ終了時に呼ばれる `onValueChangeFinished`。ここで初めて
 * TV への実際の seek 送信を行う。
 *
 * Compose の Slider は `onValueChange` (途中経過のライブ表示) と
 * `onValueChangeFinished` (ドラッグ終了確定) の 2 種類のコールバックを持つ:
 * - `onValueChange`: ドラッグ中の連続値を反映するのみ
 * - `onValueChangeFinished`: ドラッグ終了時に 1 度だけ呼ばれる
 *
 * 本ブロックでは、総再生時間が分かっている (`totalDurationSec > 0`) 場合に
 * slider の値をミリ秒のシーク位置に変換して `onSeekTv` に渡し、
 * 最後に `sliderDragging` フラグを false に戻す。
 *
 * 時間複雑度: O(1) per release
 * エラー処理: 本 invoke は throw しない (シーク位置は `coerceIn` で
 * 0..総再生時間 (ms) に clamp)
 */
internal class SeekOnSliderRelease(
    private val totalDurationSec: Double,
    private val onSeekTv: (Long) -> Unit,
    private val sliderValue: MutableState<Float>,
    private val sliderDragging: MutableState<Boolean>
) {
    operator fun invoke() {
        // With an unknown or zero duration no seek is sent, but dragging is still cleared below.
        if (totalDurationSec > 0.0) {
            // Example: 0.25 of a 200 s track gives 50000 ms. The clamp keeps the result within
            // 0..200000.
            val targetMs = (sliderValue.value.toDouble() * totalDurationSec * 1000.0)
                .toLong()
                .coerceIn(0, (totalDurationSec * 1000.0).toLong())
            onSeekTv(targetMs)
        }
        // Runs on every path so TV sync resumes even when no seek was sent.
        sliderDragging.value = false
    }
}
