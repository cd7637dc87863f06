package com.norvotia.followread.ui.player

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

/** One line of text, at most [maxWidth] wide, that scrolls sideways when it does not fit. */
@Composable
fun MarqueeText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle,
    color: Color,
    textAlign: TextAlign,
    maxWidth: Dp
) {
    Text(
        text,
        modifier = modifier
            .widthIn(max = maxWidth)
            .basicMarquee(iterations = Int.MAX_VALUE),
        color = color,
        style = style,
        textAlign = textAlign,
        maxLines = 1
    )
}
