/*
 * Finishes a payment taken on the settlement screen: it records refunds for storno and credit-note
 * documents, prints them as chosen, prints a sale after its payment, opens the supplier invoice
 * form after a purchase payment, and fills the storno fiscal form. Every function works on the
 * screen's own MutableState holders, which are passed through unchanged, so each write lands
 * directly in the UI. A refund moves through pendingStornoCreditSettlement:
 * runPostStornoCreditSettlementIfNeeded records the payment and fills that holder. The print step,
 * the second executeStornoCreditSettlement, clears it, prints, and then finishes either through
 * the first overload or, when printing failed, through finishPaymentSuccess. While the receipt
 * channel dialog is open, a finish is kept in pendingSettlementFinish until
 * completeSettlementReceiptChannelDialog releases it.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.finalizeCreditNoteAfterSettlement
import com.lanlavo.fastsale.ui.viewmodel.queueOrderThermalInvoiceAndTradePrintInternal
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.localDateToDdMmYyyy
import com.lanlavo.fastsale.util.StornoPostSettlementPrint
import com.lanlavo.fastsale.util.StornoPostSettlementScenario
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice
import com.lanlavo.fastsale.util.StornoFiscalBonFormData
import com.lanlavo.fastsale.util.StornoFiscalBonReason
import com.lanlavo.fastsale.util.StornoFiscalBonUnpHelper
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lanlavo.fiscal.FiscalErrorMessages
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Показуємо повідомлення на [SnackbarDuration.Long] і чекаємо, поки snackbar зникне, далі завершуємо оплату.
 */
private suspend fun finishAfterPostPaymentSnackbar(
    snackbarHostState: SnackbarHostState,
    msg: String,
    recorded: Double,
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
    selectedPartner: MutableState<PartnerDTO?>
) {
    // If the coroutine is cancelled while the snackbar is waiting, the finish call below never
    // runs, so the session state stays exactly as it was before this function.
    snackbarHostState.showSnackbar(
        message = msg,
        duration = SnackbarDuration.Long
    )
    // Each state holder is the caller's own object, passed on as is, so whatever the finish step
    // writes into it is what the caller's UI reads. The amount in recorded is handed over
    // unchanged from this function's caller.
    confirmPostPaymentPrintChoice(
        recorded, ordersViewModel, snackbarHostState, ctx, navController, showStornoPostSettlementChoiceDialog,
        showSettlementReceiptChannelDialog, pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting,
        settlementProcessingActive, settlementProcessingMessage, showPaymentDialog, paymentSessionLocked,
        showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, showDeliveryInvoiceAfterPayment,
        awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue, selectedDocs,
        fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
        postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice,
        recordedSettlementAmount, appliedPostOpSessionKey, activeHandoffOperationType, selectedPartner,
    )
}

/**
 * Success tail of a refund. It finishes the session through confirmPostPaymentPrintChoice, then
 * tells the operator which documents the print choice produced. The print step further down calls
 * it once the print has succeeded, or when there was no document number to print.
 */
