package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.isInvoiced
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel.ReportsLoadKind
import com.lanlavo.fastsale.ui.viewmodel.reprintOrderReceipt
import com.lanlavo.fastsale.ui.viewmodel.reprintStornoCreditDocument
import com.lanlavo.fastsale.ui.viewmodel.runReprintSaleInvoice
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import kotlin.math.abs

/** The report a document kind belongs to, where the detail returns after an invoice. */
internal fun reportRouteForReportsLoadKind(kind: ReportsLoadKind): String = when (kind) {
    ReportsLoadKind.SALES -> "reports"
    ReportsLoadKind.DELIVERIES -> "reports/deliveries"
    ReportsLoadKind.STORNO -> "reports/storno"
    ReportsLoadKind.RECLAMATION -> "reports/reclamation"
    ReportsLoadKind.CREDIT_NOTE -> "reports/credit"
}

/**
 * One document opened from the home list or a report: its header, its rows and the prints that fit
 * its kind (trade document, invoice, storno, credit note, complaint protocol), and for a sale not
 * yet invoiced the invoice itself. The kind is the report last loaded into the orders state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(
    navController: NavController,
    documentNumber: Int,
    viewModel: OrdersViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackHost = remember { SnackbarHostState() }
    val state by viewModel.ordersState.collectAsState()
    val rt = remember { ReportsLoadKind.entries.firstOrNull { it.metaKind == state.reportMetaKind } ?: ReportsLoadKind.SALES }
    val meta = remember { state.reportDocuments.firstOrNull { it.documentNumber == documentNumber } }
    val operationType = meta?.operationType ?: rt.operationType
    val saleMetaForPrint = remember { mutableStateOf(meta) }
    val rows = state.groupedOrders[documentNumber]
    var printing by remember { mutableStateOf(false) }
    var showInvoiceConfirm by remember { mutableStateOf(false) }

    // Loaded again whenever a reload of the reports (as after an invoice) has dropped the rows.
    val loaded = state.groupedOrders.containsKey(documentNumber)
    LaunchedEffect(documentNumber, loaded) {
        if (!loaded) viewModel.loadOrderDetail(context, operationType, documentNumber)
    }

    val isCreditNote = rt == ReportsLoadKind.CREDIT_NOTE
    val isStorno = rt == ReportsLoadKind.STORNO || rt == ReportsLoadKind.RECLAMATION
    val isDelivery = rt == ReportsLoadKind.DELIVERIES
    val shownMeta = saleMetaForPrint.value
    val invoiceNumber = shownMeta?.takeIf { isInvoiced(it) && !isCreditNote }?.invoiceNumber?.takeIf { it.isNotBlank() }

    // Every print reports back here: null or blank is success, anything else is the error text.
    val onPrinted: (String?) -> Unit = { err ->
        printing = false
        scope.launch { snackHost.showSnackbar(err?.takeIf { it.isNotBlank() } ?: "Документът е изпратен за печат.") }
    }
    fun print(block: suspend (List<OperationDTO>) -> Unit) {
        val ops = rows ?: return
        printing = true
        scope.launch { runCatching { block(ops) }.onFailure { onPrinted(it.message ?: "Грешка при печат.") } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${detailTitle(rt)} № $documentNumber") },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = backIcon) },
            )
        },
        snackbarHost = { SnackbarHost(snackHost) },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val enabled = !rows.isNullOrEmpty() && !printing
                val mod = Modifier.weight(1f)
                when {
                    isCreditNote -> Button(
                        onClick = { print { viewModel.reprintStornoCreditDocument(context, it, false, documentNumber, shownMeta, onPrinted) } },
                        enabled = enabled, modifier = mod, content = printCreditNoteLabel,
                    )
                    isStorno -> {
                        Button(
                            onClick = { print { viewModel.reprintStornoCreditDocument(context, it, false, documentNumber, shownMeta, onPrinted) } },
                            enabled = enabled, modifier = mod, content = printTradeDocumentLabel,
                        )
                        if (rt == ReportsLoadKind.RECLAMATION) Button(
                            onClick = { print { viewModel.reprintStornoCreditDocument(context, it, true, documentNumber, shownMeta, onPrinted) } },
                            enabled = enabled, modifier = mod, content = printComplaintProtocolLabel,
                        )
                    }
                    else -> {
                        Button(
                            onClick = { print { viewModel.reprintOrderReceipt(context, it, documentNumber, shownMeta?.partnerName, LocalDateTime.now(), onPrinted) } },
                            enabled = enabled, modifier = mod, content = printTradeDocumentLabel,
                        )
                        if (!isDelivery && invoiceNumber != null) Button(
                            onClick = { print { viewModel.runReprintSaleInvoice(context, null, it, shownMeta, invoiceNumber, documentNumber, onPrinted) } },
                            enabled = enabled, modifier = mod, content = printInvoiceLabel,
                        )
                        if (!isDelivery && invoiceNumber == null) Button(
                            onClick = { showInvoiceConfirm = true },
                            enabled = enabled, modifier = mod,
                        ) { invoicingLabel() }
                    }
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            DetailHeader(shownMeta, rows?.firstOrNull(), invoiceNumber)
            HorizontalDivider()
            when {
                rows == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                rows.isEmpty() -> ReportEmptyText("Няма редове по документа.")
                else -> {
                    val itemContent = remember(rows, rt) { OrderDetailScreenItemContent(rows, isCreditNote, isStorno, isDelivery) }
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            count = rows.size,
                            key = OrderDetailScreenItemsIndexedKey({ i, op -> (op as OperationDTO).id to i }, rows),
                            contentType = OrderDetailScreenItemsIndexedContentType(rows),
                        ) { index -> itemContent.invoke(this, index) }
                    }
                }
            }
        }
    }

    if (showInvoiceConfirm) {
        AlertDialog(
            onDismissRequest = { showInvoiceConfirm = false },
            title = invoicingLabel,
            text = { Text("Да се издаде ли фактура по продажба № $documentNumber?") },
            confirmButton = {
                TextButton(onClick = {
                    showInvoiceConfirm = false
                    val cur = rows?.firstOrNull() ?: return@TextButton
                    printing = true
                    scope.launch {
                        val result = runCatching { viewModel.performSaleInvoiceIssue(saleInvoiceRequest(context, cur, shownMeta, documentNumber)) }
                        val inv = result.getOrNull()
                        printing = false
                        if (inv.isNullOrBlank()) {
                            snackHost.showSnackbar(result.exceptionOrNull()?.message ?: "Фактурата не е издадена.")
                        } else {
                            issueInvoiceFromDetail(snackHost, inv, cur, viewModel, context, documentNumber, rt, navController, saleMetaForPrint)
                        }
                    }
                }, content = yesLabel)
            },
            dismissButton = { TextButton(onClick = { showInvoiceConfirm = false }, content = noLabel) },
        )
    }
}

/** The invoice for this one sale: the partner of the document, the object of the settings. */
private fun saleInvoiceRequest(context: Context, cur: OperationDTO, meta: SaleDocumentMetaDTO?, documentNumber: Int) =
    CreateInvoiceRequestDTO(
        objectId = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1),
        partnerId = meta?.partnerId?.takeIf { it > 0 } ?: cur.partnerId ?: 0,
        sales = listOf(InvoiceSaleRefDTO(cur.operationType, documentNumber)),
        paymentType = 1,
        useSettlementPaymentType = true,
    )

