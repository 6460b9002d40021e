package com.lanlavo.fastsale.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice

/**
 * Completes a storno credit settlement by running the shared payment-success path with the
 * recorded amount, then shows a message that depends on what was printed. A null choice is
 * accepted and gets a generic message.
 */
private suspend fun executeStornoCreditSettlement(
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
    paymentDialogStep: MutableState<SettlementPaymentDialogStep?>,
    showDeliveryInvoiceAfterPayment: MutableState<Boolean>,
    awaitingDeliveryInvoice: MutableState<Boolean>,
    pendingDeliveryInvoiceDocs: MutableState<List<InvoiceSaleRefDTO>?>,
    paymentOverlaySettled: MutableState<Double?>,
    paymentOverlayDue: MutableState<Double?>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    fromReportsSettlementFlow: MutableState<Boolean>,
    postSalePaymentFlow: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    postSaleUnpaidPending: MutableState<Boolean>,
    postPaymentPrintPending: MutableState<Boolean>,
    postSaleSubmitPending: MutableState<Boolean>,
    confirmedSalePrintChoice: MutableState<SettlementPrintChoice?>,
    recordedSettlementAmount: MutableState<Double?>,
    appliedPostOpSessionKey: MutableState<String?>,
    activeHandoffOperationType: MutableIntState,
    selectedPartner: MutableState<PartnerDTO?>,
) {
    // This runs before the snackbar because showSnackbar suspends until the snackbar is dismissed
    // or times out. Running it first means the dialog and session state is updated while the
    // message is still on screen. It always passes alreadyRecorded = false and
    // paymentFromDashboardFlow = false, and `recorded` becomes totalPayment unchanged.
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
        totalPayment = recorded,
        paymentFromDashboardFlow = false,
        alreadyRecorded = false,
    )
    // The `when` is used as an expression over a nullable enum, so it must be exhaustive. Adding a
    // StornoSettlementPrintChoice constant will not compile until it gets a branch here.
    val creditNoteHint =
        when (choice) {
            // A null choice still means the credit note was issued, so this branch confirms that
            // without naming a print channel.
            null ->
                "Кредитното известие е издадено."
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
    // This suspends the caller until the snackbar is gone, so the function does not return until
    // then.
    snackbarHostState.showSnackbar(message = creditNoteHint)
}