internal suspend fun executeStornoCreditSettlement(
    recorded: Double,
    choice: StornoSettlementPrintChoice?,
    snackbarHostState: SnackbarHostState,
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
    // This runs before the snackbar because showSnackbar suspends until the snackbar is dismissed
    // or times out. Running it first means the dialog and session state is updated while the
    // message is still on screen. `recorded` is passed unchanged.
    confirmPostPaymentPrintChoice(
        recorded, ordersViewModel, snackbarHostState, ctx, navController, showStornoPostSettlementChoiceDialog,
        showSettlementReceiptChannelDialog, pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting,
        settlementProcessingActive, settlementProcessingMessage, showPaymentDialog, paymentSessionLocked,
        showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, showDeliveryInvoiceAfterPayment,
        awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue, selectedDocs,
        fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
        postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice,
        recordedSettlementAmount, appliedPostOpSessionKey, activeHandoffOperationType, selectedPartner,
    )
    // The when is an expression over a nullable enum, so it must cover null and every constant.
    // Adding a constant to StornoSettlementPrintChoice fails to compile until it gets its own
    // message here.
    val creditNoteHint =
        when (choice) {
            // A null choice comes from an operator cancel or a refund without a stored choice, so
            // this message only says the credit note was issued and does not mention any print.
            null ->
                "Кредитното известие е издадено."
            // Each print choice gets a message naming the documents it produces and, where two
            // devices are involved, which device printed which document.
            StornoSettlementPrintChoice.FISCAL_STORNO_AND_CREDIT_NOTE_FU ->
                "Сторно и кредитно известие са отпечатани от ФУ."
            StornoSettlementPrintChoice.FISCAL_STORNO_FU_THERMAL_CREDIT_NOTE ->
                "Сторно от ФУ и кредитно известие от принтер."
            StornoSettlementPrintChoice.THERMAL_CREDIT_NOTE_ONLY ->
                "Кредитното известие е отпечатано."
            StornoSettlementPrintChoice.COMPLAINT_PROTOCOL_THERMAL ->
                "Протоколът за рекламация е отпечатан."
            StornoSettlementPrintChoice.FISCAL_STORNO_ONLY ->
                "Сторното е отпечатано."
            StornoSettlementPrintChoice.EXPENSE_CASH_ORDER_THERMAL ->
                "Разходният касов ордер е отпечатан."
        }
    // No duration is given, so the default short snackbar is used. The call suspends until the
    // snackbar is dismissed or times out, and the caller resumes only after that.
    snackbarHostState.showSnackbar(message = creditNoteHint)
}

/** Storno and credit-note documents: their payment is a refund to the customer. */
internal fun isStornoCreditOperation(operationType: Int): Boolean = operationType == 34 || operationType == 27

/**
 * Records the payment of [selectedRows] when they hold a storno or credit-note document (the whole
 * payable amount when [amountRequested] is 0), then keeps the refund's print choice pending, so
 * finishPaymentSuccess opens the storno print choice. A refused payment unlocks the payment dialog
 * and throws its message.
 */
