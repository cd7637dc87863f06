/*
 * Extension filter used when listing netdisk directories.
 */
@file:JvmName("BaiduNetdiskViewModelKt")

package com.norvotia.followread.ui.baidu

import com.norvotia.followread.api.baidu.BaiduFileItem

/** 仅保留 MP4、MP3、WAV 扩展名的文件 */
internal fun BaiduFileItem.hasAllowedExtension(): Boolean {
    // The name is lowercased so that names like CLIP.MP4 also match.
    val n = serverFilename.lowercase()
    return n.endsWith(".mp4") || n.endsWith(".mp3") || n.endsWith(".wav")
}
