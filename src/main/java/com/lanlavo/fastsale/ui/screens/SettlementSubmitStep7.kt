/*
 * Passes the settlement submit step on to finishOperationWithoutPayment, with every received
 * argument forwarded untouched and in the same order, and the callee's result returned as its own.
 * There is no logic of its own: no checks, no reads and no writes. The holders passed are
 * observable Compose state, so whatever the callee sets on them is picked up by the UI that reads
 * them. It suspends, so it must be called from a coroutine and ends only when the callee finishes.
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
 * The call below matches arguments by position only, so any change to this parameter list has to
 * be repeated there; the many same-typed Boolean holders mean a misplaced one compiles yet sets
 * the wrong flag.
 */
internal suspend fun settlementSubmitStep7(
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
) = finishOperationWithoutPayment(
    ordersViewModel, objectId, userId, ctx, navController, snackbarHostState,
    activeHandoffOperationType, fromReportsSettlementFlow, activeHandoffDocNo, selectedPartner,
    activeHandoffPartnerId, showPaymentDialog, showPrintTypeDialog, showUnpaidPrintChoiceDialog,
    paymentDialogStep, postSalePaymentFlow, postSaleHideListUntilPaymentDialog,
    hadPaymentDialogSession, postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending,
    recordedSettlementAmount, paymentSessionLocked, isSubmitting, settlementProcessingActive,
    settlementProcessingMessage, appliedPostOpSessionKey
)