internal suspend fun runPostStornoCreditSettlementIfNeeded(
    selectedRows: List<OpenDebtDoc>,
    postSalePaymentFlow: MutableState<Boolean>,
    activeHandoffOperationType: MutableIntState,
    activeHandoffDocNo: MutableIntState,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    pendingPaymentRecorded: MutableState<Double>,
    deliveryInvoiceNumber: MutableState<String>,
    deliveryInvoiceDate: MutableState<TextFieldValue>,
    deliveryPaymentType: MutableState<PaymentTypeDTO?>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    ordersViewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    navController: NavController,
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
    scope: CoroutineScope,
    objectId: Int,
    userId: Int,
    openDocs: MutableState<List<OpenDebtDoc>>,
    settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    settlementBlockingError: MutableState<String?>,
    amountRequested: Double,
    partner: PartnerDTO,
    paymentType: PaymentTypeDTO,
) {
    // Operation types 34 and 27 are the storno and the credit note. Only these rows decide whether
    // this function does anything, and they supply the document numbers kept below.
    val stornoRows = selectedRows.filter { isStornoCreditOperation(it.operationType) }
    // With no storno or credit-note row, nothing is recorded and no state is touched, so the
    // caller's normal payment path goes on.
    if (stornoRows.isEmpty()) return
    // The request is built from every selected row, not only the storno rows, so a mixed selection
    // is settled in one request. Rows whose payable amount is zero or below are dropped. For
    // example, rows with 12.50, 0.00 and 7.50 payable become two documents.
    val docsReq = selectedRows
        .filter { settlementPayableAmount(it.openAmount) > 0.0 }
        .map { SettleDocumentRequestDTO(it.operationType, it.documentNumber, settlementPayableAmount(it.openAmount)) }
    // An amount above 0.0001 is taken as typed, and anything smaller counts as "pay everything".
    // For example, amountRequested 0 with documents of 12.50 and 7.50 records 20.00, while
    // amountRequested 15 records 15 over the same documents.
    val recorded = amountRequested.takeIf { it > 0.0001 } ?: docsReq.sumOf { it.amount ?: 0.0 }
    // The processing overlay is raised before the network request, so the operator sees the wait
    // while the request suspends.
    settlementProcessingActive.value = true
    settlementProcessingMessage.value = "Записване на плащането…"
    // Turns the callback of settlePayments into a suspension; the Result passed to the callback is
    // what resumes this coroutine. The payment date is today's date in ISO form.
    val result = suspendCancellableCoroutine { cont ->
        ordersViewModel.settlePayments(
            ctx,
            SettlePaymentsRequestDTO(
                partnerId = partner.id,
                objectId = objectId,
                userId = userId,
                amount = recorded,
                paymentType = paymentType.id,
                documents = docsReq,
                paymentDate = LocalDate.now().toString(),
            ),
        ) { cont.resume(it) }
    }
    // On failure, the payment UI is released and the exception is rethrown before any pending
    // value is written. pendingPaymentRecorded and pendingStornoCreditSettlement therefore keep
    // their earlier values, and no refund is left waiting for a print.
    result.exceptionOrNull()?.let { e ->
        releaseSettlementProcessingOnError(
            paymentSessionLocked, isSubmitting, settlementProcessingActive, settlementProcessingMessage,
            postSalePaymentFlow, fromReportsSettlementFlow, showPaymentDialog,
        )
        throw e
    }
    // Reached only when the payment was accepted, so the stored amount is the one the request
    // carried.
    pendingPaymentRecorded.value = recorded
    // The scenario comes from the deferred receipt snapshot. When there is no snapshot, or it
    // holds no scenario, the fiscal-storno-or-complaint scenario is used, and that decides which
    // print choices are offered.
    val scenario = ordersViewModel.deferredSettlementReceiptPrint?.stornoPostSettlementScenario
        ?: StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT
    // Only the first row of each type supplies a number: the first 27 row gives the credit note
    // and the first 34 row gives the storno. Either number is null when its type was not selected.
    // The offered print choices depend on the scenario, the amount and the payment method and
    // name.
    pendingStornoCreditSettlement.value = PendingStornoCreditSettlement(
        recorded = recorded,
        creditNoteDocNo = stornoRows.firstOrNull { it.operationType == 27 }?.documentNumber,
        stornoDocNo = stornoRows.firstOrNull { it.operationType == 34 }?.documentNumber,
        partner = partner,
        paymentType = paymentType,
        settlementDocs = docsReq,
        openStornoPrintChoices = StornoPostSettlementPrint.availablePrintChoices(
            ctx, scenario, recorded, paymentType.paymentMethod, paymentType.name,
        ),
    )
    // Runs only after pendingStornoCreditSettlement is filled, so the finish step sees the pending
    // refund and does not close the session as a plain payment.
    confirmPostPaymentPrintChoice(
        recorded, ordersViewModel, snackbarHostState, ctx, navController, showStornoPostSettlementChoiceDialog,
        showSettlementReceiptChannelDialog, pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting,
        settlementProcessingActive, settlementProcessingMessage, showPaymentDialog, paymentSessionLocked,
        showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, showDeliveryInvoiceAfterPayment,
        awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue, selectedDocs,
        fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
        postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice,
        recordedSettlementAmount, appliedPostOpSessionKey, activeHandoffOperationType, selectedPartner,
    )
}

/**
 * Prints the refund of a recorded storno/credit-note payment as [settlementToRun] chose (none when
 * the operator cancelled), then finishes the payment. A failed fiscal print shows the blocking
 * error, with the Z report retry where the device asks for one; the payment stays recorded.
 */
