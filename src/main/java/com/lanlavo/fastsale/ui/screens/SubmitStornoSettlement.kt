/*
 * Finalizes a storno (reversal) document once its settlement has been paid, then closes the
 * settlement receipt dialog and reports the outcome in a snackbar. The single suspend function
 * takes the Compose state holders of the settlement screen and forwards them unchanged to
 * completeSettlementReceiptChannelDialog, so both calls work on the same shared UI state. The
 * view-model call must succeed before that cleanup runs. The submitting flag is raised for the
 * whole sequence and cleared at the end whether it succeeds, fails or is cancelled.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice

import java.util.concurrent.CancellationException

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Meant to be called from a coroutine because it suspends on the view-model call and on the
 * snackbar. Most parameters are not read here and are only passed on to
 * completeSettlementReceiptChannelDialog. The pending payment name and amount are read before that
 * call, so their current values reach the view model.
 */
internal suspend fun submitStornoSettlement(
    ordersViewModel: OrdersViewModel,
    stornoDoc: OrderReceiptFormatter.SettlementReceiptDocLine,
    receiptPartnerId: Int,
    objectId: Int,
    snackbarHostState: SnackbarHostState,
    isSubmitting: MutableState<Boolean>,
    pendingSettlementReceiptPaymentMethod: MutableIntState,
    pendingSettlementReceiptPaymentTypeId: MutableIntState,
    pendingSettlementReceiptAmount: MutableState<Double>,
    scope: CoroutineScope,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    settlementReceiptChannelProcessing: MutableState<Boolean>,
    settlementReceiptChannelProcessingMessage: MutableState<String?>,
    pendingSettlementReceiptDocs: MutableState<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>,
    pendingSettlementReceiptPartnerName: MutableState<String?>,
    pendingSettlementReceiptPaymentName: MutableState<String?>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    ctx: Context,
    navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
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
    try {
        // Raised before any suspending work so the UI can see that a submission is in progress
        // while the storno is being finalized.
        isSubmitting.value = true
        // The print choice is always FISCAL_STORNO_ONLY on this path. The payment type name may be
        // null, and the amount is whatever the pending settlement receipt holds at call time. If
        // this call throws, the dialog cleanup below is skipped and the dialog state stays as it
        // was.
        ordersViewModel.finalizeStornoAfterSettlement(
            stornoDocumentNumber = stornoDoc.documentNumber,
            partnerId = receiptPartnerId,
            objectId = objectId,
            printChoice = StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
            paymentTypeName = pendingSettlementReceiptPaymentName.value,
            settlementPaidAmount = pendingSettlementReceiptAmount.value,
        )
        // Reached only after finalization returns normally. It receives the same state holders,
        // including isSubmitting, so it may change any of them before the success message is
        // shown.
        completeSettlementReceiptChannelDialog(
            scope = scope,
            showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
            settlementReceiptChannelProcessing = settlementReceiptChannelProcessing,
            settlementReceiptChannelProcessingMessage = settlementReceiptChannelProcessingMessage,
            pendingSettlementReceiptDocs = pendingSettlementReceiptDocs,
            pendingSettlementReceiptPartnerName = pendingSettlementReceiptPartnerName,
            pendingSettlementReceiptPaymentName = pendingSettlementReceiptPaymentName,
            pendingSettlementReceiptAmount = pendingSettlementReceiptAmount,
            pendingStornoCreditSettlement = pendingStornoCreditSettlement,
            pendingSettlementFinish = pendingSettlementFinish,
            ordersViewModel = ordersViewModel,
            snackbarHostState = snackbarHostState,
            ctx = ctx,
            navController = navController,
            showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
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
        )
        // The text means "The storno has been printed." showSnackbar suspends until the message is
        // dismissed, so the finally block runs only after that.
        snackbarHostState.showSnackbar("Сторното е отпечатано.")
    } catch (e: Exception) {
        // kotlinx.coroutines cancellation uses this same exception type on the JVM, so a cancelled
        // coroutine returns here without an error snackbar. The finally block still runs.
        if (e is CancellationException) return
        // Falls back to a fixed text, "Error printing storno.", when the exception has no message.
        // The long duration keeps the error visible longer than the default success message.
        snackbarHostState.showSnackbar(
            message = e.message ?: "Грешка при печат на сторно.",
            duration = SnackbarDuration.Long,
        )
    } finally {
        // Runs on success, on error and on cancellation, so the submitting flag is never left
        // raised by this function.
        isSubmitting.value = false
    }
}
