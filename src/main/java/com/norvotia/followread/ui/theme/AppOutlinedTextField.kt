/*
 * Wraps Material3 OutlinedTextField, fixing the project's corner shape and defaulting to its soft
 * outlined colours, and forwards every other parameter unchanged. Callers can replace the colours
 * but not the shape, which always comes from FollowReadTextFieldDefaults.CornerShape. maxLines is
 * derived from singleLine, so passing singleLine = true alone gives one line, while an explicit
 * maxLines overrides it.
 */
package com.norvotia.followread.ui.theme

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

/**
 * 表单输入框：OutlinedTextField + [FollowReadTextFieldDefaults] 的圆角与配色。
 */
@Composable
fun AppOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    colors: TextFieldColors = FollowReadTextFieldDefaults.softOutlinedColors(),
) {
    // Parameters not exposed here, such as enabled, readOnly, leading and trailing icons and
    // keyboardActions, keep OutlinedTextField's own defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        shape = FollowReadTextFieldDefaults.CornerShape,
        colors = colors,
    )
}
