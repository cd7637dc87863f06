package com.norvotia.followread.ui.cast

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * "上一句ボタン pressed-scale layer" ブロック用の named lambda。
 * prev IconButton の `Modifier.graphicsLayer { ... }` 本体をラップし、
 * `prevScale` の値を X/Y 両方の scale に設定する。
 *
 * 使用例:
 * ```
 * IconButton(
 *     modifier = Modifier.graphicsLayer(
 *         PrevScaleLayerBlock(prevScale)::invoke,
 *     ),
 *     ...
 * ) { Icon(...) }
 * ```
 *
 * 時間複雑度: O(1)
 * エラー処理: throw なし
 */
internal class PrevScaleLayerBlock(private val prevScale: State<Float>) {
    operator fun invoke(scope: GraphicsLayerScope) {
        // Both axes take the same value, so the button scales evenly around its default center
        // origin.
        scope.scaleX = prevScale.value
        scope.scaleY = prevScale.value
    }
}
