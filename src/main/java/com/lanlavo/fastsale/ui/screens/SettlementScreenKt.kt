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
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice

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
    // Only runs once this message has left the screen: the result is ignored, so the wait ends the
    // same way whether the snackbar times out, is swiped away or is dismissed by an action. If
    // another snackbar is already showing, this call first waits for it to go. If the coroutine is
    // cancelled during the wait, the snackbar call throws and the finish step below never runs.
    snackbarHostState.showSnackbar(
        message = msg,
        duration = SnackbarDuration.Long
    )
    // Each state holder is the caller's own object, passed on as is, so whatever the finish step
    // writes into it is what the caller's UI reads. The named arguments keep this long list from
    // depending on parameter order. The amount in recorded is handed over unchanged from this
    // function's caller.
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
        recorded = recorded
    )
}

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
