/*
 * Provides a suspend entry point that opens the delivery invoice form after payment by handing the
 * screen's shared state to openDeliveryInvoiceReceipt. The caller owns every MutableState and
 * MutableIntState holder, and they are passed on as the same objects, so any value the callee
 * writes is seen by the caller's Compose UI. It adds no logic of its own beyond supplying a fixed
 * 0.0 as the last argument. Because it suspends, it must be called from a coroutine.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Открывает форму накладной поставки после оплаты.
 */
internal suspend fun runDeliveryInvoiceReceipt(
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
) {
    // Arguments are positional and must follow openDeliveryInvoiceReceipt's parameter order
    // exactly. Many neighbours share a type, such as the run of MutableState<Boolean> flags from
    // postSalePaymentFlow to postSaleSubmitPending, or the two Double holders
    // recordedSettlementAmount and pendingPaymentRecorded. Swapping two of them still compiles but
    // silently routes one value into the other's slot. A new parameter must be inserted at the
    // matching position in both lists. The trailing 0.0 is always passed, so callers of this
    // wrapper cannot choose that value.
    openDeliveryInvoiceReceipt(
        activeHandoffDocNo,
        activeHandoffOperationType,
        ordersViewModel,
        objectId,
        userId,
        ctx,
        navController,
        snackbarHostState,
        fromReportsSettlementFlow,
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
        appliedPostOpSessionKey,
        pendingDeliveryInvoiceDocs,
        pendingPaymentRecorded,
        deliveryInvoiceNumber,
        deliveryInvoiceDate,
        paymentTypes,
        lastSettlementPaymentTypeId,
        deliveryPaymentType,
        awaitingDeliveryInvoice,
        showDeliveryInvoiceAfterPayment,
        0.0,
    )
}