private fun detailTitle(kind: ReportsLoadKind): String = when (kind) {
    ReportsLoadKind.SALES -> "Продажба"
    ReportsLoadKind.DELIVERIES -> "Доставка"
    ReportsLoadKind.STORNO -> "Сторно"
    ReportsLoadKind.RECLAMATION -> "Рекламация"
    ReportsLoadKind.CREDIT_NOTE -> "Кредитно известие"
}

/** Partner, time, total and invoice of the document, from its report entry or its first row. */
@Composable
private fun DetailHeader(meta: SaleDocumentMetaDTO?, first: OperationDTO?, invoiceNumber: String?) {
    Column(modifier = Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        (meta?.partnerName ?: first?.partnerName)?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        Text(formatReportDateTime(meta?.userRealTime ?: first?.userRealTime ?: first?.date), style = MaterialTheme.typography.bodySmall)
        meta?.let { Text("Общо: ${formatReportMoney(it.documentTotal)}", fontWeight = FontWeight.SemiBold) }
        invoiceNumber?.let { Text("Ф-ра: $it", color = MaterialTheme.colorScheme.primary) }
    }
}

/** One row of the document: number, item, lot, quantity × price and the line total. */
@Composable
internal fun RowItem(n: Int, item: OperationDTO, isDelivery: Boolean, type: OrderReceiptFormatter.ReceiptTemplateType) {
    // Storno and credit note rows are kept with negative quantities; they show as printed, positive.
    val qty = (item.qtty ?: item.quantity ?: 0.0).let { if (type == OrderReceiptFormatter.ReceiptTemplateType.SALE) it else abs(it) }
    val price = (if (isDelivery) item.priceIn else item.priceOut) ?: 0.0
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("$n. ${item.goodName ?: item.itemName ?: "—"}", fontWeight = FontWeight.SemiBold)
        item.lot?.trim()?.takeIf { it.isNotEmpty() && !it.equals("NA", ignoreCase = true) }?.let {
            Text("Партида: $it", style = MaterialTheme.typography.bodySmall)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${formatTransferQty(qty)} ${item.measure.orEmpty()} × ${formatReportMoney(price)}".trim())
            Text(formatReportMoney(qty * price))
        }
        HorizontalDivider(modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
    }
}
