/*
 * Prints a partner settlement receipt through the orders view model, then commits the pending
 * settlement even if printing failed, unless the print was cancelled, and reports the outcome in a
 * snackbar. Nearly all state lives in Compose state holders that the caller hands in. The class
 * reads a few of them to build the receipt and clears the deferred-print context and dialog state
 * before committing. It then passes the whole set to commitPendingSettlementAfterPrint, which
 * receives them all and may change them. The submitting flag covers the whole sequence, and the
 * finally block resets the receipt names and channel-processing indicators whatever the outcome.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references: every MutableState and MutableIntState belongs to the caller, so anything
 * that reads them sees the writes made here or inside the commit call. deferred is kept privately
 * and still reaches the commit as deferredSettle after the shared
 * pendingSettleAfterPrintContextDelegate is cleared. docs and settlementPrintKey are fixed at
 * construction, so clearing pendingSettlementReceiptDocsDelegate later does not change what is
 * printed.
 */
internal class SettlementPrintAndCommit(
    private val deferred: PendingSettleAfterPrintContext,
    val snackbarHostState: SnackbarHostState,
    val isSubmittingDelegate: MutableState<Boolean>,
    val ordersViewModel: OrdersViewModel,
    val docs: List<OrderReceiptFormatter.SettlementReceiptDocLine>,
    val settlementPrintKey: String,
    val receiptPartnerId: Int,
    val objectId: Int,
    val pendingSettlementReceiptPartnerNameDelegate: MutableState<String?>,
    val pendingSettlementReceiptPaymentNameDelegate: MutableState<String?>,
    val pendingSettlementReceiptAmountDelegate: MutableState<Double>,
    val pendingSettlementReceiptPartnerBalanceBeforeDelegate: MutableState<Double?>,
    val pendingSettleAfterPrintContextDelegate: MutableState<PendingSettleAfterPrintContext?>,
    val showSettlementReceiptChannelDialogDelegate: MutableState<Boolean>,
    val pendingSettlementReceiptDocsDelegate: MutableState<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>,
    val ctx: Context,
    val invoicingAllowed: Boolean,
    val userId: Int,
    val api: MicroinvestApiService,
    val selectedRows: List<OpenDebtDoc>,
    val postSalePaymentFlowDelegate: MutableState<Boolean>,
    val openDocsDelegate: MutableState<List<OpenDebtDoc>>,
    val activeHandoffOperationTypeDelegate: MutableIntState,
    val pendingSettlementReceiptPrintKeyDelegate: MutableState<String?>,
    val confirmedSalePrintChoiceDelegate: MutableState<SettlementPrintChoice?>,
    val pendingSettlementReceiptPaymentMethodDelegate: MutableIntState,
    val pendingSettlementReceiptPaymentTypeIdDelegate: MutableIntState,
    val explicitOffline: Boolean,
    val activeHandoffDocNoDelegate: MutableIntState,
    val pendingSettlementPrintDelegate: MutableState<SettlementPrintChoice?>,
    val navController: NavController,
    val showStornoPostSettlementChoiceDialogDelegate: MutableState<Boolean>,
    val pendingStornoCreditSettlementDelegate: MutableState<PendingStornoCreditSettlement?>,
    val pendingSettlementFinishDelegate: MutableState<PendingSettlementFinish?>,
    val settlementProcessingActiveDelegate: MutableState<Boolean>,
    val settlementProcessingMessageDelegate: MutableState<String>,
    val showPaymentDialogDelegate: MutableState<Boolean>,
    val paymentSessionLockedDelegate: MutableState<Boolean>,
    val showPrintTypeDialogDelegate: MutableState<Boolean>,
    val showUnpaidPrintChoiceDialogDelegate: MutableState<Boolean>,
    val paymentDialogStepDelegate: MutableState<SettlementPaymentDialogStep>,
    val showDeliveryInvoiceAfterPaymentDelegate: MutableState<Boolean>,
    val awaitingDeliveryInvoiceDelegate: MutableState<Boolean>,
    val pendingDeliveryInvoiceDocsDelegate: MutableState<List<InvoiceSaleRefDTO>>,
    val paymentOverlaySettledDelegate: MutableState<Double>,
    val paymentOverlayDueDelegate: MutableState<Double>,
    val selectedDocsDelegate: MutableState<Set<Pair<Int, Int>>>,
    val fromReportsSettlementFlowDelegate: MutableState<Boolean>,
    val postSaleHideListUntilPaymentDialogDelegate: MutableState<Boolean>,
    val hadPaymentDialogSessionDelegate: MutableState<Boolean>,
    val postSaleUnpaidPendingDelegate: MutableState<Boolean>,
    val postPaymentPrintPendingDelegate: MutableState<Boolean>,
    val postSaleSubmitPendingDelegate: MutableState<Boolean>,
    val recordedSettlementAmountDelegate: MutableState<Double>,
    val appliedPostOpSessionKeyDelegate: MutableState<String?>,
    val selectedPartnerDelegate: MutableState<PartnerDTO?>,
    val pendingPrintChoiceRetryRecordedDelegate: MutableState<Double>,
    val pendingPrintChoiceRetryUnpaidDelegate: MutableState<Boolean>,
    val settlementBlockingErrorReturnToPrintChoiceDelegate: MutableState<Boolean>,
    val settlementBlockingErrorDelegate: MutableState<String?>,
    val scope: CoroutineScope,
    val pendingPaymentRecordedDelegate: MutableState<Double>,
    val deliveryInvoiceNumberDelegate: MutableState<String>,
    val deliveryInvoiceDateDelegate: MutableState<TextFieldValue>,
    val deliveryPaymentTypeDelegate: MutableState<PaymentTypeDTO?>,
    val settlementBlockingErrorRequiresZDelegate: MutableState<Boolean>,
    val pendingStornoFiscalPrintRetryDelegate: MutableState<PendingStornoFiscalPrintRetry?>,
    val settlementReceiptChannelProcessingDelegate: MutableState<Boolean>,
    val settlementReceiptChannelProcessingMessageDelegate: MutableState<String?>
) {
    // Suspends for the print, the commit and any snackbar, so it must run inside a coroutine. A
    // second call on the same instance would print with partner and payment names that the first
    // call's finally block has already set to null.
    suspend fun run() {
        // Holds the print failure, if any, so the commit can still run and the error can be
        // reported only after it.
        var printFailed: Throwable? = null
        try {
            // Set before printing so the screen stays in its submitting state through the print,
            // the commit and any snackbar. The finally block resets it, and the commit call also
            // receives this holder.
            isSubmittingDelegate.value = true
            try {
                // The partner id is passed only when positive: 17 stays 17, while 0 or -1 becomes
                // null. The names, amount and balance are read from the state holders at call
                // time, and the fifth argument is always true.
                ordersViewModel.printSettlementIncomeExpenseReceiptBlocking(
                    pendingSettlementReceiptPartnerNameDelegate.value,
                    pendingSettlementReceiptPaymentNameDelegate.value,
                    docs,
                    settlementPrintKey,
                    true,
                    if (receiptPartnerId > 0) receiptPartnerId else null,
                    objectId,
                    pendingSettlementReceiptAmountDelegate.value,
                    pendingSettlementReceiptPartnerBalanceBeforeDelegate.value
                )
            } catch (e: Throwable) {
                // Catches every Throwable, errors included, so a failing print never stops the
                // commit below.
                printFailed = e
            }
            // A failed print still commits the settlement; the user is told afterwards.
            if (printFailed is CancellationException) throw printFailed
            // Cleared before the commit so the commit sees no deferred context, a closed channel
            // dialog and no pending receipt docs. The deferred context still reaches the commit
            // through deferredSettle.
            pendingSettleAfterPrintContextDelegate.value = null
            showSettlementReceiptChannelDialogDelegate.value = false
            // The partner and payment names are not cleared here, only in finally, so the commit
            // still sees the values used for the receipt.
            pendingSettlementReceiptDocsDelegate.value = null
            // Every state holder is passed through unchanged, and
            // showDirectSettlementProcessingWindow is fixed to false. If the commit throws an
            // Exception, the print-failure snackbar below is skipped and the catch block shows
            // that exception's message instead.
            commitPendingSettlementAfterPrint(
                ordersViewModel = ordersViewModel,
                ctx = ctx,
                invoicingAllowed = invoicingAllowed,
                snackbarHostState = snackbarHostState,
                objectId = objectId,
                userId = userId,
                api = api,
                selectedRows = selectedRows,
                postSalePaymentFlow = postSalePaymentFlowDelegate,
                openDocs = openDocsDelegate,
                activeHandoffOperationType = activeHandoffOperationTypeDelegate,
                pendingSettlementReceiptPrintKey = pendingSettlementReceiptPrintKeyDelegate,
                confirmedSalePrintChoice = confirmedSalePrintChoiceDelegate,
                pendingSettlementReceiptDocs = pendingSettlementReceiptDocsDelegate,
                pendingSettlementReceiptPartnerName = pendingSettlementReceiptPartnerNameDelegate,
                pendingSettlementReceiptPaymentName = pendingSettlementReceiptPaymentNameDelegate,
                pendingSettlementReceiptPaymentMethod = pendingSettlementReceiptPaymentMethodDelegate,
                pendingSettlementReceiptPaymentTypeId = pendingSettlementReceiptPaymentTypeIdDelegate,
                pendingSettlementReceiptAmount = pendingSettlementReceiptAmountDelegate,
                pendingSettlementReceiptPartnerBalanceBefore = pendingSettlementReceiptPartnerBalanceBeforeDelegate,
                isSubmitting = isSubmittingDelegate,
                showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialogDelegate,
                explicitOffline = explicitOffline,
                activeHandoffDocNo = activeHandoffDocNoDelegate,
                pendingSettlementPrint = pendingSettlementPrintDelegate,
                navController = navController,
                showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialogDelegate,
                pendingStornoCreditSettlement = pendingStornoCreditSettlementDelegate,
                pendingSettlementFinish = pendingSettlementFinishDelegate,
                settlementProcessingActive = settlementProcessingActiveDelegate,
                settlementProcessingMessage = settlementProcessingMessageDelegate,
                showPaymentDialog = showPaymentDialogDelegate,
                paymentSessionLocked = paymentSessionLockedDelegate,
                showPrintTypeDialog = showPrintTypeDialogDelegate,
                showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialogDelegate,
                paymentDialogStep = paymentDialogStepDelegate,
                showDeliveryInvoiceAfterPayment = showDeliveryInvoiceAfterPaymentDelegate,
                awaitingDeliveryInvoice = awaitingDeliveryInvoiceDelegate,
                pendingDeliveryInvoiceDocs = pendingDeliveryInvoiceDocsDelegate,
                paymentOverlaySettled = paymentOverlaySettledDelegate,
                paymentOverlayDue = paymentOverlayDueDelegate,
                selectedDocs = selectedDocsDelegate,
                fromReportsSettlementFlow = fromReportsSettlementFlowDelegate,
                postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialogDelegate,
                hadPaymentDialogSession = hadPaymentDialogSessionDelegate,
                postSaleUnpaidPending = postSaleUnpaidPendingDelegate,
                postPaymentPrintPending = postPaymentPrintPendingDelegate,
                postSaleSubmitPending = postSaleSubmitPendingDelegate,
                recordedSettlementAmount = recordedSettlementAmountDelegate,
                appliedPostOpSessionKey = appliedPostOpSessionKeyDelegate,
                selectedPartner = selectedPartnerDelegate,
                pendingPrintChoiceRetryRecorded = pendingPrintChoiceRetryRecordedDelegate,
                pendingPrintChoiceRetryUnpaid = pendingPrintChoiceRetryUnpaidDelegate,
                settlementBlockingErrorReturnToPrintChoice = settlementBlockingErrorReturnToPrintChoiceDelegate,
                settlementBlockingError = settlementBlockingErrorDelegate,
                scope = scope,
                pendingPaymentRecorded = pendingPaymentRecordedDelegate,
                deliveryInvoiceNumber = deliveryInvoiceNumberDelegate,
                deliveryInvoiceDate = deliveryInvoiceDateDelegate,
                deliveryPaymentType = deliveryPaymentTypeDelegate,
                settlementBlockingErrorRequiresZ = settlementBlockingErrorRequiresZDelegate,
                pendingStornoFiscalPrintRetry = pendingStornoFiscalPrintRetryDelegate,
                deferredSettle = deferred,
                showDirectSettlementProcessingWindow = false
            )
            // Reached only when the commit returned normally. With Long duration, showSnackbar
            // suspends until the message is dismissed or times out, so the finally reset waits for
            // it.
            if (printFailed != null) {
                snackbarHostState.showSnackbar(
                    "Грешка при печат. Плащането е записано.",
                    duration = SnackbarDuration.Long
                )
            }
        } catch (e: Exception) {
            // Also receives a cancellation rethrown from the print or raised in the commit. For a
            // cancellation no message is shown, run returns without rethrowing it, and finally
            // still resets state.
            if (e !is CancellationException) {
                // Shows the exception's own message and uses the fixed text when the message is
                // null. Throwables that are not Exceptions are not caught here and propagate once
                // finally has run.
                snackbarHostState.showSnackbar(e.message ?: "Грешка при разплащане.")
            }
        } finally {
            // Runs on success, failure and cancellation alike. Only the partner and payment names
            // are cleared here; the amount, the balance before and the other pending values keep
            // whatever the commit left in them.
            pendingSettlementReceiptPartnerNameDelegate.value = null
            pendingSettlementReceiptPaymentNameDelegate.value = null
            // Ends any channel-processing indicator and its message. This class only clears them
            // and never sets them itself.
            settlementReceiptChannelProcessingDelegate.value = false
            settlementReceiptChannelProcessingMessageDelegate.value = null
            // Reset last, so the submitting state lasts for the whole sequence, including a
            // snackbar that was still suspended above.
            isSubmittingDelegate.value = false
        }
    }
}
