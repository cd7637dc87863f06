/*
 * Turns a count of remaining import seconds into readable Chinese text, and builds the import
 * requirements text, where only a member flag of true raises the per-file limit.
 */
package com.norvotia.followread.ui

/** 剩余秒数 → 可读时长 */
fun formatImportRemainingSecondsDisplay(sec: Int): String {
    if (sec <= 0) return "0"
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    // Only the two largest units are shown. For example, 3725 gives h=1 and m=2, so the result is
    // "1小时2分" and the 5 seconds are dropped. 125 gives "2分5秒".
    return when {
        h > 0 -> "${h}小时${m}分"
        m > 0 -> "${m}分${s}秒"
        else -> "${s}秒"
    }
}

/** 单条素材时长上限（分钟）：会员 30 分钟，否则 10 分钟。 */
fun effectiveSingleFileMaxMinutes(isMember: Boolean?): Int =
    if (isMember == true) 30 else 10

fun importSingleFileDurationHintLine(isMember: Boolean?): String {
    val m = effectiveSingleFileMaxMinutes(isMember)
    val memberHint = if (isMember == true && m >= 30) {
        "（在期会员）"
    } else {
        ""
    }
    return "单条素材最多 $m 分钟$memberHint。"
}

fun importUploadRequirementsDialogBody(isMember: Boolean?): String =
    "1. 请使用你合法拥有、有权传播的正版音视频，勿上传侵权或盗版内容。\n" +
        importSingleFileDurationHintLine(isMember).let { "2. $it" } +
        "\n3. 支持常见视频/音频格式；在「设置」中可开启仅 Wi-Fi 下导入，避免移动流量。"
