/*
 * Lays out the illustration button's row content: a 20dp camera icon, a 6dp gap, then a label that
 * depends on whether the sentence already has a picture.
 */
package com.norvotia.followread.ui.player

import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 配图按钮内容：图标 + 文案（已有配图时显示“更换”） */
@Composable
internal fun RowScope.IllustrationButtonContent(currentImageUri: Uri?) {
    Icon(
        Icons.Filled.CameraAlt,
        contentDescription = "配图",
        modifier = Modifier.size(20.dp)
    )
    Spacer(Modifier.width(6.dp))
    // A null URI means the sentence has no picture yet, so the label offers to add one; any
    // non-null URI switches it to the replace wording.
    Text(
        if (currentImageUri == null) "本句配图（拍照/相册）" else "更换配图（拍照/相册）",
        style = MaterialTheme.typography.titleSmall
    )
}
