package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

// Coroutine body launched from submitPayment: ends the operation without recording a payment.
suspend fun SettlementSubmitPaymentStep2(
    ordersViewModel: OrdersViewModel,
    finishOperationWithoutPayment: suspend (
        OrdersViewModel,
        Int,
        Int,
        Context,
        NavController,
        SnackbarHostState,
        MutableIntState,
        MutableState<Boolean>,
        MutableIntState,
        MutableState<PartnerDTO?>,
        MutableIntState,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<SettlementPaymentDialogStep>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Double>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<String>,
        MutableState<String?>,
    ) -> Unit,
    objectId: Int,
    userId: Int,
    ctx: android.content.Context,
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
    appliedPostOpSessionKey: MutableState<String?>,
) {
    // Every argument is passed straight through, in the same order as the function type declares
    // its parameters. That order is the only thing that pairs values with slots. Most neighbouring
    // slots share a type: MutableState<Boolean> runs and three MutableIntState values.
    // Swapping two of these still compiles but hands the
    // wrong flag or id to the callee. The MutableState holders are object references, so any
    // writes the callee makes are seen by the caller's UI. This step returns only after the call
    // finishes, and any exception it throws reaches the launching coroutine.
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
        appliedPostOpSessionKey,
    )
}
