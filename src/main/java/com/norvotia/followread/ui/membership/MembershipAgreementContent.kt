/*
 * Draws the membership purchase button and the terms-agreement row as a class whose composable
 * invoke emits both inside one padded column. State is shared through the holders passed in:
 * agreedToTerms is read by the checkbox and handed to the purchase, toggle and row actions, while
 * showPaymentSheet goes to the purchase action and is the same kind of flag the close and dismiss
 * actions reset. The button reads uiState on each recomposition to lock itself while purchasing is
 * true.
 */
package com.norvotia.followread.ui.membership

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvotia.followread.api.ProductItem

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the UI needs as constructor values, so a new instance is needed whenever the
 * selected product or the CTA texts change.
 */
class MembershipAgreementContent(
    private val selectedProduct: ProductItem?,
    private val scope: CoroutineScope,
    private val agreedToTerms: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val showPaymentSheet: MutableState<Boolean>,
    private val uiState: State<MembershipUiState>,
    private val ctaTitle: String,
    private val ctaSubtitle: String,
    private val onMembershipAgreement: () -> Unit,
    private val onPrivacyPolicy: () -> Unit
) {
    /**
     * Must be called from a composable context; it emits one Column and returns nothing.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // Built from the same agreement flag, snackbar host and sheet flag as the rest of the
            // UI, so it sees the checkbox state as it is at the moment of the tap.
            val purchaseClickAction = purchaseClickAction(
                scope = scope,
                selectedProduct = selectedProduct,
                agreedToTerms = agreedToTerms,
                snackbarHostState = snackbarHostState,
                showPaymentSheet = showPaymentSheet
            )
            // Enabled only when a product is chosen and no purchase is in progress, e.g. null
            // product or purchasing = true both grey it out.
            Button(
                onClick = purchaseClickAction,
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedProduct != null && !uiState.value.purchasing
            ) {
                PurchaseCtaContent(
                    title = ctaTitle,
                    subtitle = ctaSubtitle
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Remembered without keys, so the checkbox keeps the callback created on the first
                // composition.
                val toggleAction = remember { agreementToggle(agreedToTerms) }
                Checkbox(
                    checked = agreedToTerms.value,
                    onCheckedChange = toggleAction,
                    colors = CheckboxDefaults.colors(
                        checkedColor = MaterialTheme.colorScheme.primary,
                        uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                    )
                )
                // Lets a tap on the plain sentence text toggle the agreement as well, not just the
                // checkbox itself.
                val rowAction = remember { agreementRowAction(agreedToTerms) }
                Row(
                    modifier = Modifier.clickable(onClick = rowAction),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("我已阅读并同意", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(modifier = Modifier.width(4.dp))
                    // Has its own clickable, so a tap on the agreement title opens it through
                    // onMembershipAgreement instead of reaching the row's toggle action.
                    Text(
                        text = "《会员服务协议》",
                        modifier = Modifier.clickable { onMembershipAgreement() },
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text("和", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(modifier = Modifier.width(4.dp))
                    // Likewise routes taps on the privacy policy title to onPrivacyPolicy rather
                    // than the row action.
                    Text(
                        text = "《隐私政策》",
                        modifier = Modifier.clickable { onPrivacyPolicy() },
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

        }
    }
}
