@file:JvmName("MaterialKt")

package com.norvotia.followread.api.models

/**
 * 后端导入是否已完成。
 *
 * `importStatus` 为 `completed` 或 `importStage` 为 `core_done`（均忽略首尾空白与大小写），
 * 任一成立即视作"后端已 ready"。
 */
fun Material.isBackendImportPipelineDone(): Boolean {
    // A missing status becomes an empty string, which never matches. For example, " Completed "
    // still counts as done.
    val st = importStatus?.trim()?.lowercase() ?: ""
    val stage = importStage?.trim()?.lowercase() ?: ""
    // 任一信号为真即视为后端导入已完成
    return st == "completed" || stage == "core_done"
}

/**
 * 素材是否已可进入跟读：后端导入管线已完成（含 `core_done`）。
 */
fun Material.canEnterFollowRead(): Boolean {
    return isBackendImportPipelineDone()
}

/**
 * 是否用户上传或百度导入的素材：`source` 为 `user_upload` 或 `baidu_import`。
 */
fun Material.isUserContent(): Boolean =
    source == "user_upload" || source == "baidu_import"

/**
 * 返回非空白的 publicId，缺失或为空白时抛出 [IllegalStateException]。
 */
fun Material.requirePublicId(): String = publicId?.takeIf { it.isNotBlank() }
    ?: throw IllegalStateException("素材 publicId 缺失")
