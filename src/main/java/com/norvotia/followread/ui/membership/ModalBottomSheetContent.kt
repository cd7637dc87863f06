package com.norvotia.followread.ui.membership

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norvotia.followread.api.ProductItem
import kotlin.jvm.internal.Lambda

/**
 * Content of the payment options bottom sheet for the given product.
 */
internal class ModalBottomSheetContent(
    private val product: ProductItem,
    private val showPaymentSheet: MutableState<Boolean>,
    private val viewModel: MembershipViewModel,
    private val context: Context
) : Lambda<Unit>(3),
    Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        modalBottomSheet: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // When the change flags show nothing relevant changed and the composer allows skipping,
        // the body is not re-run and the previous output stays.
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -701986676,
                    changed,
                    -1,
                    "com.norvotia.followread.ui.membership.MembershipScreen.<anonymous>.<anonymous>.<anonymous> (MembershipScreen.kt:654)"
                )
            }
            // The dismiss handler is created once and kept across recompositions
            composer.startReplaceableGroup(449014705)
            // Only the first composition builds the handler, so it keeps the showPaymentSheet
            // state given then; a different state object passed later is ignored.
            var dismissHandler = composer.rememberedValue()
            if (dismissHandler === Composer.Empty) {
                dismissHandler = DismissPaymentSheet(this.showPaymentSheet)
                composer.updateRememberedValue(dismissHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val onDismissRequest = dismissHandler as Function0<Unit>
            composer.endReplaceableGroup()
            // Unlike the dismiss handler, PaymentOptionChosen is rebuilt on every recomposition.
            MembershipScreenKt.PaymentOptionsBottomSheet(
                this.product,
                onDismissRequest,
                PaymentOptionChosen(
                    this.viewModel,
                    this.context,
                    this.product,
                    this.showPaymentSheet
                ),
                composer,
                48
            )
            // Closes the trace section opened above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
