/*
 * Finishes a settlement payment for the screen after printing, through three overloads of one
 * name. The first two pass every screen state holder unchanged to finishPaymentSuccess, with
 * amountToSettle as the recorded amount; the second first shows a message. The third records the
 * held payment through OrdersViewModel.settlePayments, turning its callback into a suspending
 * call. On failure it releases the processing state and shows the error. On success it either
 * opens the sale print choice dialog or passes the same holders to confirmPostPaymentPrintChoice.
 * All holders belong to the calling screen and are changed in place, so these calls drive the
 * screen's dialogs and flags directly.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.PrintChannelResolver
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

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
 * Same hand-off as the first overload, but it shows msg before finishing. It is told apart by its
 * parameter list, which starts with snackbarHostState and msg and places postSalePaymentFlow
 * later. Callers must pass a message here, because no default is declared.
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
    // showSnackbar suspends until the snackbar is dismissed or times out, so finishPaymentSuccess
    // starts only after the message is gone. If the coroutine is cancelled while it is shown, the
    // cancellation propagates and the finish step does not run.
    snackbarHostState.showSnackbar(msg)
    // Every holder is passed by name, so the difference in parameter order between the overloads
    // does not matter here. The only value computed by the caller is recorded, which takes
    // amountToSettle.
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
 * Records the payment held in [deferredSettle] (online at the manager, offline in the outbox) and
 * finishes it; a refused payment shows its message and leaves the payment dialog open. A direct
 * commit shows the processing window while the payment is recorded.
 */
