package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

/**
 * "TV スライダー dragStart" ブロック用の named lambda。
 * `Slider` の `onValueChange` から呼ばれ、現在の slider 表示値 (fraction 0..1) を
 * 更新し、`sliderDragging` を `true` にする。
 * `sliderDragging == true` の間は TV 位置の同期 (`TvSliderSyncAction`) が
 * sliderValue に触れない。
 *
 * `SeekOnSliderRelease` と組み合わせた流れ:
 * - `onValueChange` → 本ロジックで dragging を `true`
 * - drag 終了 → `onValueChangeFinished` が `SeekOnSliderRelease` を起動し、
 *   TV へ seek を送って dragging を `false` に戻す
 *
 * 使用例:
 * ```
 * Slider(
 *     value = sliderValue.value,
 *     onValueChange = TvSliderDragStart(sliderValue, sliderDragging),
 *     onValueChangeFinished = SeekOnSliderRelease(
 *         totalDurationSec, onSeekTv, sliderValue, sliderDragging,
 *     ),
 * )
 * ```
 *
 * 時間複雑度 O(1): 2 つの mutableState slot 書き込み。
 *
 * エラー処理: throw なし。
 */
internal class TvSliderDragStart(
    private val sliderValue: MutableState<Float>,
    private val sliderDragging: MutableState<Boolean>
) {
    /**
     * Called on every drag step. Setting dragging to true holds off TvSliderSyncAction until
     * SeekOnSliderRelease clears the flag.
     */
    operator fun invoke(value: Float) {
        sliderValue.value = value
        sliderDragging.value = true
    }
}