internal suspend fun executeStornoCreditSettlement(
    model: OrdersViewModel,
    objectId: Int,
    userId: Int,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
    controller: NavController,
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
    openDocs: MutableState<List<OpenDebtDoc>>,
    settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    settlementBlockingError: MutableState<String?>,
    settlementToRun: PendingStornoCreditSettlement,
    fiscalFlowCancelledByOperator: Boolean?,
) {
    // Only an explicit true drops the choice, and a null or false flag keeps the stored
    // printChoice. For example, a cancel from the print dialog gives null, which then reaches the
    // finalize calls and the success message as "no print chosen".
    val choice = if (fiscalFlowCancelledByOperator == true) null else settlementToRun.printChoice
    // The storno number wins over the credit-note number. When both are null, the print block is
    // skipped, printed stays true, and the success tail still runs.
    val docNo = settlementToRun.stornoDocNo ?: settlementToRun.creditNoteDocNo
    // Cleared first, so finishPaymentSuccess below closes the session instead of asking again.
    pendingStornoCreditSettlement.value = null
    // The choice dialog is closed before any printing starts, so it cannot be confirmed a second
    // time while the print runs.
    showStornoPostSettlementChoiceDialog.value = false
    // Starts true, so both a successful print and a refund with nothing to print go through the
    // success tail below. Only the catch block sets it to false.
    var printed = true
    if (docNo != null) {
        // Raises the submit and processing flags for the print. This function does not lower them
        // itself; the finish call that follows is what the session ends on.
        isSubmitting.value = true
        settlementProcessingActive.value = true
        settlementProcessingMessage.value = "Печат на сторно…"
        try {
            // The deferred snapshot is read once and may be null. It supplies both the scenario
            // and the source sale used by the credit-note branch.
            val snap = model.deferredSettlementReceiptPrint
            val scenario = snap?.stornoPostSettlementScenario
            val creditNoteDocNo = settlementToRun.creditNoteDocNo
            // The credit-note path needs both a credit-note number and one of the two credit-note
            // scenarios. For example, a credit note 15 with no storno number under the
            // fiscal-storno-or-complaint scenario takes the else branch, and document 15 is sent
            // to finalizeStornoAfterSettlement.
            if (creditNoteDocNo != null && (scenario == StornoPostSettlementScenario.CREDIT_NOTE_THERMAL ||
                    scenario == StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE)
            ) {
                // A credit against an invoiced sale: the credit note is issued to that invoice, then printed.
                val partner = settlementToRun.partner
                val paymentType = settlementToRun.paymentType
                // Without a snapshot, or without a source sale in it, 0 is used as the sale number
                // for the metadata lookup and the credit-note call.
                val sourceSale = snap?.sourceSaleDocumentNumber ?: 0
                // The number of the invoice behind the source sale; it is blank when the lookup
                // returns no metadata or no invoice number.
                val relatedInvoice = model.fetchSaleDocumentMeta(
                    context, sourceSale, OrdersUserRealTimeFilter.ALL, OrdersViewModel.ReportsLoadKind.SALES,
                )?.invoiceNumber.orEmpty()
                // Collects an error that finalizeCreditNoteAfterSettlement reports through its
                // error callback rather than by throwing.
                var error: String? = null
                model.finalizeCreditNoteAfterSettlement(
                    snap, partner.id, objectId, creditNoteDocNo, userId, paymentType.id, relatedInvoice, sourceSale, choice,
                    paymentType.paymentMethod, paymentType.name, partner.taxNo.orEmpty(), partner.mol.orEmpty(), { error = it }, {},
                )
                // An error reported by the time the call returns is rethrown as an exception, so
                // the catch block below handles it like any other print failure.
                error?.let { throw IllegalStateException(it) }
            } else {
                // The storno path sends the settled amount along, so the storno is finalized
                // against what was actually paid, not against the document's open amount.
                model.finalizeStornoAfterSettlement(
                    stornoDocumentNumber = docNo,
                    objectId = objectId,
                    partnerId = settlementToRun.partner.id,
                    printChoice = choice,
                    paymentTypeName = settlementToRun.paymentType.name,
                    settlementPaidAmount = settlementToRun.recorded,
                )
            }
        } catch (e: Exception) {
            // Cancelling the coroutine must still propagate, so it is not shown to the operator as
            // a print failure.
            if (e is CancellationException) throw e
            // The payment is already recorded on the server, so a failed print only changes how
            // the session ends below; it does not undo the refund.
            printed = false
            // The flag stays set after this call, so the blocking error the screen shows can offer
            // the Z report before a retry.
            settlementBlockingErrorRequiresZ.value = FiscalErrorMessages.requiresZReportBeforeRetry(e)
            if (settlementBlockingErrorRequiresZ.value) {
                // A retry record is kept only when a Z report is required. It holds the document
                // number, the partner and the paid amount, so the print can run again later
                // without recording the payment a second time.
                pendingStornoFiscalPrintRetry.value =
                    PendingStornoFiscalPrintRetry(docNo, settlementToRun.partner.id, settlementToRun.recorded)
            }
            // The Z report message replaces the device's own error when a Z report is required.
            // Otherwise the exception text is shown, or a generic storno print error when the
            // exception has no message.
            showSettlementBlockingError(
                context,
                settlementBlockingError,
                if (settlementBlockingErrorRequiresZ.value) {
                    FiscalErrorMessages.zReportRequiredMessage()
                } else {
                    e.message ?: "Грешка при печат на сторно."
                },
            )
        }
    }
    // After a failed print the session is finished directly with the recorded amount. The success
    // message is skipped, because it would claim a print that did not happen.
    if (!printed) {
        finishPaymentSuccess(
            model, snackbarHostState, context, controller, showStornoPostSettlementChoiceDialog,
            showSettlementReceiptChannelDialog, pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting,
            settlementProcessingActive, settlementProcessingMessage, showPaymentDialog, paymentSessionLocked,
            showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, showDeliveryInvoiceAfterPayment,
            awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue, selectedDocs,
            fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
            postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice,
            recordedSettlementAmount, appliedPostOpSessionKey, activeHandoffOperationType, selectedPartner,
            settlementToRun.recorded,
        )
        return
    }
    // Success tail: the print succeeded, or there was no document to print. The same choice that
    // was printed decides the message shown.
    executeStornoCreditSettlement(
        recorded = settlementToRun.recorded,
        choice = choice,
        snackbarHostState = snackbarHostState,
        ordersViewModel = model,
        ctx = context,
        navController = controller,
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
    )
}

