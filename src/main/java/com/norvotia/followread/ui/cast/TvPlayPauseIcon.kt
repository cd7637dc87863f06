package com.norvotia.followread.ui.cast

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * "TV 再生/停止 icon" ブロック用の named Composable。
 * PlayPause IconButton の `Icon(...)` 呼び出しをラップ。再生中なら Pause、
 * それ以外なら PlayArrow を白色で描画する。ボタンの `onClick` 側は
 * `TvPlayToggle(...)` が担当する。
 *
 * 時間複雑度: O(1) per recompose (描画 1 icon)。
 *
 * 入力:
 * - `lastTvIsPlaying`: 再生状態フラグ (null = 未定、false = 停止中
 *   で PlayArrow、true = 再生中で Pause)
 *
 * 出力: `Icon(...)` Composable 1 個、 `Icons.Filled.{Pause,PlayArrow}`
 * + `contentDescription` + 28dp + 白色。
 */
internal class TvPlayPauseIcon(private val lastTvIsPlaying: Boolean?) {
    @Composable
    operator fun invoke() {
        // null is drawn like false: PlayArrow with the play description. This matches
        // TvPlayToggle, which resumes when the state is null.
        Icon(
            if (lastTvIsPlaying == true) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (lastTvIsPlaying == true) "暂停" else "播放",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }
}
