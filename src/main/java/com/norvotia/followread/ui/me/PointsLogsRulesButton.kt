/*
 * Row content that shows a text button labelled with the exchange rules title and calls
 * onOpenRules when tapped. The button's content color is set to white. The RowScope argument is
 * accepted but not used.
 */
package com.norvotia.followread.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.norvotia.followread.R

private class PointsLogsRulesButton(
    private val onOpenRules: () -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        TextButton(
            onClick = onOpenRules,
            colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
        ) { Text(stringResource(R.string.points_exchange_rules_title)) }
    }
}
