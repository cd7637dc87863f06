package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

/**
 * "TV スライダー同期" ブロック用の named suspend lambda。
 *
 * ユーザーがスライダーをドラッグしていない間 (`sliderDragging.value == false`) だけ、
 * TV 側の再生位置 `tvProgress` (fraction 0..1) を `sliderValue` に反映する。
 * ドラッグ中は何もしないので、ドラッグ結果が上書きされることはない。
 *
 * 入力: なし。
 *
 * 出力: なし (副作用として `sliderValue.value` の更新)。
 */
internal class TvSliderSyncAction(
    private val tvProgress: Float,
    private val sliderDragging: MutableState<Boolean>,
    private val sliderValue: MutableState<Float>,
) {
    suspend operator fun invoke() {
        // Skipped while the user is dragging, so a TV progress update never overwrites the slider
        // position they are moving.
        if (!sliderDragging.value) {
            sliderValue.value = tvProgress
        }
    }
}
