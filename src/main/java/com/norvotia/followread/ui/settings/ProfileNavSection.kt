/*
 * Composable section that draws one settings navigation row for the profile page and passes its
 * click to the supplied callback.
 */
package com.norvotia.followread.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 个人资料入口 */
private class ProfileNavSection(
    private val onProfileClick: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsNavRow(
            title = "个人资料",
            subtitle = "管理头像、昵称等账号信息",
            onClick = onProfileClick,
        )
    }
}
