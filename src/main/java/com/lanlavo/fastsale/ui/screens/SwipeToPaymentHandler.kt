/*
 * Turns a horizontal drag on one open debt document into a request to open payment for it. Compose
 * calls invoke on the pointer scope, which passes it to handle. handle adds up the drag distance
 * and, when the gesture ends, passes the shared screen state holders and a one-element list
 * holding the document to openPaymentFor.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class SwipeToPaymentHandler(
    private val d: OpenDebtDoc,
    private val scope: CoroutineScope,
    private val postSalePaymentFlowState: MutableState<Boolean>,
    private val fromReportsSettlementFlowState: MutableState<Boolean>,
    private val paymentDialogPaidPrefillState: MutableState<String>,
    private val selectedDocsState: MutableState<Set<Pair<Int, Int>>>,
    private val openDocsState: MutableState<List<OpenDebtDoc>>,
    private val showPaymentDialogState: MutableState<Boolean>,
    private val postSaleHideListUntilPaymentDialogState: MutableState<Boolean>,
    private val hadPaymentDialogSessionState: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) : PointerInputEventHandler {
    /**
     * Routing through handle lets the same gesture logic also be called with an explicit
     * PointerInputScope, not only through the handler interface.
     */
    override suspend fun PointerInputScope.invoke() = handle(this)

    suspend fun handle(pointerScope: PointerInputScope) {
        // A signed running sum of drag deltas, reset at each drag start, so opposite movements
        // cancel. For example, dragging right 150 then left 50 gives 100, which is below 120, so
        // payment does not open.
        var total = 0f
        val triggerPx = 120f
        // A horizontal swipe of at least triggerPx in either direction opens payment for this document.
        pointerScope.detectHorizontalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = {
                if (kotlin.math.abs(total) >= triggerPx) {
                    openPaymentFor(
                        scope,
                        postSalePaymentFlowState,
                        fromReportsSettlementFlowState,
                        paymentDialogPaidPrefillState,
                        selectedDocsState,
                        openDocsState,
                        showPaymentDialogState,
                        postSaleHideListUntilPaymentDialogState,
                        hadPaymentDialogSessionState,
                        snackbarHostState,
                        listOf(d)
                    )
                }
            },
            onHorizontalDrag = { _, dragAmount ->
                total += dragAmount
            }
        )
    }
}