/** The storno print choice was dismissed: the recorded refund finishes without printing. */
internal suspend fun finishStornoFromSettlementDialog(
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    pendingSettlementReceiptDocs: MutableState<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>,
    pendingSettlementReceiptPartnerName: MutableState<String?>,
    pendingSettlementReceiptPaymentName: MutableState<String?>,
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
    navController: NavController,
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
    openDocs: MutableState<List<OpenDebtDoc>>,
    settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>,
    settlementBlockingError: MutableState<String?>,
) {
    // The dialog and the receipt data are cleared before the pending refund is read, so they are
    // reset even when there is no refund to go on with.
    showStornoPostSettlementChoiceDialog.value = false
    pendingSettlementReceiptDocs.value = null
    pendingSettlementReceiptPartnerName.value = null
    pendingSettlementReceiptPaymentName.value = null
    // Without a pending refund, only the resets above take effect and the function returns.
    val settlement = pendingStornoCreditSettlement.value ?: return
    // The pending refund is handed on with the operator-cancel flag set, so the step after it runs
    // with the cancel marked instead of a print choice made in this dialog.
    runStornoCreditSettlement(
        settlement, ordersViewModel, objectId, userId, snackbarHostState, scope, context, navController,
        showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog, pendingStornoCreditSettlement,
        pendingSettlementFinish, isSubmitting, settlementProcessingActive, settlementProcessingMessage, showPaymentDialog,
        paymentSessionLocked, showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep,
        showDeliveryInvoiceAfterPayment, awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled,
        paymentOverlayDue, selectedDocs, fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog,
        hadPaymentDialogSession, postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending,
        confirmedSalePrintChoice, recordedSettlementAmount, appliedPostOpSessionKey, activeHandoffOperationType,
        selectedPartner, openDocs, settlementBlockingErrorRequiresZ, pendingStornoFiscalPrintRetry, settlementBlockingError,
        fiscalFlowCancelledByOperator = true,
    )
}

