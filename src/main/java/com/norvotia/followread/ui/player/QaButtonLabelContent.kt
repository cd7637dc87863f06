/*
 * Shows the given Q&A button label as plain Material 3 text.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun QaButtonLabelContent(qaButtonLabel: String) { Text(qaButtonLabel)
}
