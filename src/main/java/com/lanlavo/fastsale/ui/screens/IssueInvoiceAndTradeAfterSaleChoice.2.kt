package com.lanlavo.fastsale.ui.screens

/**
 * Если задан onFinishWithoutPayment, вызывает его; иначе завершает успешную оплату.
 */
suspend fun SettlementPaymentSuccess.issueInvoiceAndTradeAfterSaleChoice() {
    // Copied to a local so the null check and the call use the same value.
    val onFinish = onFinishWithoutPayment
    if (onFinish != null) {
        onFinish.invoke()
        // When the callback is set, the paid-settlement finish below never runs for this call.
        return
    }
    // Every other argument is passed on from the receiver unchanged. This path always sets
    // issueOutgoingInvoiceOnContinueSale to true.
    settlementScreenFinishPaymentSuccess(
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
        issueOutgoingInvoiceOnContinueSale = true,
    )
}
