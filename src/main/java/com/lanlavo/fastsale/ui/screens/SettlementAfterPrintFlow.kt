/*
 * Runs the step after a receipt channel is chosen for a settlement. When the chosen receipt lines
 * include sale operations, it first has the view model print fiscal receipts for the matching open
 * documents and then hands off to commitPendingSettlementAfterPrint; without sale lines it hands
 * off directly. The Compose state holders passed in are shared with the settlement screen and with
 * the commit function, so this code resets some of them before the handoff and leaves the rest for
 * the commit to read. A failed fiscal print stops the flow, clears the pending print state and
 * reopens the payment dialog instead of settling. On every exit, the finally block clears the
 * receipt partner and payment names, the channel progress flag and message, and isSubmitting.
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
import com.lanlavo.fastsale.util.FiscalPrintPaymentRules
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Фискални бонове за продажбите при нужда, после [commitPendingSettlementAfterPrint]. */
internal suspend fun settlementAfterPrintFlow(
    docs: List<OrderReceiptFormatter.SettlementReceiptDocLine>,
    ordersViewModel: OrdersViewModel,
    userId: Int,
    objectId: Int,
    snackbarHostState: SnackbarHostState,
    deferred: PendingSettleAfterPrintContext,
    pendingSettleAfterPrintContext: MutableState<PendingSettleAfterPrintContext?>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingSettlementReceiptDocs: MutableState<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>,
    paymentOverlaySettled: MutableState<Double>,
    paymentOverlayDue: MutableState<Double>,
    pendingSettlementReceiptPartnerName: MutableState<String?>,
    pendingSettlementReceiptPaymentName: MutableState<String?>,
    pendingSettlementReceiptPaymentMethod: MutableIntState,
    pendingSettlementReceiptPaymentTypeId: MutableIntState,
    settlementReceiptChannelProcessingMessage: MutableState<String?>,
    settlementProcessingMessage: MutableState<String>,
    paymentSessionLocked: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    context: Context,
    invoicingAllowed: Boolean,
    api: MicroinvestApiService,
    selectedRows: List<OpenDebtDoc>,
    postSalePaymentFlow: MutableState<Boolean>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    activeHandoffOperationType: MutableIntState,
    pendingSettlementReceiptPrintKey: MutableState<String?>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    pendingSettlementReceiptAmount: MutableState<Double>,
    pendingSettlementReceiptPartnerBalanceBefore: MutableState<Double?>,
    explicitOffline: Boolean,
    activeHandoffDocNo: MutableIntState,
    pendingSettlementPrint: MutableState<SettlementPrintChoice?>,
    navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    showPrintTypeDialog: MutableState<Boolean>,
    showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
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
    settlementReceiptChannelProcessing: MutableState<Boolean>,
) {
    // The try covers both handoffs, so exceptions from the fiscal print or from
    // commitPendingSettlementAfterPrint reach the one catch. The finally runs on success, on the
    // early returns, on failure and on cancellation.
    try {
        // Raised for the whole flow; the finally block lowers it again, including after the early
        // returns.
        isSubmitting.value = true
        // Only lines whose operationType passes isSaleOperation get fiscal receipts; lines of
        // other types take no part in the fiscal step.
        val saleDocs = docs.filter { isSaleOperation(it.operationType) }
        // An empty sale list, which includes an empty docs list, skips printing and goes straight
        // to the handoff after this block.
        if (saleDocs.isNotEmpty()) {
            // Receipt lines are matched against the current open documents to build the print
            // targets. openDocs is read here, before the commit runs and can change it.
            val targets = fiscalSettlementSaleTargetsFromReceiptLines(saleDocs, openDocs.value)
            // Payment method, type id and fiscal payment name come from the pending receipt state
            // set before this flow starts. onProgress writes the same text to both the channel
            // dialog message and the general processing message. For example, current 2, total 3
            // and docNo 1042 give "Фискален бон 2/3 (док. № 1042)…".
            val fiscalResult = ordersViewModel.printFiscalReceiptsBeforeSettlement(
                targets = targets,
                paymentMethod = pendingSettlementReceiptPaymentMethod.intValue,
                paymentTypeId = pendingSettlementReceiptPaymentTypeId.intValue,
                fiscalPaymentName = pendingSettlementReceiptPaymentName.value,
                userId = userId,
                objectId = objectId,
                onProgress = { current, total, docNo ->
                    val progressText = "Фискален бон $current/$total (док. № $docNo)…"
                    settlementReceiptChannelProcessingMessage.value = progressText
                    settlementProcessingMessage.value = progressText
                },
            )
            // On failure no settlement is committed. The overlay totals go to zero, the pending
            // context, channel dialog and pending docs are dropped, the session is unlocked and
            // processing stops, so the user comes back to the payment dialog without a
            // half-finished print step.
            if (fiscalResult.isFailure) {
                paymentOverlaySettled.value = 0.0
                paymentOverlayDue.value = 0.0
                pendingSettleAfterPrintContext.value = null
                showSettlementReceiptChannelDialog.value = false
                pendingSettlementReceiptDocs.value = null
                pendingSettlementReceiptPartnerName.value = null
                pendingSettlementReceiptPaymentName.value = null
                paymentSessionLocked.value = false
                isSubmitting.value = false
                settlementProcessingActive.value = false
                settlementProcessingMessage.value = ""
                // showSnackbar suspends until the message is dismissed or times out, so the
                // payment dialog reopens only after that. The exception's message is shown when
                // present, otherwise a fixed fallback text.
                snackbarHostState.showSnackbar(
                    fiscalResult.exceptionOrNull()?.message ?: "Грешка при фискален бон.",
                    duration = SnackbarDuration.Long,
                )
                showPaymentDialog.value = true
                // Returning here still runs the finally block, which clears the channel progress
                // state that onProgress may have set.
                return
            }
            // The transaction number is derived only from the pending payment method and payment
            // name. It replaces the one in the settle request, so the settlement that follows a
            // printed fiscal receipt carries it.
            val paymentTransactionNumberForFiscal =
                FiscalPrintPaymentRules.paymentTransactionNumber(
                    pendingSettlementReceiptPaymentMethod.intValue,
                    pendingSettlementReceiptPaymentName.value,
                )
            // Only transactionNumber is replaced. Every other field of deferred and of its
            // settleRequest is kept.
            val deferredWithFiscalRef = deferred.copy(
                settleRequest = deferred.settleRequest.copy(
                    transactionNumber = paymentTransactionNumberForFiscal,
                ),
            )
            // Cleared before the commit, so commitPendingSettlementAfterPrint sees
            // pendingSettlementReceiptDocs already null and the channel dialog closed. The partner
            // and payment names are not cleared until the finally block, so the commit can still
            // read them.
            pendingSettleAfterPrintContext.value = null
            showSettlementReceiptChannelDialog.value = false
            pendingSettlementReceiptDocs.value = null
            // After a successful fiscal print, the commit gets the request with the new
            // transaction number and showDirectSettlementProcessingWindow set to false. The
            // non-sale path below passes the unchanged request and true.
            commitPendingSettlementAfterPrint(
                ordersViewModel = ordersViewModel,
                ctx = context,
                invoicingAllowed = invoicingAllowed,
                snackbarHostState = snackbarHostState,
                objectId = objectId,
                userId = userId,
                api = api,
                selectedRows = selectedRows,
                postSalePaymentFlow = postSalePaymentFlow,
                openDocs = openDocs,
                activeHandoffOperationType = activeHandoffOperationType,
                pendingSettlementReceiptPrintKey = pendingSettlementReceiptPrintKey,
                confirmedSalePrintChoice = confirmedSalePrintChoice,
                pendingSettlementReceiptDocs = pendingSettlementReceiptDocs,
                pendingSettlementReceiptPartnerName = pendingSettlementReceiptPartnerName,
                pendingSettlementReceiptPaymentName = pendingSettlementReceiptPaymentName,
                pendingSettlementReceiptPaymentMethod = pendingSettlementReceiptPaymentMethod,
                pendingSettlementReceiptPaymentTypeId = pendingSettlementReceiptPaymentTypeId,
                pendingSettlementReceiptAmount = pendingSettlementReceiptAmount,
                pendingSettlementReceiptPartnerBalanceBefore = pendingSettlementReceiptPartnerBalanceBefore,
                isSubmitting = isSubmitting,
                showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
                explicitOffline = explicitOffline,
                activeHandoffDocNo = activeHandoffDocNo,
                pendingSettlementPrint = pendingSettlementPrint,
                navController = navController,
                showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
                pendingStornoCreditSettlement = pendingStornoCreditSettlement,
                pendingSettlementFinish = pendingSettlementFinish,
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
                postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
                hadPaymentDialogSession = hadPaymentDialogSession,
                postSaleUnpaidPending = postSaleUnpaidPending,
                postPaymentPrintPending = postPaymentPrintPending,
                postSaleSubmitPending = postSaleSubmitPending,
                recordedSettlementAmount = recordedSettlementAmount,
                appliedPostOpSessionKey = appliedPostOpSessionKey,
                selectedPartner = selectedPartner,
                pendingPrintChoiceRetryRecorded = pendingPrintChoiceRetryRecorded,
                pendingPrintChoiceRetryUnpaid = pendingPrintChoiceRetryUnpaid,
                settlementBlockingErrorReturnToPrintChoice = settlementBlockingErrorReturnToPrintChoice,
                settlementBlockingError = settlementBlockingError,
                scope = scope,
                pendingPaymentRecorded = pendingPaymentRecorded,
                deliveryInvoiceNumber = deliveryInvoiceNumber,
                deliveryInvoiceDate = deliveryInvoiceDate,
                deliveryPaymentType = deliveryPaymentType,
                settlementBlockingErrorRequiresZ = settlementBlockingErrorRequiresZ,
                pendingStornoFiscalPrintRetry = pendingStornoFiscalPrintRetry,
                deferredSettle = deferredWithFiscalRef,
                showDirectSettlementProcessingWindow = false,
            )
            // Returning here skips the non-fiscal handoff, so the settlement is committed only
            // once per call.
            return
        }
        // Same reset as the fiscal path performs before its commit, so both paths hand the commit
        // the same cleared docs and dialog state.
        pendingSettleAfterPrintContext.value = null
        showSettlementReceiptChannelDialog.value = false
        pendingSettlementReceiptDocs.value = null
        // With no sale lines, the deferred request is committed as received, keeping its own
        // transactionNumber, and the direct processing window is requested.
        commitPendingSettlementAfterPrint(
            ordersViewModel = ordersViewModel,
            ctx = context,
            invoicingAllowed = invoicingAllowed,
            snackbarHostState = snackbarHostState,
            objectId = objectId,
            userId = userId,
            api = api,
            selectedRows = selectedRows,
            postSalePaymentFlow = postSalePaymentFlow,
            openDocs = openDocs,
            activeHandoffOperationType = activeHandoffOperationType,
            pendingSettlementReceiptPrintKey = pendingSettlementReceiptPrintKey,
            confirmedSalePrintChoice = confirmedSalePrintChoice,
            pendingSettlementReceiptDocs = pendingSettlementReceiptDocs,
            pendingSettlementReceiptPartnerName = pendingSettlementReceiptPartnerName,
            pendingSettlementReceiptPaymentName = pendingSettlementReceiptPaymentName,
            pendingSettlementReceiptPaymentMethod = pendingSettlementReceiptPaymentMethod,
            pendingSettlementReceiptPaymentTypeId = pendingSettlementReceiptPaymentTypeId,
            pendingSettlementReceiptAmount = pendingSettlementReceiptAmount,
            pendingSettlementReceiptPartnerBalanceBefore = pendingSettlementReceiptPartnerBalanceBefore,
            isSubmitting = isSubmitting,
            showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
            explicitOffline = explicitOffline,
            activeHandoffDocNo = activeHandoffDocNo,
            pendingSettlementPrint = pendingSettlementPrint,
            navController = navController,
            showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
            pendingStornoCreditSettlement = pendingStornoCreditSettlement,
            pendingSettlementFinish = pendingSettlementFinish,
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
            postSaleHideListUntilPaymentDialog = postSaleHideListUntilPaymentDialog,
            hadPaymentDialogSession = hadPaymentDialogSession,
            postSaleUnpaidPending = postSaleUnpaidPending,
            postPaymentPrintPending = postPaymentPrintPending,
            postSaleSubmitPending = postSaleSubmitPending,
            recordedSettlementAmount = recordedSettlementAmount,
            appliedPostOpSessionKey = appliedPostOpSessionKey,
            selectedPartner = selectedPartner,
            pendingPrintChoiceRetryRecorded = pendingPrintChoiceRetryRecorded,
            pendingPrintChoiceRetryUnpaid = pendingPrintChoiceRetryUnpaid,
            settlementBlockingErrorReturnToPrintChoice = settlementBlockingErrorReturnToPrintChoice,
            settlementBlockingError = settlementBlockingError,
            scope = scope,
            pendingPaymentRecorded = pendingPaymentRecorded,
            deliveryInvoiceNumber = deliveryInvoiceNumber,
            deliveryInvoiceDate = deliveryInvoiceDate,
            deliveryPaymentType = deliveryPaymentType,
            settlementBlockingErrorRequiresZ = settlementBlockingErrorRequiresZ,
            pendingStornoFiscalPrintRetry = pendingStornoFiscalPrintRetry,
            deferredSettle = deferred,
            showDirectSettlementProcessingWindow = true,
        )
    } catch (exception: Exception) {
        // Coroutine cancellation in kotlinx.coroutines uses this JVM CancellationException type,
        // so a cancelled job returns here without a snackbar. The exception is not rethrown, and
        // the finally block still runs.
        if (exception is CancellationException) return
        // Any other exception, from the print step or the commit, is shown with its message or a
        // generic payment error text. Nothing is reset here beyond the finally block, so flags
        // such as paymentSessionLocked and settlementProcessingActive keep whatever value they had
        // when the exception was thrown.
        snackbarHostState.showSnackbar(exception.message ?: "Грешка при разплащане.")
    } finally {
        // Runs after every exit, including the early returns and after
        // commitPendingSettlementAfterPrint has read these names. The pending payment method and
        // type id are left unchanged.
        pendingSettlementReceiptPartnerName.value = null
        pendingSettlementReceiptPaymentName.value = null
        // Clears the channel progress flag and the message written by onProgress.
        settlementReceiptChannelProcessing.value = false
        settlementReceiptChannelProcessingMessage.value = null
        // isSubmitting ends false on every exit, even if the commit changed it while it ran.
        isSubmitting.value = false
    }
}
