/*
 * Renders one settlement-list row. It looks up the OpenDebtDoc at the given index, works out
 * whether that document is selected, and shows it in a full-width Card. The shared states for
 * selection, open documents, payment-dialog flags and the snackbar go to a SwipeToPaymentHandler,
 * which serves as the card's pointer-input handler, and some of them go to DocCardContent for the
 * card body.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to screen-level states rather than their values, so every row reads and writes
 * the same selection and dialog flags.
 */
class SettlementScreenItemContent(
    private val items: List<OpenDebtDoc>,
    private val coroutineScope: CoroutineScope,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    private val postSalePaymentFlow: MutableState<Boolean>,
    private val fromReportsSettlementFlow: MutableState<Boolean>,
    private val paymentDialogPaidPrefill: MutableState<String>,
    private val openDocs: MutableState<List<OpenDebtDoc>>,
    private val showPaymentDialog: MutableState<Boolean>,
    private val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    private val hadPaymentDialogSession: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; otherwise the lookup throws.
        val doc = items[index]
        // Operation type plus document number identifies a document; for example, type 1 with
        // number 42 gives the key (1, 42), which is matched against selectedDocs.
        val docKey = doc.operationType to doc.documentNumber
        // Reading selectedDocs.value here makes the row recompose when the selection set changes.
        val checked = selectedDocs.value.contains(docKey)
        val actualModifier = Modifier.fillMaxWidth()
        // The handler is rebuilt only when the scope or the doc changes, so the same row keeps one
        // instance across recompositions.
        val onPointerInput = remember(coroutineScope, doc) {
            SwipeToPaymentHandler(
                d = doc,
                scope = coroutineScope,
                postSalePaymentFlowState = postSalePaymentFlow,
                fromReportsSettlementFlowState = fromReportsSettlementFlow,
                paymentDialogPaidPrefillState = paymentDialogPaidPrefill,
                selectedDocsState = selectedDocs,
                openDocsState = openDocs,
                showPaymentDialogState = showPaymentDialog,
                postSaleHideListUntilPaymentDialogState = postSaleHideListUntilPaymentDialog,
                hadPaymentDialogSessionState = hadPaymentDialogSession,
                snackbarHostState = snackbarHostState,
            )
        }
        // pointerInput restarts its gesture block when the operation type, the document number or
        // the handler instance changes, so a reused row never keeps another document's handler.
        Card(
            modifier = actualModifier.pointerInput(doc.operationType, doc.documentNumber, onPointerInput),
            colors = CardDefaults.cardColors(),
        ) {
            DocCardContent(
                checked = checked,
                doc = doc,
                coroutineScope = coroutineScope,
                docKey = docKey,
                selectedDocs = selectedDocs,
                openDocs = openDocs,
                snackbarHostState = snackbarHostState,
            )
        }
    }
}
