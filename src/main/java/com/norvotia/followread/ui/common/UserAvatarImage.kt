/*
 * Draws a user avatar by handing source unchanged to Coil's AsyncImage as its model; the default
 * Crop scale fills the given bounds and cuts off what overflows.
 */
package com.norvotia.followread.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * 用户头像：source 为本地缓存文件或远程 URL。
 */
@Composable
fun UserAvatarImage(
    source: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    AsyncImage(
        model = source,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}