/**
 * Closes the receipt channel choice once its print is done, and finishes the payment it held
 * back (finishPaymentSuccess keeps it in [pendingSettlementFinish] while the choice is open).
 */
internal suspend fun completeSettlementReceiptChannelDialog(
    scope: CoroutineScope,
    showSettlementReceiptChannelDialog: MutableState<Boolean>,
    settlementReceiptChannelProcessing: MutableState<Boolean>,
    settlementReceiptChannelProcessingMessage: MutableState<String?>,
    pendingSettlementReceiptDocs: MutableState<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>,
    pendingSettlementReceiptPartnerName: MutableState<String?>,
    pendingSettlementReceiptPaymentName: MutableState<String?>,
    pendingSettlementReceiptAmount: MutableState<Double>,
    pendingStornoCreditSettlement: MutableState<PendingStornoCreditSettlement?>,
    pendingSettlementFinish: MutableState<PendingSettlementFinish?>,
    ordersViewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    navController: NavController,
    showStornoPostSettlementChoiceDialog: MutableState<Boolean>,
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
    // Both values are read before the resets below, which set the amount to 0.0 and the held
    // finish to null.
    val amount = pendingSettlementReceiptAmount.value
    // A finish that was held back while the channel choice was open; it is null when none was
    // held.
    val held = pendingSettlementFinish.value
    showSettlementReceiptChannelDialog.value = false
    settlementReceiptChannelProcessing.value = false
    settlementReceiptChannelProcessingMessage.value = null
    pendingSettlementReceiptDocs.value = null
    pendingSettlementReceiptPartnerName.value = null
    pendingSettlementReceiptPaymentName.value = null
    pendingSettlementReceiptAmount.value = 0.0
    // Cleared before finishPaymentSuccess runs, so the same finish is not found again and run
    // twice.
    pendingSettlementFinish.value = null
    // A held finish supplies its own amount and new-sale flag. Otherwise the receipt amount is
    // used without a new sale. For example, nothing held with a receipt amount of 40.0 finishes
    // with 40.0 and openNewSale false.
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
        recorded = held?.recorded ?: amount,
        openNewSale = held?.openNewSale ?: false,
    )
}

/**
 * After a delivery handed over for payment, opens the form for the supplier's invoice of that
 * delivery ([recorded] is what was paid); any other document finishes the operation unpaid.
 */
