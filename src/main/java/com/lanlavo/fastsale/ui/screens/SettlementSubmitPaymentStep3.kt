package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

// Coroutine body launched from submitPayment: ends the operation without recording a payment.
suspend fun SettlementSubmitPaymentStep3(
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
    // Arguments are forwarded by position, in exactly the order the function type lists its
    // parameters. Types alone won't catch a mistake here. Several Boolean states sit side by side,
    // and activeHandoffOperationType, activeHandoffDocNo and activeHandoffPartnerId are all
    // MutableIntState. Reordering any of
    // these still compiles but silently mixes up which state the callee reads or clears. Nothing
    // is changed before the call, so all state changes come from the callee acting on the caller's
    // own holders. The suspend call finishes before this step does, and its exceptions go to the
    // enclosing coroutine.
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
