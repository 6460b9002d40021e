/*
 * Shows a message and then ends the current settlement operation without recording a payment, by
 * handing every screen-state holder it receives to finishOperationWithoutPayment. The function
 * keeps no state of its own. All flags, dialog switches, handoff identifiers and the processing
 * message live in Compose state objects owned by the caller, so any change the callee makes to
 * them is seen by the caller's UI. It is a suspend function and must run inside a coroutine, such
 * as one launched from the screen's scope.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Alongside the state holders it takes the context, navigation controller, view model and ids. msg
 * is used only for the snackbar and is not forwarded. A new state parameter must be added both
 * here and in the forwarded call so the two lists stay in step.
 */
internal suspend fun settlementUnpaidPrintChoiceFinish(
    snackbarHostState: SnackbarHostState,
    msg: String,
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    ctx: Context,
    navController: NavController,
    activeHandoffOperationType: androidx.compose.runtime.MutableIntState,
    fromReportsSettlementFlow: androidx.compose.runtime.MutableState<Boolean>,
    activeHandoffDocNo: androidx.compose.runtime.MutableIntState,
    selectedPartner: androidx.compose.runtime.MutableState<PartnerDTO?>,
    activeHandoffPartnerId: androidx.compose.runtime.MutableIntState,
    showPaymentDialog: androidx.compose.runtime.MutableState<Boolean>,
    showPrintTypeDialog: androidx.compose.runtime.MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: androidx.compose.runtime.MutableState<Boolean>,
    paymentDialogStep: androidx.compose.runtime.MutableState<SettlementPaymentDialogStep>,
    postSalePaymentFlow: androidx.compose.runtime.MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: androidx.compose.runtime.MutableState<Boolean>,
    hadPaymentDialogSession: androidx.compose.runtime.MutableState<Boolean>,
    postSaleUnpaidPending: androidx.compose.runtime.MutableState<Boolean>,
    postPaymentPrintPending: androidx.compose.runtime.MutableState<Boolean>,
    postSaleSubmitPending: androidx.compose.runtime.MutableState<Boolean>,
    recordedSettlementAmount: androidx.compose.runtime.MutableState<Double>,
    paymentSessionLocked: androidx.compose.runtime.MutableState<Boolean>,
    isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    settlementProcessingActive: androidx.compose.runtime.MutableState<Boolean>,
    settlementProcessingMessage: androidx.compose.runtime.MutableState<String>,
    appliedPostOpSessionKey: androidx.compose.runtime.MutableState<String?>
) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so the finishing step
    // below starts only after the message has been shown. Swapping the two calls would run the
    // finish while the message is still on screen.
    snackbarHostState.showSnackbar(msg)
    // Each argument is passed by name with the same value that was received, so the callee works
    // on the caller's own state objects.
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