internal suspend fun openDeliveryInvoiceReceipt(
    activeHandoffDocNo: MutableIntState,
    activeHandoffOperationType: MutableIntState,
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    ctx: Context,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    fromReportsSettlementFlow: MutableState<Boolean>,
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
    appliedPostOpSessionKey: MutableState<String?>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>>,
    pendingPaymentRecorded: MutableState<Double>,
    deliveryInvoiceNumber: MutableState<String>,
    deliveryInvoiceDate: MutableState<TextFieldValue>,
    paymentTypes: MutableState<List<PaymentTypeDTO>>,
    lastSettlementPaymentTypeId: MutableIntState,
    deliveryPaymentType: MutableState<PaymentTypeDTO?>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    recorded: Double,
) {
    // The document handed over for payment, read from the handoff holders.
    val docNo = activeHandoffDocNo.intValue
    val op = activeHandoffOperationType.intValue
    // A document number of zero or below, or any category other than purchase, goes to the normal
    // finish. For example, a purchase with document 120 opens the invoice form, while a sale with
    // document 120 finishes here.
    if (docNo <= 0 || settlementSelectionCategory(op) != SettlementSelectionCategory.PURCHASE) {
        finishOperationFromSettlement(
            ordersViewModel, objectId, userId, ctx, navController, snackbarHostState, activeHandoffOperationType,
            fromReportsSettlementFlow, activeHandoffDocNo, selectedPartner, activeHandoffPartnerId, showPaymentDialog,
            showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, postSalePaymentFlow,
            postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, postSaleUnpaidPending, postPaymentPrintPending,
            postSaleSubmitPending, recordedSettlementAmount, paymentSessionLocked, isSubmitting,
            settlementProcessingActive, settlementProcessingMessage, appliedPostOpSessionKey,
        )
        return
    }
    // The payment dialog and its locks are released first, so the delivery invoice form can take
    // over the screen without a busy overlay behind it.
    showPaymentDialog.value = false
    paymentSessionLocked.value = false
    isSubmitting.value = false
    settlementProcessingActive.value = false
    settlementProcessingMessage.value = ""
    // The form is bound to exactly this one purchase document.
    pendingDeliveryInvoiceDocs.value = listOf(InvoiceSaleRefDTO(op, docNo))
    // Keeps the paid amount, so the invoice step can finish the payment with it once the
    // supplier's invoice is entered.
    pendingPaymentRecorded.value = recorded
    deliveryInvoiceNumber.value = ""
    // The number starts empty, and the date starts as today in the form's day-month-year text,
    // ready for the operator to edit.
    deliveryInvoiceDate.value = TextFieldValue(localDateToDdMmYyyy(LocalDate.now()))
    // Preselects the payment type used last in a settlement, falling back to the first known type,
    // or null when the list is empty.
    deliveryPaymentType.value = paymentTypes.value.firstOrNull { it.id == lastSettlementPaymentTypeId.intValue }
        ?: paymentTypes.value.firstOrNull()
    // Both flags are set last, once the form's fields are filled, so the form appears with its
    // values already in place.
    awaitingDeliveryInvoice.value = true
    showDeliveryInvoiceAfterPayment.value = true
}

/**
 * The sale's print after its payment, as chosen: its receipt with the goods on the thermal printer
 * (the original, not a duplicate), or its invoice, issued now, with the trade document. A null
 * [paymentType] is a sale left unpaid: its receipt names no payment. An invoice that could not be
 * issued is told in [snackbarHostState] and nothing is printed.
 */
