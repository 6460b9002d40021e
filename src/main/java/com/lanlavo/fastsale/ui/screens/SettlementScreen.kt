/*
 * Drives debt settlement for partners through three views: partners with open documents, one
 * partner's open documents with a selection, and a payment dialog whose input is checked and
 * passed to the submit flows. SettlementScreen keeps the whole session in remembered MutableState
 * objects and passes them by reference to the helpers here and to actions such as
 * SettlementSubmitPaymentAction and SettlementPrintAndCommit; their writes decide which dialog
 * shows next. A session starts from the payment button or from a handoff that a sale or report
 * leaves on OrdersViewModel. It may then pass through a print channel choice, a refund print
 * choice, a supplier invoice form or a sale print choice. It ends in finishPaymentSuccess or
 * finishOperationWithoutPayment, which reset the shared state and navigate, and documents are
 * identified throughout by the pair of operation type and document number.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PaymentTypeDTO
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.ui.components.PrintChannelChoiceDialog
import com.lanlavo.fastsale.ui.components.StornoPostSettlementChoiceDialog
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.fetchPartners
import com.lanlavo.fastsale.ui.viewmodel.resolvePartnerForSettlement
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.PrintChannelResolver
import com.lanlavo.fastsale.util.parseDdMmYyyyToLocalDate
import com.lanlavo.fastsale.util.StornoFiscalBonFormData
import java.time.LocalDate
import com.lanlavo.fastsale.util.SalePosModePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A partner with open documents in the settlements list. */
data class ClientRow(val partner: PartnerDTO)

/** The manager's payment methods: 1 cash, 2 bank transfer, 3 card. */
private val settlementPaymentTypes = listOf(
    PaymentTypeDTO(1, "В брой", 1),
    PaymentTypeDTO(2, "По банков път", 2),
    PaymentTypeDTO(3, "С карта", 3),
)

/**
 * Maps an operation code to the short label shown for a document. Codes 1 and 42 share one label,
 * and any code not listed, including 0, falls to the sale label.
 */
internal fun opLabel(operationType: Int): String = when (operationType) {
    1, 42 -> "Доставка"
    34 -> "Сторно"
    27 -> "КИ"
    else -> "Продажба"
}

/**
 * Groups codes the way opLabel labels them, except that 27 and 34 share the CREDIT_TO_CUSTOMER
 * group. PURCHASE gives a handed-over document the supplier-invoice step and picks the invoice
 * branch when an unpaid post-sale payment is cancelled.
 */
internal fun settlementSelectionCategory(operationType: Int): SettlementSelectionCategory = when (operationType) {
    1, 42 -> SettlementSelectionCategory.PURCHASE
    27, 34 -> SettlementSelectionCategory.CREDIT_TO_CUSTOMER
    else -> SettlementSelectionCategory.SALE
}

/** What is left to pay on a document, whatever the sign of its open amount. */
internal fun settlementPayableAmount(openAmount: Double): Double = kotlin.math.abs(openAmount)

/** Opens the payment dialog for [docs], with their payable total as the amount. */
internal fun openPaymentFor(
    scope: CoroutineScope,
    postSalePaymentFlow: MutableState<Boolean>,
    fromReportsSettlementFlow: MutableState<Boolean>,
    paymentDialogPaidPrefill: MutableState<String>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    showPaymentDialog: MutableState<Boolean>,
    postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    hadPaymentDialogSession: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    docs: List<OpenDebtDoc>,
) {
    // With no documents nothing opens. The message goes to the snackbar on its own coroutine, and
    // the selection and dialog state stay as they were.
    if (docs.isEmpty()) {
        scope.launch { showMessageSnackbar(snackbarHostState, "Изберете документ за плащане.") }
        return
    }
    // The selection is replaced, not merged, so the dialog and the later submit see exactly these
    // documents.
    selectedDocs.value = docs.map { it.operationType to it.documentNumber }.toSet()
    // The prefill sums absolute open amounts: documents open for 120.50 and -30.00 give 150.50.
    // String.format uses the default locale, so the text may carry a comma; submitPayment turns a
    // comma into a point before parsing.
    paymentDialogPaidPrefill.value = String.format("%.2f", docs.sumOf { settlementPayableAmount(it.openAmount) })
    postSaleHideListUntilPaymentDialog.value = false
    hadPaymentDialogSession.value = true
    // The dialog flag is raised last, after the selection and prefill it displays are in place.
    showPaymentDialog.value = true
}

/** Shows [message] in the settlement's blocking error dialog. */
internal fun showSettlementBlockingError(context: Context, settlementBlockingError: MutableState<String?>, message: String) {
    // Setting the message is enough. SettlementScreen shows its error dialog whenever this state
    // is non-null, and that dialog's OK button sets it back to null.
    settlementBlockingError.value = message
}

/** Sales: their payments are income, and only they get a fiscal bon. */
internal fun isSaleOperation(operationType: Int): Boolean = OrdersViewModel.isSettlementIncomeOperation(operationType)

/**
 * Gives the same answer as isSaleOperation: a document whose payment counts as income.
 */
internal fun settlementDocIsIncome(operationType: Int): Boolean = OrdersViewModel.isSettlementIncomeOperation(operationType)

/** Print choices that print the sales' fiscal bons before the payment is recorded. */
internal fun isFiscalPreSettlePrintChoice(choice: SettlementPrintChoice?): Boolean =
    choice == SettlementPrintChoice.FISCAL || choice == SettlementPrintChoice.FISCAL_COMPACT_INVOICE_TRADE

/** The full fiscal bon carries the document's detail; the compact one is the short bon. */
internal fun includeDetailForFiscalPreSettle(choice: SettlementPrintChoice?): Boolean = choice == SettlementPrintChoice.FISCAL

/**
 * True only for TRADE, INVOICE and INVOICE_TRADE; null gives false.
 */
internal fun isThermalDocumentPrintChoice(choice: SettlementPrintChoice?): Boolean =
    choice == SettlementPrintChoice.TRADE || choice == SettlementPrintChoice.INVOICE || choice == SettlementPrintChoice.INVOICE_TRADE

/** The paid amount spread over the listed sales in order, one fiscal bon per sale that gets a share. */
internal fun fiscalSettlementSaleTargets(
    docs: List<SettleDocumentRequestDTO>,
    openDocs: List<OpenDebtDoc>,
    amountToSettle: Double,
): List<OrdersViewModel.SettlementFiscalSaleTarget> {
    // The remainder is used up in list order, so earlier documents are filled first and later ones
    // get what is left.
    var remaining = amountToSettle
    // Only sales still among the open documents take part. A line for a delivery, a refund or a
    // document no longer open is skipped before any amount is taken.
    return docs.filter { d ->
        isSaleOperation(d.operationType) && openDocs.any { it.operationType == d.operationType && it.documentNumber == d.documentNumber }
    }.mapNotNull { d ->
        val applied = minOf(d.amount ?: 0.0, remaining)
        // A share of 0.0001 or less, including one from a null line amount, gives no target.
        // Example: lines of 80 and 50 with 100 to settle give 80 and 20; a third line then gets 0
        // and is dropped.
        if (applied <= 0.0001) return@mapNotNull null
        // Only the applied share is subtracted, so a remainder that starts at zero or more does
        // not go below zero.
        remaining -= applied
        OrdersViewModel.SettlementFiscalSaleTarget(d.operationType, d.documentNumber, applied)
    }
}

/**
 * Turns receipt lines into request lines and settles their own sum, so each positive line for a
 * sale that is still open gets its full amount. Example: lines of 30 and 20 settle 50 and give
 * targets of 30 and 20.
 */
internal fun fiscalSettlementSaleTargetsFromReceiptLines(
    lines: List<OrderReceiptFormatter.SettlementReceiptDocLine>,
    openDocs: List<OpenDebtDoc>,
): List<OrdersViewModel.SettlementFiscalSaleTarget> =
    fiscalSettlementSaleTargets(lines.map { SettleDocumentRequestDTO(it.operationType, it.documentNumber, it.amount) }, openDocs, lines.sumOf { it.amount })

/** Ends a failed submit: the session unlocks and the payment dialog stays open for another try. */
internal fun releaseSettlementProcessingOnError(
    paymentSessionLocked: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    settlementProcessingActive: MutableState<Boolean>,
    settlementProcessingMessage: MutableState<String>,
    postSalePaymentFlow: MutableState<Boolean>,
    fromReportsSettlementFlow: MutableState<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
) {
    // Clears the lock, the busy flag and the progress overlay with its text, which enables the
    // dialog's pay button again.
    paymentSessionLocked.value = false
    isSubmitting.value = false
    settlementProcessingActive.value = false
    settlementProcessingMessage.value = ""
    // The dialog comes back with the selection and the typed amount untouched, so the user can
    // retry or cancel.
    showPaymentDialog.value = true
}

