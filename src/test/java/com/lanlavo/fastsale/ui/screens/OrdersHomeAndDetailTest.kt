/*
 * Robolectric Compose tests drive the orders home list, the order detail and the credit note
 * report against the manager fake inherited from ManagerScreenTest, sharing one viewModel and the
 * app's preferences through context. Each test creates a document with post, whose result is the
 * document number shown as "№ n", then shows a screen and waits for its text. Printing tests first
 * call usePrinter so the ThermalPrinterStandIn is the default printer. They then wait for its
 * first job, decode the bytes as windows-1251 and search them for the Cyrillic names and numbers.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.stubs.printer.ThermalPrinterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.charset.Charset

/** The home screen past the licence gate and the order detail it opens. */
@RunWith(RobolectricTestRunner::class)
class OrdersHomeAndDetailTest : ManagerScreenTest() {

    /** The thermal printer stand-in as the saved default printer, with document printing on; [settings] as Settings store them. */
    private fun usePrinter(printer: ThermalPrinterStandIn, settings: String = "") = AppUserPreferences.prefs(context).edit()
        .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${printer.address}"$settings}]""")
        .putString("default_printer_id", "p1")
        .putBoolean("print_order_enabled", true)
        .commit()

    @Test
    fun homeListsTodaysSalesFromTheManagerAndOpensOne() {
        // One row of 10 at 0.80, so the list shows the total 8.00 лв.
        val n = post(2, 2, row(1, 10.0, 0.8))
        show { OrdersListScreen(it, viewModel) }
        waitForText("№ $n")
        assertShown("Алфа ООД", "8.00 лв.")
        compose.onNodeWithText("№ $n").performClick()
        waitForText("1. Минерална вода 0.5 л")
        // The detail line shows quantity × unit price, formatted to two decimals.
        assertShown("Продажба № $n", "10 бр. × 0.80 лв.")
    }

    @Test
    fun detailShowsTheRowsAndReprintsThemOnTheThermalPrinter() {
        // The second row gives 2 × 1.30 = 2.60 лв., checked below with the first row.
        val n = post(2, 2, row(1, 10.0, 0.8), row(4, 2.0, 1.3))
        ThermalPrinterStandIn().use { printer ->
            // A code page table typed in the settings, and the Datecs profile of the calibration.
            usePrinter(printer, ""","esc_pos_code_page":"73","esc_pos_profile":"DATECS"""")
            show { OrderDetailScreen(it, n, viewModel) }
            waitForText("2. Хляб бял 500 г")
            assertShown("1. Минерална вода 0.5 л", "2 бр. × 1.30 лв.", "2.60 лв.")
            // A substring match, so the button is found even when its label holds more than this
            // phrase.
            compose.onNode(hasText("Търговски документ", substring = true)).performClick()
            compose.waitUntil(10_000) { printer.jobs.isNotEmpty() }
            // single() fails if the tap sent more than one job; windows-1251 makes the Cyrillic
            // text searchable.
            val text = String(printer.jobs.single(), Charset.forName("windows-1251"))
            listOf("№ $n", "Алфа ООД", "Минерална вода 0.5 л", "Хляб бял 500 г").forEach { assertTrue(it, it in text) }
            // ESC t 73 selects the typed table; a Datecs printer has no cutter (no GS V).
            assertTrue(text.contains("\u001Bt\u0049") && !text.contains("\u001DV"))
            waitForText("Документът е изпратен за печат.")
        }
    }

    @Test
    fun aCreditNoteOpenedFromItsReportPrintsOriginalAndCopy() {
        // A row with quantity −1.0, posted under the first argument 27 that the credit note
        // request refers to below.
        val n = post(27, 2, row(2, -1.0, 2.4))
        runBlocking {
            // The API call suspends, so runBlocking waits until the posted document is registered
            // as a credit note against invoice "0000000005".
            RetrofitClient.apiService.createCreditNote(
                CreateCreditNoteRequestDTO(objectId = 1, partnerId = 2, creditNote = InvoiceSaleRefDTO(27, n), relatedInvoiceNumber = "0000000005"),
            )
        }
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer)
            show { CreditNoteReportsScreen(it, viewModel) }
            waitForText("№ $n")
            compose.onNodeWithText("№ $n").performClick()
            waitForText("1. Портокалов сок 1 л")
            // hasClickAction narrows the match to a clickable node carrying this text.
            compose.onNode(hasText("Кредитно известие", substring = true) and hasClickAction()).performClick()
            compose.waitUntil(10_000) { printer.jobs.isNotEmpty() }
            val text = String(printer.jobs.single(), Charset.forName("windows-1251"))
            // A single job must hold both the "Оригинал" and the "Копие" text, with both document
            // numbers.
            listOf("0000000001", "0000000005", "Алфа ООД", "Портокалов сок 1 л", "Оригинал", "Копие").forEach { assertTrue(it, it in text) }
        }
    }

    @Test
    fun aSaleInvoicedFromTheDetailKeepsItsRowsAndPrintsTheInvoice() {
        val n = post(2, 3, row(2, 1.0, 2.4))
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer)
            // Turns on printing at invoicing, so issuing the invoice alone must produce a job.
            AppUserPreferences.prefs(context).edit().putBoolean("print_on_save_invoicing", true).commit()
            show { OrderDetailScreen(it, n, viewModel) }
            waitForText("1. Портокалов сок 1 л")
            compose.onNode(hasText("Фактуриране") and hasClickAction()).performClick()
            // Confirms the invoicing dialog.
            compose.onNodeWithText("Да").performClick()
            // manager.data is read under its lock because the fake server writes it; the wait ends
            // once the document has an invoice number, and !! fails if the document is missing.
            compose.waitUntil(15_000) { synchronized(manager.data) { manager.data.doc(2, n)!!.invoiceNumber } != null }
            assertEquals("0000000001", synchronized(manager.data) { manager.data.doc(2, n)!!.invoiceNumber })
            // With the "Фактуриране" switch on the invoice prints as it is issued.
            compose.waitUntil(15_000) { printer.jobs.isNotEmpty() }
            assertTrue("0000000001" in String(printer.jobs.single(), Charset.forName("windows-1251")))
            // The reports' reload after the invoice leaves the detail with its rows and its invoice's print.
            waitForText("1. Портокалов сок 1 л")
            compose.onNode(hasText("фактура", substring = true) and hasClickAction()).assertIsEnabled()
        }
    }

    @Test
    fun aSaleOpenedFromTheItemSearchAfterADeliveriesReportIsTheSale() {
        // Takes the first document of operation type 2 for partner 2 from the fake's data.
        val sale = synchronized(manager.data) { manager.data.docs.first { it.operationType == 2 && it.partnerId == 2 } }
        // The deliveries report holds a delivery under the same number.
        viewModel.loadOrders(context, OrdersUserRealTimeFilter.ALL, OrdersViewModel.ReportsLoadKind.DELIVERIES)
        // Waits until the deliveries report holds a document with the same number as the sale.
        compose.waitUntil(15_000) { viewModel.ordersState.value.reportDocuments.any { it.documentNumber == sale.number } }
        // The delivery's detail, opened from that report, loads its lines under the number.
        show { OrderDetailScreen(it, sale.number, viewModel) }
        // This line belongs to the delivery, loaded because the last report was deliveries.
        waitForText("2. Портокалов сок 1 л")
        // As the search's result does before it opens the detail.
        viewModel.seedSaleItemSearchDetailContext(
            PartnerDTO(id = 2, company = "Алфа ООД"),
            listOf(SaleDocumentMetaDTO(documentNumber = sale.number, operationType = 2, partnerId = 2)),
        )
        // Shown again after the seed, the detail must load the sale's own lines for the same
        // number.
        show { OrderDetailScreen(it, sale.number, viewModel) }
        waitForText("2. Сирене краве")
        assertShown("Продажба № ${sale.number}")
        // The delivery's line must no longer appear once the seeded sale context is used.
        assertTrue(compose.onAllNodesWithText("2. Портокалов сок 1 л").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun homeShowsHowManyDocumentsWaitOffline() {
        // Queues two identical settlements offline, so the home screen must show the count 2.
        runBlocking { repeat(2) { OfflineRepository.get(context).enqueueSettlement(SettlePaymentsRequestDTO(2, 1, 1, 5.0, 1)) } }
        show { OrdersListScreen(it, viewModel) }
        waitForText("2")
    }
}