internal suspend fun commitPendingSettlementAfterPrint(
    ordersViewModel: OrdersViewModel,
    ctx: Context,
    invoicingAllowed: Boolean,
    snackbarHostState: SnackbarHostState,
    objectId: Int,
    userId: Int,
    api: MicroinvestApiService,
    selectedRows: List<OpenDebtDoc>,
    postSalePaymentFlow: MutableState<Boolean>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    activeHandoffOperationType: MutableIntState,
    pendingSettlementReceiptPrintKey: MutableState<String?>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    pendingSettlementReceiptDocs: MutableState<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>,
    pendingSettlementReceiptPartnerName: MutableState<String?>,
    pendingSettlementReceiptPaymentName: MutableState<String?>,
    pendingSettlementReceiptPaymentMethod: MutableIntState,
    pendingSettlementReceiptPaymentTypeId: MutableIntState,
    pendingSettlementReceiptAmount: MutableState<Double>,
    pendingSettlementReceiptPartnerBalanceBefore: MutableState<Double?>,
    isSubmitting: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    explicitOffline: Boolean,
    activeHandoffDocNo: MutableIntState,
    pendingSettlementPrint: MutableState<SettlementPrintChoice?>,
    navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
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
    recordedSettlementAmount: MutableState<Double>,
    appliedPostOpSessionKey: MutableState<String?>,
    selectedPartner: MutableState<PartnerDTO?>,
    pendingPrintChoiceRetryRecorded: MutableState<Double>,
    pendingPrintChoiceRetryUnpaid: MutableState<Boolean>,
    settlementBlockingErrorReturnToPrintChoice: MutableState<Boolean>,
    settlementBlockingError: MutableState<String?>,
    scope: CoroutineScope,
    pendingPaymentRecorded: MutableState<Double>,
    deliveryInvoiceNumber: MutableState<String>,
    deliveryInvoiceDate: MutableState<TextFieldValue>,
    deliveryPaymentType: MutableState<PaymentTypeDTO?>,
    settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    deferredSettle: PendingSettleAfterPrintContext,
    showDirectSettlementProcessingWindow: Boolean,
) {
    // The processing window is switched on before the suspending settle call, so it stays visible
    // while the payment is being recorded. The error path clears it through
    // releaseSettlementProcessingOnError, and the sale print branch clears
    // settlementProcessingActive itself. When the flag is false, these holders keep whatever
    // values they already had.
    if (showDirectSettlementProcessingWindow) {
        settlementProcessingActive.value = true
        settlementProcessingMessage.value = "Записване на плащането…"
    }
    // suspendCancellableCoroutine suspends until settlePayments calls back, then resumes with the
    // value it was handed. That value is used as a Result through exceptionOrNull. If the
    // coroutine is cancelled first, it ends with a cancellation exception and the steps below do
    // not run.
    val result = suspendCancellableCoroutine { cont ->
        ordersViewModel.settlePayments(ctx, deferredSettle.settleRequest) { cont.resume(it) }
    }
    // Failure path: the session lock, submit and processing flags are released before the message
    // is shown, so the screen becomes usable again while the snackbar is up. The return comes
    // before pendingSettlementPrint is cleared and before any amount is stored, so those holders
    // keep their values.
    result.exceptionOrNull()?.let { e ->
        releaseSettlementProcessingOnError(
            paymentSessionLocked,
            isSubmitting,
            settlementProcessingActive,
            settlementProcessingMessage,
            postSalePaymentFlow,
            fromReportsSettlementFlow,
            showPaymentDialog
        )
        // The Bulgarian fallback text is used only when the exception carries no message; this
        // call suspends until the snackbar is dismissed.
        snackbarHostState.showSnackbar(e.message ?: "Грешка при разплащане.")
        return
    }
    // Cleared only after a successful settle. From here on, a deferred print choice no longer
    // refers to this payment.
    pendingSettlementPrint.value = null
    // Set on both branches below, to the amount taken from deferredSettle rather than from any
    // screen field.
    pendingPaymentRecorded.value = deferredSettle.amountToSettle
    // A sale's payment asks next what to print of the sale (its receipt, or its invoice with the
    // trade document); the print choice dialog finishes the payment.
    if (confirmedSalePrintChoice.value == null && isSaleOperation(activeHandoffOperationType.intValue) &&
        PrintChannelResolver.canPrintThermal(ctx, "print_on_save_sale")
    ) {
        // The branch is taken only when all three hold: no sale print choice is confirmed yet, the
        // handoff operation type counts as a sale, and thermal printing is allowed for the
        // print_on_save_sale key. For example, a sale with a confirmed choice skips it and goes
        // straight to confirmPostPaymentPrintChoice. The amount is stored here so that the print
        // type dialog can finish with it later.
        recordedSettlementAmount.value = deferredSettle.amountToSettle
        // These flags are cleared by hand because this branch does not go through the finish
        // helpers. settlementProcessingMessage and paymentSessionLocked are not changed here.
        isSubmitting.value = false
        settlementProcessingActive.value = false
        // The payment dialog is closed before the print type dialog is opened, so only one of the
        // two is shown.
        showPaymentDialog.value = false
        showPrintTypeDialog.value = true
        // The return stops the post-payment print handling below from running as well; the print
        // type dialog continues the flow instead.
        return
    }
    // All other cases finish here. The arguments are positional, so their order must match the
    // parameter list of confirmPostPaymentPrintChoice exactly. Many of them share the type
    // MutableState<Boolean>, so a reordering there would still compile while binding the wrong
    // holders.
    confirmPostPaymentPrintChoice(
        deferredSettle.amountToSettle, ordersViewModel, snackbarHostState, ctx, navController,
        showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog, pendingStornoCreditSettlement,
        pendingSettlementFinish, isSubmitting, settlementProcessingActive, settlementProcessingMessage,
        showPaymentDialog, paymentSessionLocked, showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep,
        showDeliveryInvoiceAfterPayment, awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled,
        paymentOverlayDue, selectedDocs, fromReportsSettlementFlow, postSalePaymentFlow,
        postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, postSaleUnpaidPending, postPaymentPrintPending,
        postSaleSubmitPending, confirmedSalePrintChoice, recordedSettlementAmount, appliedPostOpSessionKey,
        activeHandoffOperationType, selectedPartner,
    )
}
