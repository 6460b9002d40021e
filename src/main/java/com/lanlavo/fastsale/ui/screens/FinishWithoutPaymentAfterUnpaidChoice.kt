/*
 * Forwards a fixed set of screen inputs to finishOperationWithoutPayment, so a caller handling the
 * unpaid print choice can end the operation with one call. Besides the view model, the object and
 * user ids, the context, the navigation controller and the snackbar host, it passes on twenty-one
 * state holders, three of them MutableIntState. Each goes under the callee's parameter name, which
 * is the same name without the Delegate suffix. Nothing is read, changed or checked here, so any
 * order of state changes comes from the callee alone. As a suspend function it must run inside a
 * coroutine, and it returns only when the callee returns.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/** Ödenmemiş yazdırma seçiminin ardından [finishOperationWithoutPayment] çağır. */
internal suspend fun finishWithoutPaymentAfterUnpaidChoice(
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    ctx: Context,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    activeHandoffOperationTypeDelegate: MutableIntState,
    fromReportsSettlementFlowDelegate: MutableState<Boolean>,
    activeHandoffDocNoDelegate: MutableIntState,
    selectedPartnerDelegate: MutableState<PartnerDTO?>,
    activeHandoffPartnerIdDelegate: MutableIntState,
    showPaymentDialogDelegate: MutableState<Boolean>,
    showPrintTypeDialogDelegate: MutableState<Boolean>,
    showUnpaidPrintChoiceDialogDelegate: MutableState<Boolean>,
    paymentDialogStepDelegate: MutableState<SettlementPaymentDialogStep>,
    postSalePaymentFlowDelegate: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialogDelegate: MutableState<Boolean>,
    hadPaymentDialogSessionDelegate: MutableState<Boolean>,
    postSaleUnpaidPendingDelegate: MutableState<Boolean>,
    postPaymentPrintPendingDelegate: MutableState<Boolean>,
    postSaleSubmitPendingDelegate: MutableState<Boolean>,
    recordedSettlementAmountDelegate: MutableState<Double>,
    paymentSessionLockedDelegate: MutableState<Boolean>,
    isSubmittingDelegate: MutableState<Boolean>,
    settlementProcessingActiveDelegate: MutableState<Boolean>,
    settlementProcessingMessageDelegate: MutableState<String>,
    appliedPostOpSessionKeyDelegate: MutableState<String?>
) {
    // The holders themselves are passed, not their current values, so any write the callee makes
    // to, say, showPaymentDialog or appliedPostOpSessionKey lands in the caller's state and
    // recomposes whatever reads it. Every argument is named because many holders share the type
    // MutableState<Boolean>, and a positional call would let two of them be swapped and still
    // compile. A new holder the callee needs must be added to this signature and to every caller
    // of it.
    finishOperationWithoutPayment(
        ordersViewModel = ordersViewModel,
        objectId = objectId,
        userId = userId,
        ctx = ctx,
        navController = navController,
        snackbarHostState = snackbarHostState,
        activeHandoffOperationType = activeHandoffOperationTypeDelegate,
        fromReportsSettlementFlow = fromReportsSettlementFlowDelegate,
        activeHandoffDocNo = activeHandoffDocNoDelegate,
        selectedPartner = selectedPartnerDelegate,
        activeHandoffPartnerId = activeHandoffPartnerIdDelegate,
        showPaymentDialog = showPaymentDialogDelegate,
        showPrintTypeDialog = showPrintTypeDialogDelegate,
        showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialogDelegate,
        paymentDialogStep = paymentDialogStepDelegate,
        postSalePaymentFlow = postSalePaymentFlowDelegate,
        postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialogDelegate,
        hadPaymentDialogSession = hadPaymentDialogSessionDelegate,
        postSaleUnpaidPending = postSaleUnpaidPendingDelegate,
        postPaymentPrintPending = postPaymentPrintPendingDelegate,
        postSaleSubmitPending = postSaleSubmitPendingDelegate,
        recordedSettlementAmount = recordedSettlementAmountDelegate,
        paymentSessionLocked = paymentSessionLockedDelegate,
        isSubmitting = isSubmittingDelegate,
        settlementProcessingActive = settlementProcessingActiveDelegate,
        settlementProcessingMessage = settlementProcessingMessageDelegate,
        appliedPostOpSessionKey = appliedPostOpSessionKeyDelegate
    )
}
