/*
 * Runs the submit step of a settlement payment for one partner. It first stores the chosen payment
 * type's id as the last one used. It then passes every piece of screen state, the selected debt
 * rows, the partner and the chosen type to runPostStornoCreditSettlementIfNeeded, which does the
 * actual work. Any failure from that call other than cancellation is shown in a snackbar, and
 * isSubmitting is set back to false on every exit path. The function suspends until the delegate
 * returns.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import java.util.concurrent.CancellationException

/**
 * All state holders are passed through untouched, in the delegate's positional order. Many
 * neighbouring parameters share a type, such as the Boolean and Double states, so swapping two of
 * them still compiles. Any added or reordered parameter must be matched in both signatures.
 */
internal suspend fun submitPaymentFlow(
    partner: PartnerDTO,
    snackbarHostState: SnackbarHostState,
    selectedType: MutableState<PaymentTypeDTO>,
    lastSettlementPaymentTypeId: MutableIntState,
    selectedRows: List<OpenDebtDoc>,
    postSalePaymentFlow: MutableState<Boolean>,
    activeHandoffOperationType: MutableIntState,
    activeHandoffDocNo: MutableIntState,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    pendingPaymentRecorded: MutableState<Double>,
    deliveryInvoiceNumber: MutableState<String>,
    deliveryInvoiceDate: MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    deliveryPaymentType: MutableState<PaymentTypeDTO?>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    ordersViewModel: OrdersViewModel,
    ctx: android.content.Context,
    navController: androidx.navigation.NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String>,
    paymentSessionLocked: MutableState<Boolean>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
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
    selectedPartner: MutableState<PartnerDTO?>,
    scope: kotlinx.coroutines.CoroutineScope,
    objectId: Int,
    userId: Int,
    openDocs: MutableState<List<OpenDebtDoc>>,
    settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    settlementBlockingError: MutableState<String?>
) {
    // The try block holds only the id assignment and the delegate call, so it is the only code
    // whose exceptions reach the snackbar.
    try {
        // This is set before the delegate runs, so the id is kept even if settlement throws.
        // Example: picking a type with id 3 leaves lastSettlementPaymentTypeId at 3 whatever
        // happens next.
        lastSettlementPaymentTypeId.intValue = selectedType.value.id
        // 0.0 is passed positionally just before partner. selectedType.value is read once here, so
        // changing selectedType during the call does not change the type the delegate received.
        runPostStornoCreditSettlementIfNeeded(
            selectedRows,
            postSalePaymentFlow,
            activeHandoffOperationType,
            activeHandoffDocNo,
            pendingDeliveryInvoiceDocs,
            pendingPaymentRecorded,
            deliveryInvoiceNumber,
            deliveryInvoiceDate,
            deliveryPaymentType,
            awaitingDeliveryInvoice,
            showPaymentDialog,
            showDeliveryInvoiceAfterPayment,
            isSubmitting,
            ordersViewModel,
            snackbarHostState,
            ctx,
            navController,
            showStornoPostSettlementChoiceDialog,
            showSettlementReceiptChannelDialog,
            pendingStornoCreditSettlement,
            pendingSettlementFinish,
            settlementProcessingActive,
            settlementProcessingMessage,
            paymentSessionLocked,
            showPrintTypeDialog,
            showUnpaidPrintChoiceDialog,
            paymentDialogStep,
            paymentOverlaySettled,
            paymentOverlayDue,
            selectedDocs,
            fromReportsSettlementFlow,
            postSaleHideListUntilPaymentDialog,
            hadPaymentDialogSession,
            postSaleUnpaidPending,
            postPaymentPrintPending,
            postSaleSubmitPending,
            confirmedSalePrintChoice,
            recordedSettlementAmount,
            appliedPostOpSessionKey,
            selectedPartner,
            scope,
            objectId,
            userId,
            openDocs,
            settlementBlockingErrorRequiresZ,
            pendingStornoFiscalPrintRetry,
            settlementBlockingError,
            0.0,
            partner,
            selectedType.value
        )
    } catch (e: Exception) {
        // No exception is rethrown. A CancellationException only skips the snackbar, so callers
        // never see an exception from this function.
        if (e !is CancellationException) {
            // showSnackbar suspends until the snackbar is dismissed or replaced, so the finally
            // block, and the reset of isSubmitting, waits until then. The fixed fallback text is
            // used when the exception has no message.
            snackbarHostState.showSnackbar(e.message ?: "Грешка при печат на протокол.")
        }
    } finally {
        // This runs after success, after the snackbar on an error, and on cancellation, so
        // isSubmitting never stays true once this call ends.
        isSubmitting.value = false
    }
}
