/*
 * Exposes finishOperationWithoutPayment through a second internal suspend function with exactly
 * the same parameters, forwarding each one untouched. Only the shared state objects carry results
 * back: the view model, ids, context, navigation controller, snackbar host, handoff fields, dialog
 * and pending flags, recorded amount, lock, submit and processing state, and the applied session
 * key. Whatever the callee sets in them is immediately visible wherever the same holders are read,
 * such as composables observing them.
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
 * The function must run inside a coroutine, and it keeps that coroutine suspended for as long as
 * the callee does. Parameter order has to match the callee's, because many neighbouring parameters
 * share the type MutableState<Boolean>, and a mismatch there would not cause a compile error.
 */
internal suspend fun FinishWithoutPaymentActionAlt(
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
    // Nothing is returned or caught here, so completion, cancellation and failures of the callee
    // pass straight through.
    finishOperationWithoutPayment(
        ordersViewModel,
        objectId,
        userId,
        ctx,
        navController,
        snackbarHostState,
        activeHandoffOperationType,
        fromReportsSettlementFlow,
        activeHandoffDocNo,
        selectedPartner,
        activeHandoffPartnerId,
        showPaymentDialog,
        showPrintTypeDialog,
        showUnpaidPrintChoiceDialog,
        paymentDialogStep,
        postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog,
        hadPaymentDialogSession,
        postSaleUnpaidPending,
        postPaymentPrintPending,
        postSaleSubmitPending,
        recordedSettlementAmount,
        paymentSessionLocked,
        isSubmitting,
        settlementProcessingActive,
        settlementProcessingMessage,
        appliedPostOpSessionKey
    )
}
