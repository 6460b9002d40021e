package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanlavo.fastsale.data.local.offline.OfflineAcctCounterEntity
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineSyncMetaEntity
import com.lanlavo.fastsale.data.local.offline.OfflineTestSupport
import kotlinx.coroutines.runBlocking
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.FiscalDevicePreferences
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.stubs.fiscal.DaisyDeviceStandIn
import com.lanlavo.stubs.manager.Doc
import com.lanlavo.stubs.manager.ManagerStub
import com.lanlavo.stubs.printer.ThermalPrinterStandIn
import java.time.LocalDate
import com.lanlavo.fastsale.util.StornoPostSettlementPrint
import com.lanlavo.fastsale.data.local.offline.OfflineFiscalSourceReceiptCache
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.util.OfflineConnectionMode
import kotlinx.coroutines.Dispatchers
import com.lanlavo.fastsale.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import androidx.compose.ui.test.hasSetTextAction
import java.nio.charset.Charset
import com.lanlavo.fastsale.ui.viewmodel.PendingSettlementAfterSale
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettlementScreenTest {
    // A dispatching effect context, as the app's main dispatcher is: the screens' loads then write
    // their state back on the main thread, not on the IO thread their withContext ran on.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val manager = ManagerStub(0).start()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** Partner 2's seed sale, and a second one of today added here so that two can be paid at once. */
    private val sale = manager.data.docs.first { it.partnerId == 2 && it.operationType == 2 }
    private val today = LocalDate.now().toString()
    private val secondSale = Doc(2, 9001, 1, 2, 1, today, "$today 10:00:00", null, emptyList(), 20.0)
        .also { manager.data.docs += it }

    init {
        // Each test starts from its own outbox and open debts cache.
        OfflineTestSupport.freshContext()
        // The outbox schedules its backup through WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity)
        activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", manager.port.toString())
            .putInt("object_id", 1).putInt("user_id", 1)
            .commit()
        RetrofitClient.init(activity)
    }

    /** The view model ends with the test, so that none of its work goes on into the next one. */
    @After fun stop() {
        activity.viewModelStore.clear()
        manager.close()
    }

    private fun show(screen: String) {
        val vm = ViewModelProvider(activity)[OrdersViewModel::class.java]
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = screen) {
                composable("settlements") { SettlementScreen(navController = nav, viewModel = vm) }
                composable("invoicing") { InvoicingScreen(navController = nav, viewModel = vm) }
            }
        }
    }

    // The screen's loads come back from the IO thread: their state is applied and the main looper run.
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper()
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The printer stand-in as the saved default printer, with the print-on-save switch [key] on. */
    private fun usePrinter(printer: ThermalPrinterStandIn, key: String) = AppUserPreferences.prefs(activity).edit()
        .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${printer.address}"}]""")
        .putString("default_printer_id", "p1")
        .putBoolean(key, true)
        .commit()

    /**
     * Pays back [doc], a storno or credit of [source] shown as "[label] N", as the document's save left
     * it: from a sale with or without an invoice and a fiscal bon.
     */
    private fun refund(doc: Doc, label: String, saleHasInvoice: Boolean, saleHasFiscalBon: Boolean, source: Doc = sale) {
        ViewModelProvider(activity)[OrdersViewModel::class.java].deferredSettlementReceiptPrint =
            OrdersViewModel.DeferredSettlementReceiptPrint(
                doc.operationType, doc.number, 2, 1, emptyList(), sourceSaleOperationType = 2, sourceSaleDocumentNumber = source.number,
                stornoPostSettlementScenario = StornoPostSettlementPrint.resolveScenario(true, saleHasInvoice, saleHasFiscalBon),
            )
        openPartnerDocuments()
        compose.onNode(isToggleable() and hasAnySibling(hasText("$label ${doc.number}"))).performClick()
        compose.onNodeWithText("Плащане").performClick()
        compose.onNodeWithText("Плати").performClick()
    }

    private fun openPartnerDocuments() {
        show("settlements")
        waitForText("Алфа ООД")
        compose.onNodeWithText("Алфа ООД").performClick()
        waitForText("Продажба ${secondSale.number}")
    }

    @Test
    fun twoOpenDebtsOfAPartnerArePaidAtTheManager() {
        openPartnerDocuments()
        compose.onNodeWithText("Продажба ${sale.number}").assertExists()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Плащане").performClick()
        compose.onNodeWithText("Плати").performClick()
        waitForText("Плащането е записано.")
        assertEquals(0.0, sale.open, 0.001)
        assertEquals(0.0, secondSale.open, 0.001)
    }

    @Test
    fun aPartPaymentOverTwoSalesLeavesTheRestOpenOnceAndTheRestIsTaken() {
        openPartnerDocuments()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Плащане").performClick()
        compose.onNodeWithText("Сума").performTextReplacement(String.format(Locale.US, "%.2f", sale.open + 5.0))
        compose.onNodeWithText("Плати").performClick()
        waitForText("Плащането е записано.")
        assertEquals(15.0, secondSale.open, 0.001)
        waitForText("Неплатено задължение: 15.00")
        // Opened again, the list is the manager's: the rest once, and it can be paid.
        activity.setContent { }
        compose.waitForIdle()
        openPartnerDocuments()
        waitForText("Неплатено задължение: 15.00")
        compose.onAllNodes(isToggleable())[0].performClick()
        // The button may lie under the first payment's snackbar.
        compose.onNodeWithText("Плащане").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Сума").performTextReplacement("15.00")
        compose.onNodeWithText("Плати").performClick()
        waitForText("Плащането е записано.")
        assertEquals(0.0, secondSale.open, 0.001)
    }

    @Test
    fun aPaymentWithoutADocumentOrAboveTheDebtIsRefused() {
        openPartnerDocuments()
        compose.onNodeWithText("Плащане").performClick()
        waitForText("Изберете документ за плащане.")
        compose.onAllNodes(isToggleable())[0].performClick()
        // The button sits under the message's snackbar, so it is pressed through its click action.
        compose.onNodeWithText("Плащане").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Сума").performTextReplacement("1000")
        compose.onNodeWithText("Плати").performClick()
        waitForText("Сумата е по-голяма от задължението")
        assertTrue(manager.requests.none { it.startsWith("POST /api/proxy/payments/settle") })
    }

    @Test
    fun withPrinterAndFiscalDeviceTheFiscalChoicePrintsTheSalesBonBeforeThePayment() {
        ThermalPrinterStandIn().use { printer ->
            DaisyDeviceStandIn().start().use { device ->
                AppUserPreferences.prefs(activity).edit()
                    .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${printer.address}"}]""")
                    .putString("default_printer_id", "p1")
                    .putBoolean("print_on_save_settlement", true)
                    .putBoolean("fiscal_print_on_save_settlement", true)
                    .commit()
                FiscalDevicePreferences.save(
                    activity,
                    FiscalDeviceConfig(FiscalBrand.DAISY, "daisy_compact_s", FiscalCommunicationType.LAN, address = "127.0.0.1:${device.port}"),
                )
                openPartnerDocuments()
                compose.onAllNodes(isToggleable())[0].performClick()
                compose.onNodeWithText("Плащане").performClick()
                compose.onNodeWithText("Плати").performClick()
                waitForText("Фискално устройство")
                compose.onNodeWithText("Фискално устройство").performClick()
                waitForText("Плащането е записано.")
                assertEquals(1, device.receipts.size)
                assertEquals(0.0, sale.open, 0.001)
            }
        }
    }

    @Test
    fun aPaymentWithThePrinterAlonePrintsItsCashOrderOnIt() {
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer, "print_on_save_settlement")
            openPartnerDocuments()
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onNodeWithText("Плащане").performClick()
            compose.onNodeWithText("Плати").performClick()
            waitForText("Плащането е записано.")
            assertTrue("ПРИХОДЕН КАСОВ ОРДЕР" in String(printer.jobs.single(), Charset.forName("windows-1251")))
            assertEquals(0.0, sale.open, 0.001)
        }
    }

    @Test
    fun aSalesPaymentPrintsItsReceiptWithTheGoodsThroughThePrintChoice() {
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer, "print_on_save_sale")
            val text = printSaleReceiptAfter("Плати", printer)
            listOf("Минерална вода 0.5 л", "Сирене краве", "54.80").forEach { assertTrue(it, it in text) }
            assertTrue("Дубликат" !in text)
            assertEquals(0.0, sale.open, 0.001)
        }
    }

    @Test
    fun aSaleLeftUnpaidStillPrintsItsReceiptThroughThePrintChoice() {
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer, "print_on_save_sale")
            val text = printSaleReceiptAfter("Отказ", printer)
            // An unpaid sale's receipt names no payment.
            assertTrue("Сирене краве" in text && "Плащане" !in text)
            assertEquals(54.8, sale.open, 0.001)
        }
    }

    /** Hands the seed sale's payment over as its document screen does, presses [button] and prints its receipt. */
    private fun printSaleReceiptAfter(button: String, printer: ThermalPrinterStandIn): String {
        ViewModelProvider(activity)[OrdersViewModel::class.java].armSettlementAfterSaleHandoff(
            PendingSettlementAfterSale(partnerId = 2, documentNumber = sale.number, amountText = "54.80", operationType = 2, returnToOrdersAfter = true),
        )
        show("settlements")
        waitForText("Плати")
        compose.onNodeWithText(button).performClick()
        waitForText("Печат на продажбата")
        compose.onNodeWithText("Бележка на принтера").performClick()
        // The print's toasts go through the main looper.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); printer.jobs.isNotEmpty() }
        return String(printer.jobs.single(), Charset.forName("windows-1251"))
    }

    @Test
    fun aCreditRefundedAgainstAnInvoicedSaleIssuesItsCreditNote() {
        sale.invoiceNumber = "0000000007"
        // Online no full sync is needed: the manager gives the credit note its number.
        val credit = Doc(27, 9003, 1, 2, 1, today, "$today 12:00:00", null,
            sale.rows.map { it.copy(operationType = 27, qtty = -it.qtty, srcDocId = sale.number) }, -54.8).also { manager.data.docs += it }
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer, "print_on_save_storno_credit")
            // From an invoiced sale without a fiscal bon.
            refund(credit, "КИ", saleHasInvoice = true, saleHasFiscalBon = false)
            waitForText("Печат от нефискален принтер")
            compose.onNodeWithText("Кредитно известие").performClick()
            // The credit note is issued at the manager to the sale's invoice, and printed.
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); credit.creditNoteNumber != null && printer.jobs.isNotEmpty() }
            assertEquals("0000000007", credit.relatedInvoiceNumber)
            assertTrue(credit.creditNoteNumber!! in String(printer.jobs.first(), Charset.forName("windows-1251")))
        }
    }

    @Test
    fun anOfflineCreditIsListedAndRefundedWithItsCreditNoteToTheSalesInvoice() {
        // Today's sale is invoiced; a full sync keeps the week's sales, with their invoices, for offline use.
        secondSale.invoiceNumber = "0000000008"
        val repo = OfflineRepository.get(activity)
        runBlocking(Dispatchers.IO) { repo.runFullSync(1, 1) {} }
        AppUserPreferences.prefs(activity).edit().putString(OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE).commit()
        // Offline, a credit of part of the sale, with its 5% discount, is saved into the outbox.
        val row = CreateOperationDTO(operationType = 27, objectId = 1, partnerId = 2, userId = 1, date = today,
            goodId = 1, qtty = -10.0, priceOut = 0.6, discount = 5.0, srcDocId = secondSale.number)
        val number = runBlocking(Dispatchers.IO) { repo.enqueueOperationDocument(OfflineOutboxKind.CREDIT, 27, 1, listOf(row)) }
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer, "print_on_save_storno_credit")
            // Listed as open before its upload (the Doc only names it for the refund), it is refunded.
            val credit = Doc(27, number, 1, 2, 1, today, "", null, listOf(row), -5.7)
            refund(credit, "КИ", saleHasInvoice = true, saleHasFiscalBon = false, source = secondSale)
            waitForText("Печат от нефискален принтер")
            compose.onNodeWithText("Кредитно известие").performClick()
            // The queued credit note relates to the sale's invoice, as its printout says.
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); printer.jobs.isNotEmpty() }
            val printout = String(printer.jobs.first(), Charset.forName("windows-1251"))
            assertTrue("към фактура № 0000000008" in printout)
            // At the credit's amount, 10 × 0.60 −5%.
            assertTrue(Regex("Сума за плащане:\\s+5\\.70").containsMatchIn(printout))
        }
        // Refunded, it leaves the offline list.
        activity.setContent { }
        openPartnerDocuments()
        assertTrue(compose.onAllNodes(hasText("КИ $number")).fetchSemanticsNodes().isEmpty())
        // Its upload issues it at the manager to that invoice.
        runBlocking(Dispatchers.IO) { repo.uploadPending(null) }
        assertEquals("0000000008", manager.data.doc(27, number)?.relatedInvoiceNumber)
    }

    @Test
    fun aStornoRefundPrintsTheFiscalStornoFromTheFormFilledWithTheSalesBon() {
        val storno = Doc(34, 9004, 1, 2, 1, today, "$today 13:00:00", null,
            sale.rows.map { it.copy(operationType = 34, srcDocId = sale.number) }, -54.8).also { manager.data.docs += it }
        OfflineFiscalSourceReceiptCache.save(activity, FiscalSourceReceiptDTO(2, sale.number, "0000123", "2026-12-05 10:00:00", "36123456", "DY123456", "DY123456-0001-0000123"))
        DaisyDeviceStandIn().start().use { device ->
            AppUserPreferences.prefs(activity).edit().putBoolean("fiscal_print_on_save_storno_credit", true).commit()
            FiscalDevicePreferences.save(
                activity,
                FiscalDeviceConfig(FiscalBrand.DAISY, "daisy_compact_s", FiscalCommunicationType.LAN, address = "127.0.0.1:${device.port}"),
            )
            // From a sale with a fiscal bon.
            refund(storno, "Сторно", saleHasInvoice = false, saleHasFiscalBon = true)
            waitForText("Подробен печат от фискално устройство")
            compose.onNodeWithText("Сторно фискален бон").performClick()
            // The form comes filled from the sale's bon kept on the phone.
            waitForText("Сторно и сверка")
            assertTrue(compose.onAllNodes(hasText("0000123") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithText("Сторно и сверка").performClick()
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); device.receipts.isNotEmpty() }
            assertEquals("storno", device.receipts.single().kind)
        }
    }

    @Test
    fun aStornoOfASalePaidWithABonTakesTheOperatorAndSaleNumberFromTheBonsUnp() {
        val storno = Doc(34, 9005, 1, 2, 1, today, "$today 14:00:00", null,
            sale.rows.map { it.copy(operationType = 34, srcDocId = sale.number) }, -54.8).also { manager.data.docs += it }
        DaisyDeviceStandIn().start().use { device ->
            AppUserPreferences.prefs(activity).edit()
                .putBoolean("fiscal_print_on_save_settlement", true)
                .putBoolean("fiscal_print_on_save_storno_credit", true)
                .commit()
            FiscalDevicePreferences.save(
                activity,
                FiscalDeviceConfig(FiscalBrand.DAISY, "daisy_compact_s", FiscalCommunicationType.LAN, address = "127.0.0.1:${device.port}"),
            )
            // The sale is paid with its fiscal bon, which carries user 1's first UNP on the device.
            openPartnerDocuments()
            compose.onNode(isToggleable() and hasAnySibling(hasText("Продажба ${sale.number}"))).performClick()
            compose.onNodeWithText("Плащане").performClick()
            compose.onNodeWithText("Плати").performClick()
            waitForText("Плащането е записано.")
            assertEquals("sale", device.receipts.single().kind)
            activity.setContent { }
            compose.waitForIdle()
            refund(storno, "Сторно", saleHasInvoice = false, saleHasFiscalBon = true)
            waitForText("Подробен печат от фискално устройство")
            compose.onNodeWithText("Сторно фискален бон").performClick()
            waitForText("Сторно и сверка")
            // Leaving the bon's form goes back to the print choice.
            compose.onNodeWithText("Отказ").performClick()
            waitForText("Подробен печат от фискално устройство")
            compose.onNodeWithText("Сторно фискален бон").performClick()
            waitForText("Сторно и сверка")
            // Operator and sale number come from the bon's UNP, its time in the form's own format.
            val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.EditableText].text }
            assertTrue(fields.toString(), "0001" in fields && "0000001" in fields)
            assertTrue(fields.toString(), fields.any { Regex("""\d\d\.\d\d\.\d{4} \d\d:\d\d:\d\d""").matches(it) })
            compose.onNodeWithText("Сторно и сверка").performClick()
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); device.receipts.size == 2 }
            assertEquals("storno", device.receipts.last().kind)
            assertTrue(device.commands.any { it.first == 48 && "DY123456-0001-0000001" in it.second && ",R0," in it.second })
        }
    }

    @Test
    fun anInvoiceIsIssuedForAnOlderUninvoicedSale() {
        // An invoice of the sale made offline still waits in the outbox.
        val repo = OfflineRepository.get(activity)
        runBlocking {
            repo.dao.upsertSyncMeta(OfflineSyncMetaEntity(lastDownloadAtEpochMs = 1L, objectId = 1))
            repo.dao.upsertAcctCounters(listOf(OfflineAcctCounterEntity(101, 1, 1)))
            repo.enqueueInvoice(CreateInvoiceRequestDTO(1, 2, listOf(InvoiceSaleRefDTO(2, sale.number)), 1))
        }
        show("invoicing")
        waitForText("Алфа ООД")
        compose.onNodeWithText("Алфа ООД").performClick()
        waitForText("Продажба ${secondSale.number}")
        // The manager's sales in its order: the seed sale of 12 days ago, then today's.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Издай фактура").performClick()
        // The manager issued the invoice for the older sale, and the message gives its number.
        waitForText("Издадена фактура №")
        compose.onNodeWithText("Издадена фактура № ${sale.invoiceNumber}").assertExists()
        // The "Фактуриране" switch is off: it is said so.
        waitForText("Печатът е изключен в настройките (Фактуриране).")
        assertNull(secondSale.invoiceNumber)
        // The sale's unsent invoice is dropped: it would invoice the sale a second time.
        assertNull(runBlocking { repo.findPendingSaleInvoiceNumber(2, sale.number) })
    }

    @Test
    fun anInvoiceIssuedWithTheInvoicingSwitchOnPrintsAndSaysSo() {
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer, "print_on_save_invoicing")
            show("invoicing")
            waitForText("Алфа ООД")
            compose.onNodeWithText("Алфа ООД").performClick()
            waitForText("Продажба ${secondSale.number}")
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onNodeWithText("Издай фактура").performClick()
            waitForText("Успешен печат на фактура")
            assertTrue(sale.invoiceNumber!! in String(printer.jobs.single(), Charset.forName("windows-1251")))
        }
    }

    @Test
    fun aStornoIsRefundedAtTheManagerAndItsComplaintProtocolPrinted() {
        val storno = Doc(34, 9002, 1, 2, 1, today, "$today 11:00:00", null, sale.rows, -15.0).also { manager.data.docs += it }
        ThermalPrinterStandIn().use { printer ->
            usePrinter(printer, "print_on_save_storno_credit")
            openPartnerDocuments()
            compose.onNode(isToggleable() and hasAnySibling(hasText("Сторно ${storno.number}"))).performClick()
            compose.onNodeWithText("Плащане").performClick()
            compose.onNodeWithText("Плати").performClick()
            waitForText("Протокол за рекламация")
            assertEquals(0.0, storno.open, 0.001)
            compose.onNodeWithText("Протокол за рекламация").performClick()
            waitForText("Протоколът за рекламация е отпечатан.")
            compose.waitUntil(15_000) { printer.jobs.isNotEmpty() }
        }
    }
}