internal suspend fun printSaleAfterPayment(
    viewModel: OrdersViewModel,
    ctx: Context,
    choice: SettlementPrintChoice,
    sale: InvoiceSaleRefDTO,
    objectId: Int,
    partner: PartnerDTO,
    paymentType: PaymentTypeDTO?,
    snackbarHostState: SnackbarHostState,
) {
    // The trade receipt needs no printer lookup and no invoice, so it returns right after the
    // print request.
    if (choice == SettlementPrintChoice.TRADE) {
        // The payment name is null for an unpaid sale, which is how its receipt ends up naming no
        // payment.
        viewModel.printDocumentReceipt(ctx, sale.operationType, sale.documentNumber, partner.company, paymentType?.name)
        return
    }
    // Without a configured thermal printer, the function returns before issuing anything, so no
    // invoice is created for a print that could not happen.
    val printer = OrdersViewModel.resolveThermalPrinter(AppUserPreferences.prefs(ctx)) ?: return
    val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // When the setting has never been saved, prices are treated as including VAT.
    val vatIncluded = prefs.getBoolean("vat_included", true)
    // The sale's rows are loaded and converted before the invoice is issued; they are the lines
    // the thermal invoice prints.
    val rows = viewModel.fetchOperationRowsForInvoiceSales(listOf(sale)).map { viewModel.operationDtoToOrderRow(it) }
    // Unpaid, the invoice takes the sale's settlement payment type, as the invoicing screen's does.
    val result = runCatching {
        viewModel.performSaleInvoiceIssue(
            CreateInvoiceRequestDTO(objectId, partner.id, listOf(sale), paymentType?.id ?: 1, useSettlementPaymentType = paymentType == null),
        )
    }
    // Null when the issue call threw; otherwise the number returned by the server.
    val invoiceNumber = result.getOrNull()
    // A missing or blank number both count as a failure. The exception's message is shown when
    // there is one, and otherwise a generic "invoice not issued" text.
    if (invoiceNumber.isNullOrBlank()) {
        snackbarHostState.showSnackbar(result.exceptionOrNull()?.message ?: "Фактурата не е издадена.")
        return
    }
    // Prints the just-issued invoice number together with the trade document. The partner's
    // company, city and address are passed both in their tax-document form and as stored. An
    // unpaid sale passes a null payment name and payment method 0.
    queueOrderThermalInvoiceAndTradePrintInternal(
        ctx, null, prefs, null, partner.id, printer, sale.documentNumber, viewModel, objectId, rows, 0.0, 100.0,
        viewModel.partnerCompanyForTaxDocument(partner), partner.company, partner.bulstat,
        viewModel.partnerCityForTaxDocument(partner), partner.city, viewModel.partnerAddressForTaxDocument(partner),
        partner.address, vatIncluded, "", null, invoiceNumber, paymentType?.name, paymentType?.paymentMethod ?: 0,
        partner.taxNo, viewModel.partnerMolForTaxDocument(partner), null,
    )
}

/**
 * The storno fiscal form for a refund's fiscal storno: the storno's own form, else filled from the
 * original sale's bon kept on the phone (empty fields where none is kept).
 */
internal suspend fun stornoFiscalBonFormFromSource(viewModel: OrdersViewModel, ctx: Context): StornoFiscalBonFormData {
    // Everything below comes from the deferred receipt snapshot; with no snapshot, every field of
    // the form is empty.
    val deferred = viewModel.deferredSettlementReceiptPrint
    // A form already kept with the storno is returned as it is, without reading the phone's store.
    deferred?.stornoFiscalBonForm?.let { return it }
    // The local fiscal record is read on the IO dispatcher. When the snapshot names no operation
    // type, a fixed default type is used. When there is no source sale number, source stays null.
    val source = deferred?.sourceSaleDocumentNumber?.let {
        withContext(Dispatchers.IO) { OfflineRepository.get(ctx).localFiscalSourceReceipt(deferred.sourceSaleOperationType ?: 2, it) }
    }
    // The operator and sale numbers come from the parsed UNP; when no record is found, or it holds
    // no UNP, both fields stay empty.
    val unp = StornoFiscalBonUnpHelper.parseUnp(source?.unp)
    return StornoFiscalBonFormData(
        receiptNumber = source?.receiptNumber.orEmpty(),
        reason = StornoFiscalBonReason.RETURN,
        // The record keeps the print's ISO time; the form takes its own ДД.ММ.ГГГГ ЧЧ:ММ:СС.
        receiptDateTime = source?.receiptDateTime?.let {
            // A value that does not parse as an ISO local date-time, such as one carrying an
            // offset, is kept as stored rather than dropped.
            runCatching { LocalDateTime.parse(it).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")) }.getOrDefault(it)
        }.orEmpty(),
        fiscalMemoryNumber = source?.fiscalMemoryNumber.orEmpty(),
        fiscalDeviceNumber = source?.fiscalDeviceNumber.orEmpty(),
        operatorNumber = unp?.operator.orEmpty(),
        saleNumber = unp?.saleNumber.orEmpty(),
        storedUnp = source?.unp.orEmpty(),
    )
}
