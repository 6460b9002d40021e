/*
 * Ends a settlement operation by choosing one of two finishing routines based on the payment
 * amount recorded so far. The class is built with references to the screen's shared MutableState
 * and MutableIntState holders, plus the view model, navigation controller and snackbar host. Its
 * suspending invoke reads the pending amount and forwards the matching subset of those holders to
 * the chosen routine. Because the holders are passed rather than their values, anything the
 * routine writes into them is visible to all other code that reads the same holders.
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
 * Keeps only references and no state of its own, so one instance can be invoked again and each
 * call reads pendingPaymentRecorded afresh. objectId and userId are plain Ints captured at
 * construction, so a different object or user needs a new instance.
 */
internal class SettlementFinishAction(
    private val pendingPaymentRecorded: MutableState<Double>,
    private val ordersViewModel: OrdersViewModel,
    private val objectId: Int,
    private val userId: Int,
    private val ctx: Context,
    private val navController: NavController,
    private val snackbarHostState: SnackbarHostState,
    private val activeHandoffOperationType: MutableIntState,
    private val fromReportsSettlementFlow: MutableState<Boolean>,
    private val activeHandoffDocNo: MutableIntState,
    private val selectedPartner: MutableState<PartnerDTO?>,
    private val activeHandoffPartnerId: MutableIntState,
    private val showPaymentDialog: MutableState<Boolean>,
    private val showPrintTypeDialog: MutableState<Boolean>,
    private val showUnpaidPrintChoiceDialog: MutableState<Boolean>,
    private val paymentDialogStep: MutableState<SettlementPaymentDialogStep>,
    private val postSalePaymentFlow: MutableState<Boolean>,
    private val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    private val hadPaymentDialogSession: MutableState<Boolean>,
    private val postSaleUnpaidPending: MutableState<Boolean>,
    private val postPaymentPrintPending: MutableState<Boolean>,
    private val postSaleSubmitPending: MutableState<Boolean>,
    private val recordedSettlementAmount: MutableState<Double>,
    private val paymentSessionLocked: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
    private val settlementProcessingActive: MutableState<Boolean>,
    private val settlementProcessingMessage: MutableState<String>,
    private val appliedPostOpSessionKey: MutableState<String?>,
    private val showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    private val showSettlementReceiptChannelDialog: MutableState<Boolean>,
    private val pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    private val pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    private val showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    private val awaitingDeliveryInvoice: MutableState<Boolean>,
    private val pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    private val paymentOverlaySettled: MutableState<Double>,
    private val paymentOverlayDue: MutableState<Double>,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    private val confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>
) {
    // Must be called from a coroutine because it is suspending. Exactly one of the two finishing
    // routines runs per call, and no result is returned, so any follow-up work has to be sequenced
    // after this call.
    suspend operator fun invoke() {
        // Read once to pick the branch. For example, 0.00005 or any negative amount takes the
        // no-payment route, while 0.01 goes to finishPaymentSuccess.
        val applied = pendingPaymentRecorded.value
        // Amounts at or below the epsilon count as no payment recorded.
        if (applied <= 0.0001) {
            // This call does not pass the no-payment route the storno, receipt-channel,
            // delivery-invoice, overlay, selected-document or print-choice holders. It does hand
            // over the dialog, post-sale and submit flags, the handoff ids and the post-operation
            // session key.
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
        } else {
            // The payment route receives the amount as a Double read at call time rather than as
            // the holder, so it works with that snapshot. The value is read again here and matches
            // applied as long as nothing changes the holder between the two reads.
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
                pendingPaymentRecorded.value
            )
        }
    }
}
