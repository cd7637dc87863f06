package com.norvotia.followread.ui.resources

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norvotia.followread.ui.theme.AppVisualTokens

/** Colours of the featured theme card and type sections, taken from [AppVisualTokens]. */
internal object UiTokens {
    object Surface {
        val Brand = AppVisualTokens.primary
        val Paper = Color.White
    }

    object Text {
        val Primary = AppVisualTokens.heading
        /** Secondary text on [Surface.Brand]. */
        val InverseMuted = Color.White.copy(alpha = 0.8f)
    }
}

/** Text styles of the featured theme card and type sections. */
internal object AppFontStyles {
    val headline = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
    val title = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val bodyMd = TextStyle(fontSize = 13.sp, lineHeight = 19.sp)
}
