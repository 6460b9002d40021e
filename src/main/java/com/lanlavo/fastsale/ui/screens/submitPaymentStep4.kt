/*
 * Runs one step of the payment submission flow as a suspend function that passes all of the screen
 * state it receives straight to finishOperationWithoutPayment. It adds no logic, checks or
 * ordering of its own. The state arrives as MutableState and MutableIntState holders rather than
 * plain values, so any value the callee writes into them is seen by the caller. Compose UI that
 * reads those holders recomposes when they change.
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
 * Because it is suspend, it can only be called from a coroutine or another suspend function. Its
 * 27 parameters match the callee's one for one. The Context, NavController and SnackbarHostState
 * are passed alongside the ids, the selected partner and the dialog and pending flags.
 */
private suspend fun submitPaymentStep4(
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
    // Each argument is passed by name under the name it arrived with, so argument order does not
    // matter. If the callee gains a parameter without a default value, this call stops compiling
    // until that parameter is added here too. Nothing runs after this call, so the outcome of this
    // step is whatever state the callee leaves in the holders.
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
