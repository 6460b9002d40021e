/*
 * Passes a call through to finishOperationWithoutPayment as an internal suspend entry point,
 * handing over the view model, the object and user ids, the Android context, the navigation
 * controller, the snackbar host and a set of Compose state holders, without reading or changing
 * any of them. The holders are passed as MutableState and MutableIntState objects, so every write
 * the callee makes to dialog flags, handoff ids, the selected partner, the settlement amount or
 * the processing message lands in the caller's state.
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
 * Because it is a suspend function, it can only be called from a coroutine or another suspend
 * function. Arguments go across by position in declared order, so swapping two parameters of the
 * same type here or in the callee would still compile but wire the wrong states together.
 */
internal suspend fun FinishWithoutPaymentAction(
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
    // The function returns only when the callee completes, and any exception from the callee
    // reaches the caller unchanged.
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
