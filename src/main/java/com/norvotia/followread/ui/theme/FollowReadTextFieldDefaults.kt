/*
 * Supplies the shared look for outlined form fields: a fixed 10dp corner shape and a color set
 * built from AppVisualTokens. The fill stays the same across the focused, unfocused, disabled and
 * error states. A border shows only on focus or error. Retuning a token in AppVisualTokens changes
 * every field that uses these defaults.
 */
package com.norvotia.followread.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 表单输入框：浅色填充 + 主题色聚焦描边，未聚焦时无描边。
 */
object FollowReadTextFieldDefaults {
    val CornerShape: RoundedCornerShape = RoundedCornerShape(10.dp)

    /**
     * @param containerColor 各状态下的填充色，默认 [AppVisualTokens.pageBackground]
     */
    @Composable
    fun softOutlinedColors(
        containerColor: Color = AppVisualTokens.pageBackground,
    ): TextFieldColors {
        // These are read once into locals. The focused border and focused label share primary, and
        // the cursor reads the same token directly.
        val primary = AppVisualTokens.primary
        val placeholder = AppVisualTokens.caption
        val labelN = AppVisualTokens.heading
        // Unfocused and disabled borders are transparent, so an idle field is marked out only by
        // its fill. If containerColor matches the surface behind the field, it shows no edge until
        // focused. In the error state, text, cursor, border, label and supporting text switch to
        // danger, but the placeholder stays caption.
        return OutlinedTextFieldDefaults.colors(
            focusedTextColor = labelN,
            unfocusedTextColor = labelN,
            disabledTextColor = AppVisualTokens.caption,
            errorTextColor = AppVisualTokens.danger,
            focusedContainerColor = containerColor,
            unfocusedContainerColor = containerColor,
            disabledContainerColor = containerColor,
            errorContainerColor = containerColor,
            cursorColor = AppVisualTokens.primary,
            errorCursorColor = AppVisualTokens.danger,
            focusedBorderColor = primary,
            unfocusedBorderColor = Color.Transparent,
            disabledBorderColor = Color.Transparent,
            errorBorderColor = AppVisualTokens.danger,
            focusedLabelColor = primary,
            focusedPlaceholderColor = placeholder,
            unfocusedPlaceholderColor = placeholder,
            disabledPlaceholderColor = AppVisualTokens.caption,
            errorPlaceholderColor = AppVisualTokens.caption,
            focusedSupportingTextColor = AppVisualTokens.caption,
            unfocusedSupportingTextColor = AppVisualTokens.caption,
            errorSupportingTextColor = AppVisualTokens.danger,
            unfocusedLabelColor = AppVisualTokens.body,
            disabledLabelColor = AppVisualTokens.caption,
            errorLabelColor = AppVisualTokens.danger,
        )
    }
}
