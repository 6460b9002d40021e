package com.lanlavo.fastsale.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Завершает отложенный расчёт после печати: передаёт состояние экрана
 * в обработку успешной оплаты.
 */
internal suspend fun commitPendingSettlementAfterPrint(
    amountToSettle: Double,
    postSalePaymentFlow: MutableState<Boolean>,
    ordersViewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String>,
    showPaymentDialog: MutableState<Boolean>,
    paymentSessionLocked: MutableState<Boolean>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    paymentOverlaySettled: MutableState<Double>,
    paymentOverlayDue: MutableState<Double>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    fromReportsSettlementFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>,
    postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    recordedSettlementAmount: MutableState<Double>,
    appliedPostOpSessionKey: MutableState<String?>,
    activeHandoffOperationType: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>
) {
    // amountToSettle is passed through unchanged, with no check for zero or negative values here.
    finishPaymentSuccess(
        ordersViewModel = ordersViewModel,
        snackbarHostState = snackbarHostState,
        ctx = ctx,
        navController = navController,
        showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
        showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
        pendingStornoCreditSettlement = pendingStornoCreditSettlement,
        pendingSettlementFinish = pendingSettlementFinish,
        isSubmitting = isSubmitting,
        settlementProcessingActive = settlementProcessingActive,
        settlementProcessingMessage = settlementProcessingMessage,
        showPaymentDialog = showPaymentDialog,
        paymentSessionLocked = paymentSessionLocked,
        showPrintTypeDialog = showPrintTypeDialog,
        showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialog,
        paymentDialogStep = paymentDialogStep,
        showDeliveryInvoiceAfterPayment = showDeliveryInvoiceAfterPayment,
        awaitingDeliveryInvoice = awaitingDeliveryInvoice,
        pendingDeliveryInvoiceDocs = pendingDeliveryInvoiceDocs,
        paymentOverlaySettled = paymentOverlaySettled,
        paymentOverlayDue = paymentOverlayDue,
        selectedDocs = selectedDocs,
        fromReportsSettlementFlow = fromReportsSettlementFlow,
        postSalePaymentFlow = postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
        hadPaymentDialogSession = hadPaymentDialogSession,
        postSaleUnpaidPending = postSaleUnpaidPending,
        postPaymentPrintPending = postPaymentPrintPending,
        postSaleSubmitPending = postSaleSubmitPending,
        confirmedSalePrintChoice = confirmedSalePrintChoice,
        recordedSettlementAmount = recordedSettlementAmount,
        appliedPostOpSessionKey = appliedPostOpSessionKey,
        activeHandoffOperationType = activeHandoffOperationType,
        selectedPartner = selectedPartner,
        recorded = amountToSettle,
    )
}

/**
 * Shows msg, then hands the same state holders and amountToSettle to finishPaymentSuccess. Nothing
 * here reads or changes any state itself. The caller's coroutine therefore has to stay alive
 * through the whole snackbar display, or the settlement is never finished.
 */
suspend fun commitPendingSettlementAfterPrint(
    snackbarHostState: SnackbarHostState,
    msg: String,
    amountToSettle: Double,
    ordersViewModel: OrdersViewModel,
    ctx: Context,
    navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String>,
    showPaymentDialog: MutableState<Boolean>,
    paymentSessionLocked: MutableState<Boolean>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    paymentOverlaySettled: MutableState<Double>,
    paymentOverlayDue: MutableState<Double>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    fromReportsSettlementFlow: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>,
    postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    recordedSettlementAmount: MutableState<Double>,
    appliedPostOpSessionKey: MutableState<String?>,
    activeHandoffOperationType: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>,
) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so the finishing step
    // waits for the message to go away. If the calling coroutine is cancelled while the message is
    // showing, the call throws CancellationException. In that case finishPaymentSuccess never runs
    // and every state holder keeps its current value.
    snackbarHostState.showSnackbar(msg)
    // Every argument is passed through by name, unchanged. A state holder added to
    // finishPaymentSuccess has to be threaded through this function as well.
    finishPaymentSuccess(
        ordersViewModel = ordersViewModel,
        snackbarHostState = snackbarHostState,
        ctx = ctx,
        navController = navController,
        showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
        showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
        pendingStornoCreditSettlement = pendingStornoCreditSettlement,
        pendingSettlementFinish = pendingSettlementFinish,
        isSubmitting = isSubmitting,
        settlementProcessingActive = settlementProcessingActive,
        settlementProcessingMessage = settlementProcessingMessage,
        showPaymentDialog = showPaymentDialog,
        paymentSessionLocked = paymentSessionLocked,
        showPrintTypeDialog = showPrintTypeDialog,
        showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialog,
        paymentDialogStep = paymentDialogStep,
        showDeliveryInvoiceAfterPayment = showDeliveryInvoiceAfterPayment,
        awaitingDeliveryInvoice = awaitingDeliveryInvoice,
        pendingDeliveryInvoiceDocs = pendingDeliveryInvoiceDocs,
        paymentOverlaySettled = paymentOverlaySettled,
        paymentOverlayDue = paymentOverlayDue,
        selectedDocs = selectedDocs,
        fromReportsSettlementFlow = fromReportsSettlementFlow,
        postSalePaymentFlow = postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
        hadPaymentDialogSession = hadPaymentDialogSession,
        postSaleUnpaidPending = postSaleUnpaidPending,
        postPaymentPrintPending = postPaymentPrintPending,
        postSaleSubmitPending = postSaleSubmitPending,
        confirmedSalePrintChoice = confirmedSalePrintChoice,
        recordedSettlementAmount = recordedSettlementAmount,
        appliedPostOpSessionKey = appliedPostOpSessionKey,
        activeHandoffOperationType = activeHandoffOperationType,
        selectedPartner = selectedPartner,
        recorded = amountToSettle,
    )
}
