/*
 * Has the same body as submitPaymentStep4: a suspend step of payment submission that forwards
 * every state holder, id and Android handle it is given to finishOperationWithoutPayment and does
 * nothing else. The holders are mutable objects shared by reference, so the callee's writes reach
 * the screen that owns them. Compose recomposes the parts of the screen that read a changed
 * holder.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Must be called from a coroutine or another suspend function. The 27 parameters map one to one
 * onto the callee's parameters. A new piece of state therefore has to be threaded through this
 * signature as well as through the named call below.
 */
private suspend fun submitPaymentStep5(
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    ctx: Context,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    activeHandoffOperationType: MutableIntState,
    fromReportsSettlementFlow: MutableState<Boolean>,
    activeHandoffDocNo: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>,
    activeHandoffPartnerId: MutableIntState,
    showPaymentDialog: MutableState<Boolean>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>,
    postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    recordedSettlementAmount: MutableState<Double>,
    paymentSessionLocked: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String>,
    appliedPostOpSessionKey: MutableState<String?>
) {
    // Arguments are matched by name, so the order of the list does not matter. Renaming a
    // parameter on either side breaks compilation rather than silently shifting values. The call
    // is the last statement, so control returns to the caller only after the callee has finished
    // updating the dialog, pending and processing flags.
    finishOperationWithoutPayment(
        ordersViewModel = ordersViewModel,
        objectId = objectId,
        userId = userId,
        ctx = ctx,
        navController = navController,
        snackbarHostState = snackbarHostState,
        activeHandoffOperationType = activeHandoffOperationType,
        fromReportsSettlementFlow = fromReportsSettlementFlow,
        activeHandoffDocNo = activeHandoffDocNo,
        selectedPartner = selectedPartner,
        activeHandoffPartnerId = activeHandoffPartnerId,
        showPaymentDialog = showPaymentDialog,
        showPrintTypeDialog = showPrintTypeDialog,
        showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialog,
        paymentDialogStep = paymentDialogStep,
        postSalePaymentFlow = postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
        hadPaymentDialogSession = hadPaymentDialogSession,
        postSaleUnpaidPending = postSaleUnpaidPending,
        postPaymentPrintPending = postPaymentPrintPending,
        postSaleSubmitPending = postSaleSubmitPending,
        recordedSettlementAmount = recordedSettlementAmount,
        paymentSessionLocked = paymentSessionLocked,
        isSubmitting = isSubmitting,
        settlementProcessingActive = settlementProcessingActive,
        settlementProcessingMessage = settlementProcessingMessage,
        appliedPostOpSessionKey = appliedPostOpSessionKey
    )
}
