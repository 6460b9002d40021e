/*
 * Lets the user pick a partner, see that partner's sales that have no invoice yet or its
 * deliveries, tick documents, and then either issue a sale invoice or register a supplier invoice
 * number against the ticked deliveries. InvoicingScreen keeps all of its state in remembered
 * Compose states. The partner list comes from the offline cache and falls back to the API only
 * when the cache is empty. loadSales merges server document metadata with the documents still in
 * the local outbox, and a load counter keeps a slower, older load from overwriting a newer one.
 * issueInvoice and registerDeliveryInvoice both reload the list after they succeed.
 * SaleCardContent draws one document row whose checkbox edits the shared selection set, and
 * printIssuedInvoice prints a newly issued invoice when a print channel resolves.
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.UninvoicedSaleDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.fetchPartners
import com.lanlavo.fastsale.ui.viewmodel.runReprintSaleInvoice
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.util.PrintChannelResolver
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One document row with a checkbox, the operation label and number, the date, the invoice number
 * once received, and the total. The key is passed in rather than built here. It must equal the
 * (operationType to documentNumber) pairs that issueInvoice and registerDeliveryInvoice look up,
 * or a ticked row is never found.
 */
@Composable
fun ColumnScope.SaleCardContent(
    isInvoiceReceived: Boolean,
    isSelected: Boolean,
    key: Pair<Any?, Any?>,
    sale: UninvoicedSaleDTO,
    selectedKeysState: MutableState<Set<Pair<Any?, Any?>>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Documents whose invoice is already received cannot be ticked. A toggle replaces the
        // whole Set in the MutableState (add or remove key) instead of mutating it, and that
        // replacement is what Compose observes to recompose.
        Checkbox(
            checked = isSelected,
            enabled = !isInvoiceReceived,
            onCheckedChange = { selectedKeysState.value = if (it) selectedKeysState.value + key else selectedKeysState.value - key },
        )
        Column(modifier = Modifier.weight(1f)) {
            // opLabel turns the operation type into the prefix shown before the document number.
            Text("${opLabel(sale.operationType)} ${sale.documentNumber}", fontWeight = FontWeight.SemiBold)
            Text(sale.date, style = MaterialTheme.typography.labelSmall)
            if (isInvoiceReceived) Text("Фактура ${sale.invoiceNumber.orEmpty()}", style = MaterialTheme.typography.labelSmall)
        }
        // String.format without a Locale uses the device default locale, so 12.5 can show as
        // "12.50" or as "12,50".
        Text(String.format("%.2f", sale.total), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoicingScreen(
    navController: NavController,
    viewModel: OrdersViewModel,
) {
    // The Context is used for preferences, the offline cache and repository, and printing.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Read from the "app_settings" preferences on every recomposition. When the key is missing the
    // value is -1, and -1 is sent as is in the metadata query and in both requests.
    val objectId = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1)
    val partners = remember { mutableStateOf<List<PartnerDTO>>(emptyList()) }
    val selectedPartner = remember { mutableStateOf<PartnerDTO?>(null) }
    val sales = remember { mutableStateOf<List<UninvoicedSaleDTO>>(emptyList()) }
    // Selected documents as (operationType, documentNumber) pairs, matching the keys built in
    // issueInvoice and registerDeliveryInvoice.
    val selectedKeys = remember { mutableStateOf<Set<Pair<Any?, Any?>>>(emptySet()) }
    // True while an issue or register request is running; it disables the action buttons.
    val isSubmitting = remember { mutableStateOf(false) }
    val kind = remember { mutableStateOf(InvoicingKind.SALES) }
    // Load generation counter. Each loadSales call increments it, and only the call still holding
    // the latest value may write sales.
    val salesLoad = remember { mutableIntStateOf(0) }
    // Text of the supplier invoice number field, used only in the deliveries view.
    val deliveryInvoiceNumber = remember { mutableStateOf("") }

    // Runs once when the screen enters composition. Cached partners are used first, and the API is
    // called only when the cache is empty. A thrown error or a null body both end in an empty
    // partner list.
    LaunchedEffect(Unit) {
        viewModel.bindContext(ctx)
        partners.value = withContext(Dispatchers.IO) {
            OfflineMasterDataCache.readPartners(ctx).ifEmpty {
                runCatching { fetchPartners(viewModel).body() }.getOrNull().orEmpty()
            }
        }
    }

    /**
     * The partner's sales without an invoice, or its deliveries with the supplier's invoice marked
     * as received: the manager's and those still in the outbox.
     */
    suspend fun loadSales(partner: PartnerDTO) {
        // Setting the partner switches the screen from the partner list to the document view
        // before any data arrives. The selection is cleared because keys from the previous list do
        // not apply to the new one.
        selectedPartner.value = partner
        selectedKeys.value = emptySet()
        // The kind of this load; a later load (another chip or partner) supersedes this one.
        val loadKind = kind.value
        // For example, tapping "Продажби" and then "Доставки" quickly starts loads 1 and 2. If
        // load 1 finishes last, its generation no longer matches, so its result is dropped and the
        // deliveries stay on screen.
        val load = ++salesLoad.intValue
        // Maps the screen's kind onto the view model's report kind, whose metaKind selects which
        // documents the metadata call returns.
        val reportKind = when (loadKind) {
            InvoicingKind.SALES -> OrdersViewModel.ReportsLoadKind.SALES
            InvoicingKind.DELIVERIES -> OrdersViewModel.ReportsLoadKind.DELIVERIES
        }
        val loaded = withContext(Dispatchers.IO) {
            // In an explicit offline context the server is not asked at all. A failed call also
            // yields an empty list, so the outbox documents are still shown.
            val server = if (viewModel.isExplicitOfflineContext(ctx)) emptyList() else runCatching {
                viewModel.api.getSaleDocumentsMeta(objectId, null, null, null, reportKind.metaKind)
                    .body().orEmpty()
            }.getOrDefault(emptyList())
                .filter { it.partnerId == partner.id && (loadKind == InvoicingKind.DELIVERIES || !it.hasInvoice) }
                .map {
                    // Only the partner's documents are kept. For sales, documents that already
                    // have an invoice are dropped, while deliveries keep every document whatever
                    // its invoice state. The date is cut to its first 10 characters, the date part
                    // of an ISO timestamp, and a missing date becomes an empty string.
                    UninvoicedSaleDTO(
                        it.operationType, it.documentNumber, it.documentDate.orEmpty().take(10), it.documentTotal,
                        invoiceNumber = it.invoiceNumber, invoiceReceived = it.hasInvoice,
                    )
                }
            val repo = OfflineRepository.get(ctx)
            // Server documents come first, then the local outbox documents of the same kind.
            // Deliveries also append the locally registered received invoices. The lists are
            // concatenated without merging.
            when (loadKind) {
                InvoicingKind.SALES -> server + repo.localUninvoicedSales(partner.id, objectId, "sales")
                InvoicingKind.DELIVERIES -> server + repo.localUninvoicedSales(partner.id, objectId, "deliveries") +
                    repo.localReceivedDeliveryInvoices(partner.id, objectId)
            }
        }
        // Only the newest load writes its result. An older one that finishes later is discarded.
        if (load == salesLoad.intValue) sales.value = loaded
    }

    // The refs come from the current list filtered by the selected keys. A key whose document is
    // no longer in the list, for example after a reload, contributes nothing.
    fun issueInvoice(partner: PartnerDTO) {
        val refs = sales.value.filter { (it.operationType to it.documentNumber) in selectedKeys.value }
            .map { InvoiceSaleRefDTO(it.operationType, it.documentNumber) }
        // Without a selection only a prompt is shown. isSubmitting is never set, so the button
        // stays enabled.
        if (refs.isEmpty()) {
            scope.launch { showInvoiceMessageSnackbar(snackbarHostState, "Изберете продажба за фактуриране.") }
            return
        }
        // Set before the coroutine starts, so the button is disabled from the next frame and a
        // second tap cannot start a parallel request.
        isSubmitting.value = true
        scope.launch {
            runCatching {
                // The request carries the object, the partner, the chosen documents and fixed
                // payment settings. The call returns the issued invoice number, which may be null
                // or blank.
                viewModel.performSaleInvoiceIssue(
                    CreateInvoiceRequestDTO(
                        objectId = objectId,
                        partnerId = partner.id,
                        sales = refs,
                        paymentType = 1,
                        useSettlementPaymentType = true,
                    ),
                )
            }.onSuccess { number ->
                loadSales(partner)
                // isSubmitting is cleared only after the list has been reloaded, so the button
                // stays disabled until the invoiced documents have left the list.
                isSubmitting.value = false
                showInvoiceMessageSnackbar(
                    snackbarHostState,
                    if (number.isNullOrBlank()) "Фактурата не е издадена." else "Издадена фактура № $number",
                )
                // Printing starts only when a number came back. The first selected document's
                // number is passed as the document to print.
                if (!number.isNullOrBlank()) printIssuedInvoice(ctx, viewModel, snackbarHostState, number, refs.first().documentNumber)
            }.onFailure {
                // On failure the exception message is shown, or a fallback text when the message
                // is null.
                isSubmitting.value = false
                showInvoiceMessageSnackbar(snackbarHostState, it.message ?: "Фактурата не е издадена.")
            }
        }
    }

    /** Registers the supplier's invoice received for the chosen deliveries. */
    fun registerDeliveryInvoice(partner: PartnerDTO) {
        // Built the same way as in issueInvoice, from the current list and the selection.
        val refs = sales.value.filter { (it.operationType to it.documentNumber) in selectedKeys.value }
            .map { InvoiceSaleRefDTO(it.operationType, it.documentNumber) }
        // The number is trimmed, so a field holding only spaces counts as empty.
        val number = deliveryInvoiceNumber.value.trim()
        scope.launch {
            // Checked in order: no documents selected first, then an empty invoice number. Both
            // cases only show a message and send nothing.
            when {
                refs.isEmpty() -> showInvoiceMessageSnackbar(snackbarHostState, "Изберете доставка.")
                number.isEmpty() -> ShowInvoiceNumberPromptAction(snackbarHostState)()
                else -> {
                    // Unlike issueInvoice, the flag is set inside the coroutine and only once both
                    // checks have passed.
                    isSubmitting.value = true
                    runCatching {
                        // The receipt date sent is today's local date in ISO form (yyyy-MM-dd).
                        viewModel.registerDeliveryInvoice(
                            CreateDeliveryInvoiceReceiptRequestDTO(objectId, partner.id, number, LocalDate.now().toString(), refs),
                        )
                    }.onSuccess {
                        // The typed number is cleared only on success, so a failed attempt keeps
                        // it for a retry.
                        deliveryInvoiceNumber.value = ""
                        loadSales(partner)
                        isSubmitting.value = false
                        // The success message is shown after the list has been reloaded and the
                        // button re-enabled.
                        showRegisteredInvoiceMessage(snackbarHostState, number, false, navController)
                    }.onFailure {
                        isSubmitting.value = false
                        showInvoiceMessageSnackbar(snackbarHostState, it.message ?: "Фактурата не е регистрирана.")
                    }
                }
            }
        }
    }

    // The title shows the chosen partner's company, or the screen name while no partner is chosen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedPartner.value?.company ?: "Фактуриране") },
                navigationIcon = {
                    TextButton(onClick = {
                        if (selectedPartner.value != null) selectedPartner.value = null else navController.popBackStack()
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
            // With no partner chosen, the body is the partner list. Otherwise it is the chips, the
            // document list and the action area.
            if (partner == null) {
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val rows = partners.value
                    // Rows are keyed by partner id, and Compose requires these keys to be unique
                    // within the list.
                    items(rows.size, key = { rows[it].id }) { i ->
                        val p = rows[i]
                        // The load runs in the screen's scope. loadSales sets selectedPartner at
                        // its start, so the view switches right away.
                        Card(modifier = Modifier.fillMaxWidth().clickable { scope.launch { loadSales(p) } }) {
                            Text(p.company, modifier = Modifier.padding(12.dp), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // kind is changed before the load starts because loadSales reads kind.value at
                    // its start. Tapping the chip that is already selected simply reloads.
                    listOf(InvoicingKind.SALES to "Продажби", InvoicingKind.DELIVERIES to "Доставки").forEach { (k, label) ->
                        FilterChip(
                            selected = kind.value == k,
                            onClick = {
                                kind.value = k
                                scope.launch { loadSales(partner) }
                            },
                            label = { Text(label) },
                        )
                    }
                }
                // This text also shows while a load is still running, because sales is only
                // replaced when the load finishes.
                if (sales.value.isEmpty()) Text("Няма документи без фактура.")
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val docs = sales.value
                    // No keys are given, so rows are identified by position and each one reads the
                    // shared selection state.
                    items(docs.size) { i -> InvoicingSaleItem(docs, i, selectedKeys) }
                }
                // Sales get a single issue button. Deliveries get the invoice number field plus a
                // register button.
                when (kind.value) {
                    InvoicingKind.SALES -> Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting.value,
                        onClick = { issueInvoice(partner) },
                    ) { Text("Издай фактура") }
                    InvoicingKind.DELIVERIES -> {
                        OutlinedTextField(
                            value = deliveryInvoiceNumber.value,
                            onValueChange = { deliveryInvoiceNumber.value = it },
                            label = { Text("Номер на фактура") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSubmitting.value,
                            onClick = { registerDeliveryInvoice(partner) },
                        ) { Text("Регистрирай фактура") }
                    }
                }
            }
        }
    }
}

/**
 * Prints an invoice just issued when the "Фактуриране" switch gives it a channel, with its progress
 * and result snackbars; [rows] and [meta] of the sale where the caller has them.
 */
internal suspend fun printIssuedInvoice(
    context: android.content.Context,
    viewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
    invoiceNumber: String,
    documentNumber: Int,
    rows: List<OperationDTO> = emptyList(),
    meta: SaleDocumentMetaDTO? = null,
) = coroutineScope {
    // When the "print_on_save_invoicing" setting resolves no channel, nothing is printed. The
    // printer-disabled snackbar's result becomes the function's result.
    if (PrintChannelResolver.resolveAuto(context, "print_on_save_invoicing") == null) {
        return@coroutineScope showPrinterDisabledSnackbar(snackbarHostState)
    }
    // The progress snackbar runs in a child coroutine, so printing proceeds while it is up. The
    // surrounding coroutineScope does not return until that child has finished.
    launch { showPrintingInvoiceSnackbar(snackbarHostState) }
    // Holds the error reported by the print callback. Null means no error.
    var err: String? = null
    // runReprintSaleInvoice reports success as "", which showInvoicePrintResultSnackbar reads as switched off.
    viewModel.runReprintSaleInvoice(context, null, rows, meta, invoiceNumber, documentNumber) { err = it?.ifEmpty { null } }
    // The result snackbar is shown after the print call, with the error collected from its
    // callback.
    showInvoicePrintResultSnackbar(err, snackbarHostState)
}
