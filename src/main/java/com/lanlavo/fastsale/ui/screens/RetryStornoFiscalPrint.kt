/*
 * Retries a storno that still needs fiscal printing: it prints a Z report first, then finalizes
 * the storno as a fiscal storno only. It uses the document number, partner and recorded amount
 * kept in the pending retry. Success clears the blocking error and the pending retry, then
 * confirms with a snackbar. A failed Z result or an exception shows a blocking error instead and
 * leaves the pending retry in place for another attempt. The in-progress flag is on for the whole
 * attempt.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice
import com.lanlavo.fiscal.FiscalErrorMessages
import java.util.concurrent.CancellationException

/**
 * Повторен опит за фискален Z отчет и печат на сторно.
 */
internal suspend fun retryStornoFiscalPrint(
    ordersViewModel: OrdersViewModel,
    retry: PendingStornoFiscalPrintRetry,
    objectId: Int,
    snackbarHostState: SnackbarHostState,
    stornoZReportRetryInProgress: MutableState<Boolean>,
    context: Context,
    settlementBlockingError: MutableState<String?>,
    settlementBlockingErrorRequiresZ: MutableState<Boolean>,
    pendingStornoFiscalPrintRetry: MutableState<PendingStornoFiscalPrintRetry?>
) {
    // Set before the try so the finally block always clears it, even after a failure or
    // cancellation.
    stornoZReportRetryInProgress.value = true
    try {
        val zRes = ordersViewModel.printFiscalZReportForSettlement()
        if (zRes.isSuccess) {
            // Резултатът от финализирането не се проверява; грешките идват като изключения.
            ordersViewModel.finalizeStornoAfterSettlement(
                stornoDocumentNumber = retry.stornoDocNo,
                printChoice = StornoSettlementPrintChoice.FISCAL_STORNO_ONLY,
                objectId = objectId,
                partnerId = retry.partnerId,
                settlementPaidAmount = retry.recorded
            )
            // These lines run only if finalizing returned without throwing. Clearing the pending
            // retry stops the same storno from being offered again.
            settlementBlockingError.value = null
            settlementBlockingErrorRequiresZ.value = false
            pendingStornoFiscalPrintRetry.value = null
            snackbarHostState.showSnackbar("Сторното е отпечатано.")
        } else {
            showSettlementBlockingError(
                context = context,
                settlementBlockingError = settlementBlockingError,
                message = zRes.exceptionOrNull()?.message
                    ?: "Z отчетът не успя."
            )
            // The Z report is the step that failed here, so the error is not marked as one that
            // needs a Z report first.
            settlementBlockingErrorRequiresZ.value = false
        }
    } catch (e: Exception) {
        // Cancellation ends the attempt without showing an error, but finally still resets the
        // in-progress flag.
        if (e is CancellationException) return
        // Computed before the message because it decides which text is shown: the standard
        // Z-required text, or the exception's own message.
        settlementBlockingErrorRequiresZ.value =
            FiscalErrorMessages.requiresZReportBeforeRetry(e)
        showSettlementBlockingError(
            context = context,
            settlementBlockingError = settlementBlockingError,
            message = if (settlementBlockingErrorRequiresZ.value) {
                FiscalErrorMessages.zReportRequiredMessage()
            } else {
                e.message ?: "Грешка при печат на сторно."
            }
        )
    } finally {
        stornoZReportRetryInProgress.value = false
    }
}