/** The print-on-save switch the payment's receipt follows: the sale's right after a sale, else the settlement's. */
internal fun resolveSettlementReceiptPrintKey(
    selectedRows: List<OpenDebtDoc>,
    postSalePaymentFlow: MutableState<Boolean>,
    activeHandoffOperationType: MutableIntState,
): String =
    if (postSalePaymentFlow.value && isSaleOperation(activeHandoffOperationType.intValue) && selectedRows.all { isSaleOperation(it.operationType) }) {
        "print_on_save_sale"
    } else {
        "print_on_save_settlement"
    }

/** Only the fiscal device prints this kind: the sales' bons are printed before the payment without asking. */
internal fun shouldAutoFiscalPrintSaleBeforeSettle(
    ctx: Context,
    lines: List<OrderReceiptFormatter.SettlementReceiptDocLine>,
    printKey: String,
    paymentMethod: Int,
    paymentName: String?,
): Boolean =
    lines.any { isSaleOperation(it.operationType) } &&
        PrintChannelResolver.canPrintFiscal(ctx, printKey, paymentMethod, paymentName) &&
        !PrintChannelResolver.canPrintThermal(ctx, printKey)

/** Both the printer and the fiscal device print this kind: the payment waits for the channel choice. */
internal fun shouldDeferSettlementForFiscalSalePrint(
    ctx: Context,
    lines: List<OrderReceiptFormatter.SettlementReceiptDocLine>,
    printKey: String,
    paymentMethod: Int,
    paymentName: String?,
): Boolean =
    lines.any { isSaleOperation(it.operationType) } &&
        PrintChannelResolver.canPrintFiscal(ctx, printKey, paymentMethod, paymentName) &&
        PrintChannelResolver.canPrintThermal(ctx, printKey)

/**
 * Only the printer prints a payment ("Разплащане"): its cash order goes there without asking. A sale's
 * payment right after the sale is left to the sale's print choice that follows it.
 */
internal fun shouldPrintSettlementOnThermalOnly(
    ctx: Context,
    lines: List<OrderReceiptFormatter.SettlementReceiptDocLine>,
    printKey: String,
    paymentMethod: Int,
    paymentName: String?,
): Boolean =
    lines.any { isSaleOperation(it.operationType) } && printKey == "print_on_save_settlement" &&
        PrintChannelResolver.canPrintThermal(ctx, printKey) &&
        !PrintChannelResolver.canPrintFiscal(ctx, printKey, paymentMethod, paymentName)

/**
 * Keeps the first ten characters of a receipt date. A shorter text is kept whole and null stays
 * null.
 */
internal fun settlementReceiptDateText(date: String?): String? = date?.take(10)

/**
 * The open amount a document had before this payment, found by its operation type and document
 * number; null when the document is not listed.
 */
internal fun settlementOpenDebtBefore(openDocs: List<OpenDebtDoc>, operationType: Int, documentNumber: Int): Double? =
    openDocs.firstOrNull { it.operationType == operationType && it.documentNumber == documentNumber }?.openAmount

/**
 * Closes the payment session after a recorded payment: a storno/credit settlement waits for its
 * print choice, an open receipt channel choice holds the finish until it is made, and a sale's
 * payment goes on to the next sale; otherwise the settlements list stays, without the paid documents.
 */
internal suspend fun finishPaymentSuccess(
    ordersViewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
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
    recorded: Double,
    openNewSale: Boolean = false,
) {
    // The recorded amount is stored first, because the follow-up steps reached through the early
    // returns below are handed this state.
    recordedSettlementAmount.value = recorded
    // These resets run on every path. The busy state, the lock, the payment dialog and its step,
    // the overlay amounts and the selection are cleared before any follow-up decides how the
    // session ends.
    isSubmitting.value = false
    settlementProcessingActive.value = false
    settlementProcessingMessage.value = ""
    showPaymentDialog.value = false
    paymentSessionLocked.value = false
    showPrintTypeDialog.value = false
    showUnpaidPrintChoiceDialog.value = false
    paymentDialogStep.value = SettlementPaymentDialogStep.PAYMENT
    paymentOverlaySettled.value = 0.0
    paymentOverlayDue.value = 0.0
    selectedDocs.value = emptySet()
    // A refund settlement ends with its print choice. The choice dialog opens, and the post-sale
    // flags below are left for that dialog's own finish.
    if (pendingStornoCreditSettlement.value != null) {
        showStornoPostSettlementChoiceDialog.value = true
        return
    }
    // While the receipt channel dialog is still open the finish waits. The amount and the new-sale
    // request are parked in pendingSettlementFinish for the step that closes that dialog.
    if (showSettlementReceiptChannelDialog.value) {
        pendingSettlementFinish.value = PendingSettlementFinish(recorded, openNewSale)
        return
    }
    // Reaching this point means no channel choice is open, so any parked finish is dropped.
    pendingSettlementFinish.value = null
    // A delivery whose invoice is still to be entered shows the invoice form first; that form's
    // save or skip then runs SettlementFinishAction.
    if (awaitingDeliveryInvoice.value && pendingDeliveryInvoiceDocs.value.isNotEmpty()) {
        showDeliveryInvoiceAfterPayment.value = true
        return
    }
    // Read before the reset on the next line, because the navigation at the end depends on it.
    val afterSale = postSalePaymentFlow.value
    postSalePaymentFlow.value = false
    postSaleHideListUntilPaymentDialog.value = false
    hadPaymentDialogSession.value = false
    postSaleUnpaidPending.value = false
    postPaymentPrintPending.value = false
    postSaleSubmitPending.value = false
    confirmedSalePrintChoice.value = null
    appliedPostOpSessionKey.value = null
    // The handoff type goes back to 0, the value the screen starts with, so later checks no longer
    // match the finished document.
    activeHandoffOperationType.intValue = 0
    showSettlementMessage(snackbarHostState, "Плащането е записано.")
    // From a report the screen pops back. After a sale, or when a new sale is requested, the next
    // step is left to settlementUnpaidPrintChoiceNavigateA. Otherwise the screen stays on the
    // partner's documents, which the effect on the dialog flag reloads.
    when {
        fromReportsSettlementFlow.value -> {
            fromReportsSettlementFlow.value = false
            navController.popBackStack()
        }
        afterSale || openNewSale -> settlementUnpaidPrintChoiceNavigateA(ctx, ordersViewModel, navController, snackbarHostState, selectedPartner)
    }
}

/** Closes the payment session with nothing paid: back to the report, or on to the next sale after a sale. */
internal suspend fun finishOperationWithoutPayment(
    ordersViewModel: OrdersViewModel,
    objectId: Int,
    userId: Int,
    ctx: Context,
    navController: NavController,
    snackbarHostState: SnackbarHostState,
    activeHandoffOperationType: MutableIntState,
    fromReportsSettlementFlow: MutableState<Boolean>,
    activeHandoffDocNo: MutableIntState,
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
) {
    // Captured before the reset below, because the choice of navigation depends on it.
    val afterSale = postSalePaymentFlow.value
    showPaymentDialog.value = false
    showPrintTypeDialog.value = false
    showUnpaidPrintChoiceDialog.value = false
    paymentDialogStep.value = SettlementPaymentDialogStep.PAYMENT
    postSalePaymentFlow.value = false
    postSaleHideListUntilPaymentDialog.value = false
    hadPaymentDialogSession.value = false
    postSaleUnpaidPending.value = false
    postPaymentPrintPending.value = false
    postSaleSubmitPending.value = false
    // Nothing was recorded, so the recorded amount goes to 0. Unlike finishPaymentSuccess, all
    // three handoff values are zeroed here, and the selection and overlay amounts are left as they
    // are.
    recordedSettlementAmount.value = 0.0
    paymentSessionLocked.value = false
    isSubmitting.value = false
    settlementProcessingActive.value = false
    settlementProcessingMessage.value = ""
    appliedPostOpSessionKey.value = null
    activeHandoffOperationType.intValue = 0
    activeHandoffDocNo.intValue = 0
    activeHandoffPartnerId.intValue = 0
    when {
        // A report handoff returns to the report with no message.
        fromReportsSettlementFlow.value -> {
            fromReportsSettlementFlow.value = false
            navController.popBackStack()
        }
        // After a sale, the sale state is readied for the next sale: in POS mode by
        // prepareSalePosNewSale, otherwise by finalizeSubmittedSaleCleanup. The app then goes to
        // new_operations.
        afterSale -> {
            if (SalePosModePreferences.isEnabled(ctx)) {
                ordersViewModel.prepareSalePosNewSale(ctx)
            } else {
                ordersViewModel.finalizeSubmittedSaleCleanup(ctx)
            }
            // popUpTo keeps orders on the stack (inclusive = false) and removes everything above
            // it, this screen included. launchSingleTop avoids stacking a second new_operations.
            navController.navigate("new_operations") {
                popUpTo("orders") { inclusive = false }
                launchSingleTop = true
            }
            snackbarHostState.showSnackbar("Документът е записан без плащане.")
        }
    }
}

