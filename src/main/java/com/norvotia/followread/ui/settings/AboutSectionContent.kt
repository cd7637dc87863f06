/*
 * Renders the about block of the settings screen straight into the caller's Column: a
 * current-version label, a check-update row, and the filing number lines. It keeps no state of its
 * own. The update check goes back to the caller through onCheckUpdate. The Context passed in is
 * used only by the two clickable filing texts, which both call openMiitBeian with it.
 */
package com.norvotia.followread.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvotia.followread.R
import com.norvotia.followread.ui.theme.AppVisualTokens

/**
 * As a ColumnScope extension, its items stack directly in the caller's Column, after whatever the
 * caller placed before it.
 */
@Composable
internal fun ColumnScope.AboutSectionContent(
    onCheckUpdate: () -> Unit,
    currentVersionLabel: String,
    context: Context,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label column the Row's remaining width, so a long version label
        // wraps instead of pushing past the edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("当前版本", color = AppVisualTokens.heading, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(2.dp))
            Text(currentVersionLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    Spacer(Modifier.height(6.dp))
    // The check itself is handed to onCheckUpdate; this composable shows no result of it.
    SettingsNavRow("检查更新", "从服务器获取最新版本信息", onCheckUpdate)
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(R.string.app_filing_number_label),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(4.dp))
    // The filing number and the query line below share the same click action, so tapping either
    // one opens the same target. Padding placed after clickable enlarges the tappable area.
    Text(
        stringResource(R.string.app_icp_filing_number),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .clickable(onClick = { openMiitBeian(context) })
            .padding(vertical = 2.dp),
    )
    Spacer(Modifier.height(2.dp))
    Text(
        stringResource(R.string.app_filing_miit_query),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
            .clickable(onClick = { openMiitBeian(context) })
            .padding(vertical = 2.dp),
    )
}
