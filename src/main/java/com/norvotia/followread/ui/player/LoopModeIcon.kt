package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Icon of a loop mode: article loop, sentence loop or favourite loop. */
@Composable
internal fun LoopModeIcon(mode: String, modifier: Modifier = Modifier) {
    when (mode) {
        "sentence" -> Icon(Icons.Filled.RepeatOne, contentDescription = "句循环", modifier = modifier)
        "favorite" -> Icon(Icons.Filled.Star, contentDescription = "收藏循环", modifier = modifier)
        else -> Icon(Icons.Filled.Repeat, contentDescription = "篇循环", modifier = modifier)
    }
}