/**
 * Each document card's body delegates to SettlementDocRow, which gets the key, check state, shared
 * lists, snackbar host and scope.
 */
@Composable
fun ColumnScope.DocCardContent(
    checked: Boolean,
    doc: OpenDebtDoc,
    coroutineScope: CoroutineScope,
    docKey: Pair<Int, Int>,
    selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    openDocs: MutableState<List<OpenDebtDoc>>,
    snackbarHostState: SnackbarHostState,
) {
    SettlementDocRow(doc, docKey, checked, openDocs, selectedDocs, snackbarHostState, coroutineScope)
}

/**
 * Shows partners with open debts, the chosen partner's open documents, and the payment session
 * with all its dialogs. The session's state is held in the remembered values below and passed by
 * reference to the helpers, so a helper's write is what moves the screen to its next dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettlementScreen(
    navController: NavController,
    viewModel: OrdersViewModel,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // A missing object_id reads as -1 and a missing user_id as 1. Both are read on each
    // recomposition and passed to every load and action.
    val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val objectId = prefs.getInt("object_id", -1)
    val userId = prefs.getInt("user_id", 1)
    // The partners shown in the first list; the start-up effect fills it once.
    val clients = remember { mutableStateOf<List<ClientRow>>(emptyList()) }
    // Null shows the partner list and non-null shows that partner's documents. loadDocs sets it
    // and the back button clears it.
    val selectedPartner = remember { mutableStateOf<PartnerDTO?>(null) }
    val openDocs = remember { mutableStateOf<List<OpenDebtDoc>>(emptyList()) }
    // Each selected document is held as its operation type and document number; every filter of
    // openDocs against the selection uses this pair.
    val selectedDocs = remember { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    val showPaymentDialog = remember { mutableStateOf(false) }
    // The amount as typed, parsed only on submit.
    val paidText = remember { mutableStateOf("") }
    // Starts at cash, the first entry of settlementPaymentTypes, on each entry into the screen.
    val selectedType = remember { mutableStateOf(settlementPaymentTypes.first()) }
    val isSubmitting = remember { mutableStateOf(false) }
    // The start-up handoff sets exactly one of these two. A report handoff returns to the report
    // when done, and any other handoff counts as a post-sale payment.
    val postSalePaymentFlow = remember { mutableStateOf(false) }
    val fromReportsSettlementFlow = remember { mutableStateOf(false) }
    val postSaleHideListUntilPaymentDialog = remember { mutableStateOf(false) }
    val hadPaymentDialogSession = remember { mutableStateOf(false) }
    // The amount the finish action reports; the unpaid paths set it to 0 before finishing.
    val pendingPaymentRecorded = remember { mutableStateOf(0.0) }
    // The handed-over document's type, number and partner; 0 in each means no handoff is active.
    val activeHandoffOperationType = remember { mutableIntStateOf(0) }
    val activeHandoffDocNo = remember { mutableIntStateOf(0) }
    val activeHandoffPartnerId = remember { mutableIntStateOf(0) }
    val showPrintTypeDialog = remember { mutableStateOf(false) }
    val showUnpaidPrintChoiceDialog = remember { mutableStateOf(false) }
    // The step shown in the payment session; both finishes put it back to PAYMENT.
    val paymentDialogStep = remember { mutableStateOf(SettlementPaymentDialogStep.PAYMENT) }
    val postSaleUnpaidPending = remember { mutableStateOf(false) }
    val postPaymentPrintPending = remember { mutableStateOf(false) }
    val postSaleSubmitPending = remember { mutableStateOf(false) }
    val recordedSettlementAmount = remember { mutableStateOf(0.0) }
    // Held from submit until the session is released. The error release, both finishes and the
    // channel dialog's dismiss clear it.
    val paymentSessionLocked = remember { mutableStateOf(false) }
    val settlementProcessingActive = remember { mutableStateOf(false) }
    val settlementProcessingMessage = remember { mutableStateOf("") }
    val appliedPostOpSessionKey = remember { mutableStateOf<String?>(null) }
    val showStornoPostSettlementChoiceDialog = remember { mutableStateOf(false) }
    // While true, the payment dialog stays hidden even if showPaymentDialog is set, and
    // finishPaymentSuccess parks its finish instead of completing it.
    val showSettlementReceiptChannelDialog = remember { mutableStateOf(false) }
    // A refund settlement waiting for its print choice; a non-null value makes
    // finishPaymentSuccess open the storno choice dialog.
    val pendingStornoCreditSettlement = remember { mutableStateOf<PendingStornoCreditSettlement?>(null) }
    val pendingSettlementFinish = remember { mutableStateOf<PendingSettlementFinish?>(null) }
    val showDeliveryInvoiceAfterPayment = remember { mutableStateOf(false) }
    // Set by a delivery handoff together with the document list below. The invoice form appears
    // after a payment only when both are set.
    val awaitingDeliveryInvoice = remember { mutableStateOf(false) }
    val pendingDeliveryInvoiceDocs = remember { mutableStateOf<List<InvoiceSaleRefDTO>>(emptyList()) }
    val paymentOverlaySettled = remember { mutableStateOf(0.0) }
    val paymentOverlayDue = remember { mutableStateOf(0.0) }
    val confirmedSalePrintChoice = remember { mutableStateOf<SettlementPrintChoice?>(null) }
    val lastSettlementPaymentTypeId = remember { mutableIntStateOf(0) }
    val pendingSettlementPrint = remember { mutableStateOf<SettlementPrintChoice?>(null) }
    // The channel dialog shows only while this is non-null as well; its dismiss clears it.
    val pendingSettleAfterPrintContext = remember { mutableStateOf<PendingSettleAfterPrintContext?>(null) }
    val pendingSettlementReceiptPrintKey = remember { mutableStateOf<String?>(null) }
    // The pending receipt values from here on are written by the submit action and read by the
    // channel dialog's two print paths.
    val pendingSettlementReceiptDocs = remember { mutableStateOf<List<OrderReceiptFormatter.SettlementReceiptDocLine>?>(null) }
    val pendingSettlementReceiptPartnerName = remember { mutableStateOf<String?>(null) }
    val pendingSettlementReceiptPaymentName = remember { mutableStateOf<String?>(null) }
    val pendingSettlementReceiptPaymentMethod = remember { mutableIntStateOf(0) }
    val pendingSettlementReceiptPaymentTypeId = remember { mutableIntStateOf(0) }
    val pendingSettlementReceiptAmount = remember { mutableStateOf(0.0) }
    val pendingSettlementReceiptPartnerBalanceBefore = remember { mutableStateOf<Double?>(null) }
    val settlementReceiptChannelProcessing = remember { mutableStateOf(false) }
    val settlementReceiptChannelProcessingMessage = remember { mutableStateOf<String?>(null) }
    val pendingPrintChoiceRetryRecorded = remember { mutableStateOf(0.0) }
    val pendingPrintChoiceRetryUnpaid = remember { mutableStateOf(false) }
    val settlementBlockingErrorReturnToPrintChoice = remember { mutableStateOf(false) }
    val settlementBlockingError = remember { mutableStateOf<String?>(null) }
    val settlementBlockingErrorRequiresZ = remember { mutableStateOf(false) }
    val pendingStornoFiscalPrintRetry = remember { mutableStateOf<PendingStornoFiscalPrintRetry?>(null) }
    val stornoZReportRetryInProgress = remember { mutableStateOf(false) }
    val stornoFormSettlement = remember { mutableStateOf<PendingStornoCreditSettlement?>(null) }
    // The storno fiscal bon form, loaded after a choice that needs it and refreshed from the
    // device on request.
    val stornoForm = remember { mutableStateOf<StornoFiscalBonFormData?>(null) }
    val stornoFormLoading = remember { mutableStateOf(false) }
    val deliveryInvoiceNumber = remember { mutableStateOf("") }
    val deliveryInvoiceDate = remember { mutableStateOf(TextFieldValue("")) }
    val deliveryPaymentType = remember { mutableStateOf<PaymentTypeDTO?>(null) }
    // Passed only to the delivery-invoice path; the payment dialog's chips read
    // settlementPaymentTypes directly.
    val paymentTypes = remember { mutableStateOf(settlementPaymentTypes) }
    // Read on each recomposition and passed to the submit and print actions.
    val explicitOffline = viewModel.isExplicitOfflineContext(ctx)

    // The partner switches first, so the documents view appears at once while openDocs still holds
    // its old list until the local read on the IO dispatcher returns. A blank date becomes null.
    suspend fun loadDocs(partner: PartnerDTO) {
        selectedPartner.value = partner
        openDocs.value = withContext(Dispatchers.IO) {
            OfflineRepository.get(ctx).loadLocalOpenDebts(partner.id, objectId)
        }.map { OpenDebtDoc(it.operationType, it.documentNumber, it.openAmount, it.date.ifBlank { null }) }
    }

    // Runs each time the screen enters composition. It fills the partner list, then takes up any
    // payment handed over by a sale or report.
    LaunchedEffect(Unit) {
        viewModel.bindContext(ctx)
        // The ids of partners with open debts for this object; only partners in this set are
        // listed.
        val ids = loadOpenPartnerIdsForSettlement(ctx, objectId)
        val partners = withContext(Dispatchers.IO) {
            // Cached partners come first, and the network is asked only when the cache is empty. A
            // failed request gives an empty list, so no partners show.
            OfflineMasterDataCache.readPartners(ctx).ifEmpty {
                runCatching { fetchPartners(viewModel).body() }.getOrNull().orEmpty()
            }
        }
        clients.value = partners.filter { it.id in ids }.map { ClientRow(it) }
        // A payment handed over from a sale or a report opens with its document chosen.
        val handoff = viewModel.pendingSettlementAfterSale.value ?: return@LaunchedEffect
        // The handoff is cleared as soon as it is read, so re-entering the screen does not open
        // the same payment again. A handoff whose partner cannot be found is dropped along with
        // it.
        viewModel.clearPendingSettlementAfterSale()
        // A partner missing from the loaded list is resolved through the view model. If that also
        // yields null, the effect stops with nothing opened.
        val partner = partners.firstOrNull { it.id == handoff.partnerId }
            ?: viewModel.resolvePartnerForSettlement(ctx, handoff.partnerId) ?: return@LaunchedEffect
        // returnToOrdersAfter picks the finish path: back to the report, or on to the next sale.
        fromReportsSettlementFlow.value = handoff.returnToOrdersAfter
        postSalePaymentFlow.value = !handoff.returnToOrdersAfter
        activeHandoffOperationType.intValue = handoff.operationType
        activeHandoffDocNo.intValue = handoff.documentNumber
        // These three values steer the cancel branches of the payment dialog and the sale print
        // choice.
        activeHandoffPartnerId.intValue = handoff.partnerId
        // A delivery's payment is followed by the form for its supplier invoice.
        if (settlementSelectionCategory(handoff.operationType) == SettlementSelectionCategory.PURCHASE) {
            // The invoice covers just the handed-over document.
            pendingDeliveryInvoiceDocs.value = listOf(InvoiceSaleRefDTO(handoff.operationType, handoff.documentNumber))
            awaitingDeliveryInvoice.value = true
        }
        // The documents must be loaded first, because the filter in the next call reads
        // openDocs.value.
        loadDocs(partner)
        // If the handed-over document is not among the open ones, the filter is empty: a snackbar
        // shows and no dialog opens.
        openPaymentFor(
            scope, postSalePaymentFlow, fromReportsSettlementFlow, paidText, selectedDocs, openDocs,
            showPaymentDialog, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, snackbarHostState,
            openDocs.value.filter { it.operationType == handoff.operationType && it.documentNumber == handoff.documentNumber },
        )
        // The handoff's amount text replaces the computed due. This runs even when no dialog
        // opened above.
        paidText.value = handoff.amountText
    }

    // Checks the dialog's input against the current selection and locks the session. It then hands
    // the payment to submitPaymentFlow for refunds and to SettlementSubmitPaymentAction for
    // everything else.
    fun submitPayment(partner: PartnerDTO) {
        // Rows are taken again from openDocs, so a selected document that has dropped out of the
        // list is not paid.
        val rows = openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value }
        // A comma is accepted as the decimal mark, so 12,50 parses as 12.5. Inner spaces or other
        // text give null.
        val amount = paidText.value.trim().replace(',', '.').toDoubleOrNull()
        // The due amount sums absolute open amounts, the same way the dialog and the prefill do.
        val due = rows.sumOf { settlementPayableAmount(it.openAmount) }
        // The first failing rule wins. The 0.005 allowance absorbs rounding: with 100.00 due,
        // 100.004 passes and 100.01 is rejected.
        val error = when {
            rows.isEmpty() -> "Изберете документ за плащане."
            amount == null || amount <= 0.0 -> "Въведете валидна сума."
            amount > due + 0.005 -> "Сумата е по-голяма от задължението (${String.format("%.2f", due)})."
            else -> null
        }
        if (error != null) {
            scope.launch { showMessageSnackbar(snackbarHostState, error) }
            return
        }
        // All three flags are set before any coroutine starts, which disables the pay button and
        // blocks dismissing the dialog. releaseSettlementProcessingOnError and the finish
        // functions clear them again.
        isSubmitting.value = true
        paymentSessionLocked.value = true
        settlementProcessingActive.value = true
        val selectedRows = rows
        // The null case returned with an error above, so the value is present here.
        val amountToSettle = amount!!
        // A storno or credit note is a refund: it is recorded, then its print is chosen.
        if (rows.any { isStornoCreditOperation(it.operationType) }) {
            // Any storno or credit line in the selection sends the whole payment down the refund
            // flow, even when sales are selected with it.
            scope.launch {
                submitPaymentFlow(
                    partner, snackbarHostState, selectedType, lastSettlementPaymentTypeId, selectedRows, postSalePaymentFlow,
                    activeHandoffOperationType, activeHandoffDocNo, pendingDeliveryInvoiceDocs, pendingPaymentRecorded,
                    deliveryInvoiceNumber, deliveryInvoiceDate, deliveryPaymentType, awaitingDeliveryInvoice, showPaymentDialog,
                    showDeliveryInvoiceAfterPayment, isSubmitting, viewModel, ctx, navController,
                    showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog, pendingStornoCreditSettlement,
                    pendingSettlementFinish, settlementProcessingActive, settlementProcessingMessage, paymentSessionLocked,
                    showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, paymentOverlaySettled,
                    paymentOverlayDue, selectedDocs, fromReportsSettlementFlow, postSaleHideListUntilPaymentDialog,
                    hadPaymentDialogSession, postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending,
                    confirmedSalePrintChoice, recordedSettlementAmount, appliedPostOpSessionKey, selectedPartner, scope,
                    objectId, userId, openDocs, settlementBlockingErrorRequiresZ, pendingStornoFiscalPrintRetry,
                    settlementBlockingError,
                )
            }
            // Returning keeps the general submit below from also running for the same payment.
            return
        }
        // The action is built with the shared states and then invoked; invoicingAllowed is fixed
        // to true on this screen.
        scope.launch {
            SettlementSubmitPaymentAction(
                selectedRows = selectedRows,
                amountToSettle = amountToSettle,
                snackbarHostState = snackbarHostState,
                ordersViewModel = viewModel,
                userId = userId,
                objectId = objectId,
                partner = partner,
                ctx = ctx,
                selectedType = selectedType,
                lastSettlementPaymentTypeId = lastSettlementPaymentTypeId,
                pendingSettlementPrint = pendingSettlementPrint,
                confirmedSalePrintChoice = confirmedSalePrintChoice,
                openDocs = openDocs,
                paymentSessionLocked = paymentSessionLocked,
                isSubmitting = isSubmitting,
                settlementProcessingActive = settlementProcessingActive,
                settlementProcessingMessage = settlementProcessingMessage,
                postSalePaymentFlow = postSalePaymentFlow,
                fromReportsSettlementFlow = fromReportsSettlementFlow,
                showPaymentDialog = showPaymentDialog,
                paymentOverlaySettled = paymentOverlaySettled,
                paymentOverlayDue = paymentOverlayDue,
                activeHandoffOperationType = activeHandoffOperationType,
                pendingSettleAfterPrintContext = pendingSettleAfterPrintContext,
                pendingSettlementReceiptPrintKey = pendingSettlementReceiptPrintKey,
                pendingSettlementReceiptDocs = pendingSettlementReceiptDocs,
                pendingSettlementReceiptPartnerName = pendingSettlementReceiptPartnerName,
                pendingSettlementReceiptPaymentName = pendingSettlementReceiptPaymentName,
                pendingSettlementReceiptPaymentMethod = pendingSettlementReceiptPaymentMethod,
                pendingSettlementReceiptPaymentTypeId = pendingSettlementReceiptPaymentTypeId,
                pendingSettlementReceiptAmount = pendingSettlementReceiptAmount,
                pendingSettlementReceiptPartnerBalanceBefore = pendingSettlementReceiptPartnerBalanceBefore,
                showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
                invoicingAllowed = true,
                api = viewModel.api,
                explicitOffline = explicitOffline,
                activeHandoffDocNo = activeHandoffDocNo,
                navController = navController,
                showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
                pendingStornoCreditSettlement = pendingStornoCreditSettlement,
                pendingSettlementFinish = pendingSettlementFinish,
                showPrintTypeDialog = showPrintTypeDialog,
                showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialog,
                paymentDialogStep = paymentDialogStep,
                showDeliveryInvoiceAfterPayment = showDeliveryInvoiceAfterPayment,
                awaitingDeliveryInvoice = awaitingDeliveryInvoice,
                pendingDeliveryInvoiceDocs = pendingDeliveryInvoiceDocs,
                selectedDocs = selectedDocs,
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
            )()
        }
    }

    // The list follows each closed payment dialog, so paid documents drop out.
    LaunchedEffect(showPaymentDialog.value) {
        // This also runs on entry with the flag false, when no partner is chosen yet and nothing
        // loads.
        if (!showPaymentDialog.value) selectedPartner.value?.let { loadDocs(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedPartner.value?.company ?: "Разплащания") },
                navigationIcon = {
                    TextButton(onClick = {
                        if (selectedPartner.value != null) {
                            // Back from a partner's documents returns to the partner list and
                            // drops the selection. openDocs keeps its list until the next partner
                            // loads.
                            selectedPartner.value = null
                            selectedDocs.value = emptySet()
                        } else {
                            // From the partner list, back leaves the screen.
                            navController.popBackStack()
                        }
                    }) { Text("Назад") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val partner = selectedPartner.value
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (partner == null) {
                // The empty text is shown above the empty list rather than in its place.
                if (clients.value.isEmpty()) Text("Няма клиенти с открити задължения.")
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val rows = clients.value
                    // Partners are keyed by id, so rows keep their identity when the list changes.
                    items(rows.size, key = { rows[it].partner.id }) { i ->
                        val row = rows[i]
                        // Tapping a partner loads that partner's open documents on the screen's
                        // scope.
                        Card(modifier = Modifier.fillMaxWidth().clickable { scope.launch { loadDocs(row.partner) } }) {
                            Text(row.partner.company, modifier = Modifier.padding(12.dp), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            } else {
                // The header shows the signed sum of open amounts, while the dialog's due uses
                // absolute values. Open amounts 100 and -30 read 70.00 here but 130.00 as due when
                // both are selected.
                Text(
                    "Неплатено задължение: ${String.format("%.2f", openDocs.value.sumOf { it.openAmount })}",
                    style = MaterialTheme.typography.titleMedium,
                )
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The count and the cards come from one read of the list, which a load may replace in between.
                    val docs = openDocs.value
                    // The item builder gets the same snapshot as the count, along with the
                    // selection and the states that openPaymentFor takes.
                    val itemContent = SettlementScreenItemContent(
                        docs, scope, selectedDocs, postSalePaymentFlow, fromReportsSettlementFlow, paidText,
                        openDocs, showPaymentDialog, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, snackbarHostState,
                    )
                    items(docs.size) { i -> itemContent(this, i) }
                }
                // Opens the dialog for the current selection. With nothing selected,
                // openPaymentFor only shows a snackbar.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        openPaymentFor(
                            scope, postSalePaymentFlow, fromReportsSettlementFlow, paidText, selectedDocs, openDocs,
                            showPaymentDialog, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, snackbarHostState,
                            openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value },
                        )
                    },
                ) { Text("Плащане") }
            }
        }
        // The payment dialog needs a partner and stays hidden while the receipt channel dialog is
        // up. Closing it from outside is refused during a submit.
        if (showPaymentDialog.value && !showSettlementReceiptChannelDialog.value && partner != null) {
            AlertDialog(
                onDismissRequest = { if (!isSubmitting.value) showPaymentDialog.value = false },
                title = { Text("Плащане") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Recomputed from the live selection on each composition, the same way
                        // submitPayment computes it.
                        val due = openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value }
                            .sumOf { settlementPayableAmount(it.openAmount) }
                        Text("Дължимо: ${String.format("%.2f", due)}")
                        // The tap handler is keyed on due, so it restarts with the new amount
                        // whenever the selection changes.
                        OutlinedTextField(
                            value = paidText.value,
                            onValueChange = { paidText.value = it },
                            label = { Text("Сума") },
                            modifier = Modifier.pointerInput(due, PaidTextTapHandler(false, due, paidText)),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The chips list the fixed payment types, and the choice is compared
                            // by id.
                            settlementPaymentTypes.forEach { t ->
                                FilterChip(
                                    selected = selectedType.value.id == t.id,
                                    onClick = { selectedType.value = t },
                                    label = { Text(t.name) },
                                )
                            }
                        }
                    }
                },
                confirmButton = {
                    Button(enabled = !isSubmitting.value, onClick = { submitPayment(partner) }) { Text("Плати") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        // After a sale or from a report, leaving unpaid ends that operation too.
                        if (postSalePaymentFlow.value && settlementSelectionCategory(activeHandoffOperationType.intValue) == SettlementSelectionCategory.PURCHASE) {
                            // A delivery left unpaid still gets its supplier invoice.
                            scope.launch {
                                // A post-sale delivery left unpaid goes through
                                // runDeliveryInvoiceReceipt with the handoff document and the
                                // invoice states.
                                runDeliveryInvoiceReceipt(
                                    activeHandoffDocNo, activeHandoffOperationType, viewModel, objectId, userId, ctx, navController,
                                    snackbarHostState, fromReportsSettlementFlow, selectedPartner, activeHandoffPartnerId,
                                    showPaymentDialog, showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep,
                                    postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
                                    postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, recordedSettlementAmount,
                                    paymentSessionLocked, isSubmitting, settlementProcessingActive, settlementProcessingMessage,
                                    appliedPostOpSessionKey, pendingDeliveryInvoiceDocs, pendingPaymentRecorded,
                                    deliveryInvoiceNumber, deliveryInvoiceDate, paymentTypes, lastSettlementPaymentTypeId,
                                    deliveryPaymentType, awaitingDeliveryInvoice, showDeliveryInvoiceAfterPayment,
                                )
                            }
                        } else if ((postSalePaymentFlow.value || fromReportsSettlementFlow.value) &&
                            isSaleOperation(activeHandoffOperationType.intValue) &&
                            PrintChannelResolver.canPrintThermal(ctx, "print_on_save_sale")
                        ) {
                            // A sale left unpaid still chooses what of it to print.
                            pendingPaymentRecorded.value = 0.0
                            // The payment dialog closes and the sale print choice opens in its
                            // unpaid mode, which chooseSalePrint below reads.
                            showPaymentDialog.value = false
                            paymentDialogStep.value = SettlementPaymentDialogStep.UNPAID_PRINT_CHOICE
                            showUnpaidPrintChoiceDialog.value = true
                        } else if (postSalePaymentFlow.value || fromReportsSettlementFlow.value) {
                            // Any other handoff left unpaid finishes with a recorded amount of 0.
                            pendingPaymentRecorded.value = 0.0
                            scope.launch {
                                SettlementFinishAction(
                                    pendingPaymentRecorded, viewModel, objectId, userId, ctx, navController, snackbarHostState,
                                    activeHandoffOperationType, fromReportsSettlementFlow, activeHandoffDocNo, selectedPartner,
                                    activeHandoffPartnerId, showPaymentDialog, showPrintTypeDialog, showUnpaidPrintChoiceDialog,
                                    paymentDialogStep, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
                                    postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, recordedSettlementAmount,
                                    paymentSessionLocked, isSubmitting, settlementProcessingActive, settlementProcessingMessage,
                                    appliedPostOpSessionKey, showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog,
                                    pendingStornoCreditSettlement, pendingSettlementFinish, showDeliveryInvoiceAfterPayment,
                                    awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue,
                                    selectedDocs, confirmedSalePrintChoice,
                                )()
                            }
                        } else {
                            // Without a handoff, cancelling only closes the dialog; the effect on
                            // the dialog flag then reloads the documents.
                            showPaymentDialog.value = false
                        }
                    }) { Text("Отказ") }
                },
            )
        }
        /** Runs the refund's print as chosen, then finishes the payment. */
        fun runStorno(settlement: PendingStornoCreditSettlement) {
            // Launched on the screen's scope, so the refund's print and finish carry on after the
            // dialog that started them closes.
            scope.launch {
                runStornoCreditSettlement(
                    settlement, viewModel, objectId, userId, snackbarHostState, scope,
                    ctx, navController, showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog,
                    pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting, settlementProcessingActive,
                    settlementProcessingMessage, showPaymentDialog, paymentSessionLocked, showPrintTypeDialog,
                    showUnpaidPrintChoiceDialog, paymentDialogStep, showDeliveryInvoiceAfterPayment,
                    awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue,
                    selectedDocs, fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog,
                    hadPaymentDialogSession, postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending,
                    confirmedSalePrintChoice, recordedSettlementAmount, appliedPostOpSessionKey,
                    activeHandoffOperationType, selectedPartner, openDocs, settlementBlockingErrorRequiresZ,
                    pendingStornoFiscalPrintRetry, settlementBlockingError,
                )
            }
        }
        // Read once into a local so the null check smart-casts and both handlers below use the
        // same settlement.
        val stornoSettlement = pendingStornoCreditSettlement.value
        if (showStornoPostSettlementChoiceDialog.value && stornoSettlement != null) {
            StornoPostSettlementChoiceDialog(
                choices = stornoSettlement.openStornoPrintChoices.orEmpty(),
                onDismiss = {
                    scope.launch {
                        // Dismissing hands the refund to settlementScreenStornoFinish with the
                        // receipt and session states.
                        settlementScreenStornoFinish(
                            pendingStornoCreditSettlement, showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog,
                            pendingSettlementReceiptDocs, pendingSettlementReceiptPartnerName, pendingSettlementReceiptPaymentName,
                            viewModel, objectId, userId, snackbarHostState, scope, ctx, navController, pendingSettlementFinish,
                            isSubmitting, settlementProcessingActive, settlementProcessingMessage, showPaymentDialog,
                            paymentSessionLocked, showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep,
                            showDeliveryInvoiceAfterPayment, awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs,
                            paymentOverlaySettled, paymentOverlayDue, selectedDocs, fromReportsSettlementFlow, postSalePaymentFlow,
                            postSaleHideListUntilPaymentDialog, hadPaymentDialogSession, postSaleUnpaidPending,
                            postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice, recordedSettlementAmount,
                            appliedPostOpSessionKey, activeHandoffOperationType, selectedPartner, openDocs,
                            settlementBlockingErrorRequiresZ, pendingStornoFiscalPrintRetry, settlementBlockingError,
                        )
                    }
                },
                onChoice = { choice ->
                    showStornoPostSettlementChoiceDialog.value = false
                    // A fiscal storno needs the original bon's data first (StornoFiscalBonDialog).
                    if (choice.requiresStornoFiscalForm()) {
                        // The chosen print is stored on a copy of the settlement, which opens the
                        // form dialog below. The form's data then loads on its own coroutine.
                        stornoFormSettlement.value = stornoSettlement.copy(printChoice = choice)
                        scope.launch { stornoForm.value = stornoFiscalBonFormFromSource(viewModel, ctx) }
                    } else {
                        // Any other choice runs the refund's print and finish at once.
                        runStorno(stornoSettlement.copy(printChoice = choice))
                    }
                },
            )
        }
        // The form dialog shows for as long as a settlement waits for its form. Dismissing returns
        // to the choice dialog, and the settlement is still pending there. Confirming stores the
        // form on the view model and on any deferred receipt print, then runs the refund with the
        // choice set when the form opened.
        stornoFormSettlement.value?.let { settlement ->
            StornoFiscalBonDialog(
                form = stornoForm.value,
                loading = stornoFormLoading.value,
                error = null,
                onDismiss = {
                    stornoFormSettlement.value = null
                    showStornoPostSettlementChoiceDialog.value = true
                },
                onRefreshFromDevice = {
                    stornoFormLoading.value = true
                    scope.launch {
                        // Device identifiers replace the form's values only where the device
                        // returned them. A failed query keeps the old values and sets the
                        // no-connection hint.
                        val ids = viewModel.queryFiscalDeviceIdentifiers()
                        // With no form loaded yet, the copy leaves it null.
                        stornoForm.value = stornoForm.value?.copy(
                            fiscalMemoryNumber = ids.fiscalMemoryNumber ?: stornoForm.value?.fiscalMemoryNumber.orEmpty(),
                            fiscalDeviceNumber = ids.deviceSerialNumber ?: stornoForm.value?.fiscalDeviceNumber.orEmpty(),
                            fiscalMemoryHint = if (ids.ok) null else "Няма връзка с ФУ",
                        )
                        // The loading flag drops once the form has been updated.
                        stornoFormLoading.value = false
                    }
                },
                onConfirm = { form ->
                    stornoFormSettlement.value = null
                    viewModel.pendingStornoFiscalBonFormForSettlement = form
                    viewModel.deferredSettlementReceiptPrint = viewModel.deferredSettlementReceiptPrint?.copy(stornoFiscalBonForm = form)
                    runStorno(settlement)
                },
            )
        }
        // The supplier-invoice form shows after a delivery's payment, or after a delivery left
        // unpaid, while a partner is open.
        if (showDeliveryInvoiceAfterPayment.value && partner != null) {
            // The supplier's invoice for the delivery just paid (or left unpaid); saving it is optional.
            fun finishDeliveryInvoice(save: Boolean) {
                scope.launch {
                    // The number is trimmed, so a number of only spaces counts as empty.
                    val number = deliveryInvoiceNumber.value.trim()
                    // Saving without a number only shows a prompt and keeps the form open.
                    if (save && number.isEmpty()) {
                        ShowInvoiceNumberPromptAction(snackbarHostState)()
                        return@launch
                    }
                    // The invoice's date as ДД.ММ.ГГГГ, not in the future.
                    val invoiceDate = parseDdMmYyyyToLocalDate(deliveryInvoiceDate.value.text)
                    // Dates are checked only when saving; skipping the invoice ignores whatever
                    // was typed.
                    when {
                        !save -> Unit
                        // An unreadable date and a date after today each show their own message
                        // and keep the form open.
                        invoiceDate == null -> return@launch showInvalidDateMessage(snackbarHostState)
                        invoiceDate.isAfter(LocalDate.now()) -> return@launch showDateInFutureMessage(snackbarHostState)
                    }
                    if (save) {
                        // The busy flag disables the save button during the request.
                        isSubmitting.value = true
                        // invoiceDate is non-null here because the null case returned above, and
                        // LocalDate.toString gives its ISO form.
                        val saved = runCatching {
                            viewModel.registerDeliveryInvoice(
                                CreateDeliveryInvoiceReceiptRequestDTO(
                                    objectId, partner.id, number, invoiceDate.toString(), pendingDeliveryInvoiceDocs.value,
                                ),
                            )
                        }
                        isSubmitting.value = false
                        // A failed registration shows the error and keeps the form open for
                        // another try.
                        saved.exceptionOrNull()?.let {
                            showMessageSnackbar(snackbarHostState, it.message ?: "Фактурата не е регистрирана.")
                            return@launch
                        }
                    }
                    // The invoice states are cleared only after a save or a skip; the session then
                    // finishes with the recorded amount.
                    showDeliveryInvoiceAfterPayment.value = false
                    awaitingDeliveryInvoice.value = false
                    pendingDeliveryInvoiceDocs.value = emptyList()
                    SettlementFinishAction(
                        pendingPaymentRecorded, viewModel, objectId, userId, ctx, navController, snackbarHostState,
                        activeHandoffOperationType, fromReportsSettlementFlow, activeHandoffDocNo, selectedPartner,
                        activeHandoffPartnerId, showPaymentDialog, showPrintTypeDialog, showUnpaidPrintChoiceDialog,
                        paymentDialogStep, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
                        postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, recordedSettlementAmount,
                        paymentSessionLocked, isSubmitting, settlementProcessingActive, settlementProcessingMessage,
                        appliedPostOpSessionKey, showStornoPostSettlementChoiceDialog, showSettlementReceiptChannelDialog,
                        pendingStornoCreditSettlement, pendingSettlementFinish, showDeliveryInvoiceAfterPayment,
                        awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue,
                        selectedDocs, confirmedSalePrintChoice,
                    )()
                }
            }
            // Tapping outside does nothing, so the form closes only through save or skip.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("Фактура за доставката") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = deliveryInvoiceNumber.value,
                            onValueChange = { deliveryInvoiceNumber.value = it },
                            label = { Text("Номер на фактура") },
                        )
                        // The date is held as a TextFieldValue and parsed from its text at save
                        // time.
                        OutlinedTextField(
                            value = deliveryInvoiceDate.value,
                            onValueChange = { deliveryInvoiceDate.value = it },
                            label = { Text("Дата") },
                        )
                    }
                },
                confirmButton = {
                    Button(enabled = !isSubmitting.value, onClick = { finishDeliveryInvoice(true) }) { Text("Запиши") }
                },
                dismissButton = { TextButton(onClick = { finishDeliveryInvoice(false) }) { Text("Без фактура") } },
            )
        }
        // The blocking error dialog cannot be dismissed from outside; it needs its button.
        settlementBlockingError.value?.let { err ->
            val retry = pendingStornoFiscalPrintRetry.value
            AlertDialog(
                onDismissRequest = {},
                title = { Text("Грешка") },
                text = { Text(err) },
                confirmButton = {
                    if (settlementBlockingErrorRequiresZ.value && retry != null) {
                        // When the error needs a Z report and a storno print is waiting, this
                        // button runs the Z report and retries the print. It stays disabled while
                        // that retry runs.
                        Button(
                            enabled = !stornoZReportRetryInProgress.value,
                            onClick = {
                                scope.launch {
                                    retryStornoFiscalPrint(
                                        viewModel, retry, objectId, snackbarHostState, stornoZReportRetryInProgress, ctx,
                                        settlementBlockingError, settlementBlockingErrorRequiresZ, pendingStornoFiscalPrintRetry,
                                    )
                                }
                            },
                        ) { Text("Z отчет и печат") }
                    } else {
                        // Otherwise OK only clears the message.
                        TextButton(onClick = { settlementBlockingError.value = null }) { Text("OK") }
                    }
                },
            )
        }
        // Captured at composition, so the handler below still knows it came from the unpaid choice
        // after it clears that flag.
        val unpaidSalePrint = showUnpaidPrintChoiceDialog.value
        // One dialog serves both the sale print after a payment and the print of a sale left
        // unpaid.
        if ((showPrintTypeDialog.value || unpaidSalePrint) && partner != null) {
            // After a sale's payment, or a sale left unpaid: what of the sale to print, then the
            // payment (or the sale without it) finishes.
            fun chooseSalePrint(choice: SettlementPrintChoice?) {
                showPrintTypeDialog.value = false
                showUnpaidPrintChoiceDialog.value = false
                confirmedSalePrintChoice.value = choice
                // The sale to print comes from the handoff's type and number.
                val sale = InvoiceSaleRefDTO(activeHandoffOperationType.intValue, activeHandoffDocNo.intValue)
                scope.launch {
                    // There are four outcomes: unpaid without print, unpaid with print, paid
                    // without print and paid with print. Each hands the finish to a different
                    // helper.
                    if (unpaidSalePrint && choice == null) {
                        finishWithoutPaymentAfterUnpaidChoice(
                            viewModel, objectId, userId, ctx, navController, snackbarHostState,
                            activeHandoffOperationType, fromReportsSettlementFlow, activeHandoffDocNo, selectedPartner,
                            activeHandoffPartnerId, showPaymentDialog, showPrintTypeDialog, showUnpaidPrintChoiceDialog,
                            paymentDialogStep, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
                            postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, recordedSettlementAmount,
                            paymentSessionLocked, isSubmitting, settlementProcessingActive, settlementProcessingMessage,
                            appliedPostOpSessionKey,
                        )
                        return@launch
                    }
                    if (unpaidSalePrint) {
                        // For a sale left unpaid the print gets no payment type.
                        choice?.let { printSaleAfterPayment(viewModel, ctx, it, sale, objectId, partner, null, snackbarHostState) }
                        settlementUnpaidPrintChoiceFinish(
                            snackbarHostState, "Продажбата остава неплатена.", viewModel, objectId, userId, ctx, navController,
                            activeHandoffOperationType, fromReportsSettlementFlow, activeHandoffDocNo, selectedPartner,
                            activeHandoffPartnerId, showPaymentDialog, showPrintTypeDialog, showUnpaidPrintChoiceDialog,
                            paymentDialogStep, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
                            postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, recordedSettlementAmount,
                            paymentSessionLocked, isSubmitting, settlementProcessingActive, settlementProcessingMessage,
                            appliedPostOpSessionKey,
                        )
                        return@launch
                    }
                    // Paid but not printed: the finish goes through the dismiss path with the
                    // recorded amount.
                    if (choice == null) {
                        dismissPrintChoiceDialogSettlement(
                            recordedSettlementAmount, viewModel, snackbarHostState, ctx, navController, showStornoPostSettlementChoiceDialog,
                            showSettlementReceiptChannelDialog, pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting,
                            settlementProcessingActive, settlementProcessingMessage, showPaymentDialog, paymentSessionLocked,
                            showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, showDeliveryInvoiceAfterPayment,
                            awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue, selectedDocs,
                            fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
                            postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice,
                            appliedPostOpSessionKey, activeHandoffOperationType, selectedPartner,
                        )
                        return@launch
                    }
                    // Paid and printed: the print uses the payment type chosen in the dialog, then
                    // the choice is confirmed with the recorded amount.
                    printSaleAfterPayment(viewModel, ctx, choice, sale, objectId, partner, selectedType.value, snackbarHostState)
                    confirmPostPaymentPrintChoice(
                        recordedSettlementAmount.value, viewModel, snackbarHostState, ctx, navController, showStornoPostSettlementChoiceDialog,
                            showSettlementReceiptChannelDialog, pendingStornoCreditSettlement, pendingSettlementFinish, isSubmitting,
                            settlementProcessingActive, settlementProcessingMessage, showPaymentDialog, paymentSessionLocked,
                            showPrintTypeDialog, showUnpaidPrintChoiceDialog, paymentDialogStep, showDeliveryInvoiceAfterPayment,
                            awaitingDeliveryInvoice, pendingDeliveryInvoiceDocs, paymentOverlaySettled, paymentOverlayDue, selectedDocs,
                            fromReportsSettlementFlow, postSalePaymentFlow, postSaleHideListUntilPaymentDialog, hadPaymentDialogSession,
                            postSaleUnpaidPending, postPaymentPrintPending, postSaleSubmitPending, confirmedSalePrintChoice,
                        recordedSettlementAmount, appliedPostOpSessionKey, activeHandoffOperationType, selectedPartner,
                    )
                }
            }
            AlertDialog(
                onDismissRequest = {},
                title = { Text("Печат на продажбата") },
                text = {
                    Column {
                        // Only the printer receipt and the invoice-with-trade-document choices are
                        // offered here; the dismiss button means no print.
                        TextButton(onClick = { chooseSalePrint(SettlementPrintChoice.TRADE) }) { Text("Бележка на принтера") }
                        TextButton(onClick = { chooseSalePrint(SettlementPrintChoice.INVOICE_TRADE) }) { Text("Фактура и търговски документ") }
                    }
                },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { chooseSalePrint(null) }) { Text("Без печат") } },
            )
        }
        val deferred = pendingSettleAfterPrintContext.value
        // Besides its flag, the channel dialog needs the deferred context and a partner.
        if (showSettlementReceiptChannelDialog.value && deferred != null && partner != null) {
            // The paid rows come from the current selection.
            val selectedRows = openDocs.value.filter { (it.operationType to it.documentNumber) in selectedDocs.value }
            // With the printer alone the cash order prints on it without asking.
            val thermalOnly = shouldPrintSettlementOnThermalOnly(
                ctx, pendingSettlementReceiptDocs.value.orEmpty(), pendingSettlementReceiptPrintKey.value ?: "print_on_save_settlement",
                pendingSettlementReceiptPaymentMethod.intValue, pendingSettlementReceiptPaymentName.value,
            )
            // Marks the dialog as processing, then runs SettlementPrintAndCommit on the screen's
            // scope with the receipt values and the shared states.
            val printOnThermal: () -> Unit = {
                settlementReceiptChannelProcessing.value = true
                scope.launch {
                    SettlementPrintAndCommit(
                        deferred = deferred,
                        snackbarHostState = snackbarHostState,
                        isSubmittingDelegate = isSubmitting,
                        ordersViewModel = viewModel,
                        docs = pendingSettlementReceiptDocs.value.orEmpty(),
                        settlementPrintKey = pendingSettlementReceiptPrintKey.value ?: "print_on_save_settlement",
                        receiptPartnerId = partner.id,
                        objectId = objectId,
                        pendingSettlementReceiptPartnerNameDelegate = pendingSettlementReceiptPartnerName,
                        pendingSettlementReceiptPaymentNameDelegate = pendingSettlementReceiptPaymentName,
                        pendingSettlementReceiptAmountDelegate = pendingSettlementReceiptAmount,
                        pendingSettlementReceiptPartnerBalanceBeforeDelegate = pendingSettlementReceiptPartnerBalanceBefore,
                        pendingSettleAfterPrintContextDelegate = pendingSettleAfterPrintContext,
                        showSettlementReceiptChannelDialogDelegate = showSettlementReceiptChannelDialog,
                        pendingSettlementReceiptDocsDelegate = pendingSettlementReceiptDocs,
                        ctx = ctx,
                        invoicingAllowed = true,
                        userId = userId,
                        api = viewModel.api,
                        selectedRows = selectedRows,
                        postSalePaymentFlowDelegate = postSalePaymentFlow,
                        openDocsDelegate = openDocs,
                        activeHandoffOperationTypeDelegate = activeHandoffOperationType,
                        pendingSettlementReceiptPrintKeyDelegate = pendingSettlementReceiptPrintKey,
                        confirmedSalePrintChoiceDelegate = confirmedSalePrintChoice,
                        pendingSettlementReceiptPaymentMethodDelegate = pendingSettlementReceiptPaymentMethod,
                        pendingSettlementReceiptPaymentTypeIdDelegate = pendingSettlementReceiptPaymentTypeId,
                        explicitOffline = explicitOffline,
                        activeHandoffDocNoDelegate = activeHandoffDocNo,
                        pendingSettlementPrintDelegate = pendingSettlementPrint,
                        navController = navController,
                        showStornoPostSettlementChoiceDialogDelegate = showStornoPostSettlementChoiceDialog,
                        pendingStornoCreditSettlementDelegate = pendingStornoCreditSettlement,
                        pendingSettlementFinishDelegate = pendingSettlementFinish,
                        settlementProcessingActiveDelegate = settlementProcessingActive,
                        settlementProcessingMessageDelegate = settlementProcessingMessage,
                        showPaymentDialogDelegate = showPaymentDialog,
                        paymentSessionLockedDelegate = paymentSessionLocked,
                        showPrintTypeDialogDelegate = showPrintTypeDialog,
                        showUnpaidPrintChoiceDialogDelegate = showUnpaidPrintChoiceDialog,
                        paymentDialogStepDelegate = paymentDialogStep,
                        showDeliveryInvoiceAfterPaymentDelegate = showDeliveryInvoiceAfterPayment,
                        awaitingDeliveryInvoiceDelegate = awaitingDeliveryInvoice,
                        pendingDeliveryInvoiceDocsDelegate = pendingDeliveryInvoiceDocs,
                        paymentOverlaySettledDelegate = paymentOverlaySettled,
                        paymentOverlayDueDelegate = paymentOverlayDue,
                        selectedDocsDelegate = selectedDocs,
                        fromReportsSettlementFlowDelegate = fromReportsSettlementFlow,
                        postSaleHideListUntilPaymentDialogDelegate = postSaleHideListUntilPaymentDialog,
                        hadPaymentDialogSessionDelegate = hadPaymentDialogSession,
                        postSaleUnpaidPendingDelegate = postSaleUnpaidPending,
                        postPaymentPrintPendingDelegate = postPaymentPrintPending,
                        postSaleSubmitPendingDelegate = postSaleSubmitPending,
                        recordedSettlementAmountDelegate = recordedSettlementAmount,
                        appliedPostOpSessionKeyDelegate = appliedPostOpSessionKey,
                        selectedPartnerDelegate = selectedPartner,
                        pendingPrintChoiceRetryRecordedDelegate = pendingPrintChoiceRetryRecorded,
                        pendingPrintChoiceRetryUnpaidDelegate = pendingPrintChoiceRetryUnpaid,
                        settlementBlockingErrorReturnToPrintChoiceDelegate = settlementBlockingErrorReturnToPrintChoice,
                        settlementBlockingErrorDelegate = settlementBlockingError,
                        scope = scope,
                        pendingPaymentRecordedDelegate = pendingPaymentRecorded,
                        deliveryInvoiceNumberDelegate = deliveryInvoiceNumber,
                        deliveryInvoiceDateDelegate = deliveryInvoiceDate,
                        deliveryPaymentTypeDelegate = deliveryPaymentType,
                        settlementBlockingErrorRequiresZDelegate = settlementBlockingErrorRequiresZ,
                        pendingStornoFiscalPrintRetryDelegate = pendingStornoFiscalPrintRetry,
                        settlementReceiptChannelProcessingDelegate = settlementReceiptChannelProcessing,
                        settlementReceiptChannelProcessingMessageDelegate = settlementReceiptChannelProcessingMessage,
                    ).run()
                }
            }
            // With only the printer available, the print starts by itself once per deferred
            // context, and the dialog shows as processing meanwhile.
            if (thermalOnly) LaunchedEffect(deferred) { printOnThermal() }
            // Dismissing drops the deferred context, closes the dialog and unlocks the session.
            // Choosing the fiscal device runs settlementAfterPrintFlow with the same states.
            PrintChannelChoiceDialog(
                title = "Печат на плащането",
                processing = settlementReceiptChannelProcessing.value || thermalOnly,
                processingMessage = settlementReceiptChannelProcessingMessage.value,
                onDismiss = {
                    showSettlementReceiptChannelDialog.value = false
                    pendingSettleAfterPrintContext.value = null
                    paymentSessionLocked.value = false
                },
                onThermal = printOnThermal,
                onFiscal = {
                    settlementReceiptChannelProcessing.value = true
                    scope.launch {
                        // The fiscal path gets the same receipt values and session states as the
                        // printer path, plus the channel's processing flag.
                        settlementAfterPrintFlow(
                            docs = pendingSettlementReceiptDocs.value.orEmpty(),
                            ordersViewModel = viewModel,
                            userId = userId,
                            objectId = objectId,
                            snackbarHostState = snackbarHostState,
                            deferred = deferred,
                            pendingSettleAfterPrintContext = pendingSettleAfterPrintContext,
                            showSettlementReceiptChannelDialog = showSettlementReceiptChannelDialog,
                            pendingSettlementReceiptDocs = pendingSettlementReceiptDocs,
                            paymentOverlaySettled = paymentOverlaySettled,
                            paymentOverlayDue = paymentOverlayDue,
                            pendingSettlementReceiptPartnerName = pendingSettlementReceiptPartnerName,
                            pendingSettlementReceiptPaymentName = pendingSettlementReceiptPaymentName,
                            pendingSettlementReceiptPaymentMethod = pendingSettlementReceiptPaymentMethod,
                            pendingSettlementReceiptPaymentTypeId = pendingSettlementReceiptPaymentTypeId,
                            settlementReceiptChannelProcessingMessage = settlementReceiptChannelProcessingMessage,
                            settlementProcessingMessage = settlementProcessingMessage,
                            paymentSessionLocked = paymentSessionLocked,
                            isSubmitting = isSubmitting,
                            settlementProcessingActive = settlementProcessingActive,
                            showPaymentDialog = showPaymentDialog,
                            context = ctx,
                            invoicingAllowed = true,
                            api = viewModel.api,
                            selectedRows = selectedRows,
                            postSalePaymentFlow = postSalePaymentFlow,
                            openDocs = openDocs,
                            activeHandoffOperationType = activeHandoffOperationType,
                            pendingSettlementReceiptPrintKey = pendingSettlementReceiptPrintKey,
                            confirmedSalePrintChoice = confirmedSalePrintChoice,
                            pendingSettlementReceiptAmount = pendingSettlementReceiptAmount,
                            pendingSettlementReceiptPartnerBalanceBefore = pendingSettlementReceiptPartnerBalanceBefore,
                            explicitOffline = explicitOffline,
                            activeHandoffDocNo = activeHandoffDocNo,
                            pendingSettlementPrint = pendingSettlementPrint,
                            navController = navController,
                            showStornoPostSettlementChoiceDialog = showStornoPostSettlementChoiceDialog,
                            pendingStornoCreditSettlement = pendingStornoCreditSettlement,
                            pendingSettlementFinish = pendingSettlementFinish,
                            showPrintTypeDialog = showPrintTypeDialog,
                            showUnpaidPrintChoiceDialog = showUnpaidPrintChoiceDialog,
                            paymentDialogStep = paymentDialogStep,
                            showDeliveryInvoiceAfterPayment = showDeliveryInvoiceAfterPayment,
                            awaitingDeliveryInvoice = awaitingDeliveryInvoice,
                            pendingDeliveryInvoiceDocs = pendingDeliveryInvoiceDocs,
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
                            settlementReceiptChannelProcessing = settlementReceiptChannelProcessing,
                        )
                    }
                },
            )
        }
    }
}
