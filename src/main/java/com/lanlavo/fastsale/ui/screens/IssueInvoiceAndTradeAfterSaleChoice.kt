/*
 * Ends a settlement payment step in one of two ways: it runs the caller's no-payment callback when
 * one is given, or otherwise hands the recorded amount, the new-sale flag and every screen state
 * holder to finishPaymentSuccess. The top-level function takes all of these as separate parameters
 * and first shows a snackbar message. The extension on SettlementPaymentSuccess reads the same
 * values from one bundled object and shows no message. Neither keeps state of its own: every
 * MutableState and the MutableIntState belong to the calling screen and are only passed through,
 * so any change to them happens in finishPaymentSuccess or in the callback.
 */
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
 * Показывает сообщение, затем либо завершает без оплаты через [onFinishWithoutPayment],
 * либо завершает расчёт как успешную оплату.
 */
suspend fun issueInvoiceAndTradeAfterSaleChoice(
    snackbarHostState: SnackbarHostState,
    msg: String,
    onFinishWithoutPayment: (() -> Unit)?,
    recorded: Double,
    openNewSale: Boolean,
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
    // showSnackbar suspends until the message is dismissed, so the finishing step below starts
    // only after it leaves the screen; if the coroutine is cancelled while waiting, neither branch
    // runs.
    snackbarHostState.showSnackbar(msg)
    // The callback and the success path exclude each other. When the callback is given, recorded
    // and openNewSale are not used here and none of the state holders is touched by this function.
    if (onFinishWithoutPayment != null) {
        // The callback takes no arguments, so it must already hold whatever it needs; an exception
        // thrown from it propagates out of this suspend function.
        onFinishWithoutPayment()
    } else {
        // Arguments go by position, so they must stay in the exact parameter order of
        // finishPaymentSuccess. Many neighbours share the type MutableState<Boolean>, so a swapped
        // pair would still compile and simply change meaning. recorded and openNewSale come last,
        // after all the state holders. Both pass through as given: a recorded value of 150.0
        // reaches finishPaymentSuccess as 150.0.
        finishPaymentSuccess(
            ordersViewModel,
            snackbarHostState,
            ctx,
            navController,
            showStornoPostSettlementChoiceDialog,
            showSettlementReceiptChannelDialog,
            pendingStornoCreditSettlement,
            pendingSettlementFinish,
            isSubmitting,
            settlementProcessingActive,
            settlementProcessingMessage,
            showPaymentDialog,
            paymentSessionLocked,
            showPrintTypeDialog,
            showUnpaidPrintChoiceDialog,
            paymentDialogStep,
            showDeliveryInvoiceAfterPayment,
            awaitingDeliveryInvoice,
            pendingDeliveryInvoiceDocs,
            paymentOverlaySettled,
            paymentOverlayDue,
            selectedDocs,
            fromReportsSettlementFlow,
            postSalePaymentFlow,
            postSaleHideListUntilPaymentDialog,
            hadPaymentDialogSession,
            postSaleUnpaidPending,
            postPaymentPrintPending,
            postSaleSubmitPending,
            confirmedSalePrintChoice,
            recordedSettlementAmount,
            appliedPostOpSessionKey,
            activeHandoffOperationType,
            selectedPartner,
            recorded,
            openNewSale,
        )
    }
}

/** A finished payment with the settlement screen's state, for the steps that follow it. */
class SettlementPaymentSuccess(
    val onFinishWithoutPayment: (() -> Unit)?,
    val recorded: Double,
    val openNewSale: Boolean,
    val ordersViewModel: OrdersViewModel,
    val snackbarHostState: SnackbarHostState,
    val ctx: Context,
    val navController: NavController,
    val showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    val showSettlementReceiptChannelDialog: MutableState<Boolean>,
    val pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    val pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    val isSubmitting: MutableState<Boolean>,
    val settlementProcessingActive: MutableState<Boolean>,
    val settlementProcessingMessage: MutableState<String>,
    val showPaymentDialog: MutableState<Boolean>,
    val paymentSessionLocked: MutableState<Boolean>,
    val showPrintTypeDialog: MutableState<Boolean>,
    val showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    val paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    val showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    val awaitingDeliveryInvoice: MutableState<Boolean>,
    val pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    val paymentOverlaySettled: MutableState<Double>,
    val paymentOverlayDue: MutableState<Double>,
    val selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    val fromReportsSettlementFlow: MutableState<Boolean>,
    val postSalePaymentFlow: MutableState<Boolean>,
    val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    val hadPaymentDialogSession: MutableState<Boolean>,
    val postSaleUnpaidPending: MutableState<Boolean>,
    val postPaymentPrintPending: MutableState<Boolean>,
    val postSaleSubmitPending: MutableState<Boolean>,
    val confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    val recordedSettlementAmount: MutableState<Double>,
    val appliedPostOpSessionKey: MutableState<String?>,
    val activeHandoffOperationType: MutableIntState,
    val selectedPartner: MutableState<PartnerDTO?>,
)

/**
 * Если задан onFinishWithoutPayment, вызывает его; иначе завершает успешную оплату.
 */
suspend fun SettlementPaymentSuccess.issueInvoiceAndTradeAfterSaleChoice() {
    // The local copy is what the null check below narrows, so the call needs no safe-call operator
    // and invokes exactly the function that was checked.
    val onFinish = onFinishWithoutPayment
    // Unlike the top-level overload, this version shows no snackbar before either branch, so any
    // message for the user has to come from the caller before this call.
    if (onFinish != null) {
        // An exception thrown here leaves the function before the return, and finishPaymentSuccess
        // is not reached.
        onFinish.invoke()
        // Returning here keeps the two paths exclusive: without it, finishPaymentSuccess would
        // also run after the callback and act on the screen state.
        return
    }
    // Every other argument is passed on from the receiver unchanged.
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
        recorded = recorded,
        openNewSale = openNewSale,
    )
}
