/*
 * Drives each report screen under Robolectric and checks the texts it renders. Each test first
 * seeds data, either documents sent with post or an offline sync followed by an offline payment or
 * outbox sale, then shows one screen. Online tests look for the number that post returned. Offline
 * tests call syncThenGoOffline before saleOffline and payOffline, so the later work happens in
 * offline mode over synced data. awaitMain runs the main looper until a view-model callback lands,
 * and top compares on-screen positions to check list order.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OfflineConnectionMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Each report from the reports menu, with documents the test first posts to the manager stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReportScreensTest : ManagerScreenTest() {

    @Test
    fun salesReportShowsTheSalePostedTodayAndAnEmptyPeriodSaysSo() {
        // The total 12.80 is 10 × 0.80 plus 2 × 2.40; nothing is paid, so the unpaid line repeats
        // it.
        val n = post(2, 2, row(1, 10.0, 0.8), row(2, 2.0, 2.4))
        show { SalesReportsScreen(it, viewModel) }
        waitForText("№ $n")
        assertShown("Алфа ООД", "12.80 лв.", "Неплатено: 12.80 лв.")
        // Switching the period to yesterday leaves out today's sale, so only the empty-period
        // message remains.
        compose.onNodeWithText("Вчера").performClick()
        assertEmptyOnce("Няма документи за избрания период.")
    }

    @Test
    fun deliveriesReportShowsThePostedDelivery() {
        // 2 × 11.00 gives the 22.00 shown.
        val n = post(1, 4, row(5, 2.0, 11.0))
        show { DeliveriesReportsScreen(it, viewModel) }
        waitForText("№ $n")
        assertShown("Гама АД", "22.00 лв.")
    }

    @Test
    fun stornoReportShowsThePostedStorno() {
        // The negative quantity makes the total negative: −2 × 0.80 = −1.60.
        val n = post(34, 2, row(1, -2.0, 0.8))
        show { StornoReportsScreen(it, viewModel) }
        waitForText("№ $n")
        assertShown("Алфа ООД", "-1.60 лв.")
    }

    @Test
    fun reclamationReportShowsThePostedReclamationAndKeepsItsPeriodPastTheDetail() {
        val n = post(27, 3, row(4, -1.0, 1.3))
        show { ReclamationReportsScreen(it, viewModel) }
        // The three-day period is chosen before the document is looked for; the last assertion
        // checks that this choice survives opening the detail and going back.
        compose.onNodeWithText("3 дни").performClick()
        waitForText("Рекламация № $n")
        assertShown("Бета ЕООД", "-1.30 лв.")
        compose.onNodeWithText("Рекламация № $n").performClick()
        waitForText("1. Хляб бял 500 г")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Рекламации")
        compose.onNodeWithText("3 дни").assertIsSelected()
    }

    @Test
    fun creditNoteReportShowsTheNoteAndItsInvoice() {
        val n = post(27, 2, row(2, -1.0, 2.4))
        // The credit note is issued straight through the API for the posted document and invoice
        // 0000000005; runBlocking makes the call finish before the screen loads.
        runBlocking {
            RetrofitClient.apiService.createCreditNote(
                CreateCreditNoteRequestDTO(objectId = 1, partnerId = 2, creditNote = InvoiceSaleRefDTO(27, n), relatedInvoiceNumber = "0000000005"),
            )
        }
        show { CreditNoteReportsScreen(it, viewModel) }
        // Number 0000000001 is expected, so this has to be the first note the manager issues in
        // the test.
        waitForText("КИ № 0000000001 към ф-ра № 0000000005")
        // The amount is −1 × 2.40.
        assertShown("№ $n", "Алфа ООД", "-2.40 лв.")
    }

    /**
     * The top edge is in root coordinates; a smaller value means the node sits higher, which the
     * ordering assertions compare.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** A full sync from the manager, then explicit offline work, as the device works without a network. */
    private fun syncThenGoOffline() {
        var done: Result<*>? = null
        // The result comes back through a callback, so the test polls for it instead of blocking
        // the main thread.
        viewModel.runOfflineFullSync(context, 1, 1) { done = it }
        awaitMain { done }
        // done.toString() is used as the message, so a failed sync shows its exception.
        assertTrue(done.toString(), done!!.isSuccess)
        // commit rather than apply writes the mode synchronously, so the screens shown next
        // already see offline mode.
        AppUserPreferences.prefs(context).edit().putString(OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE).commit()
    }

    /** Waits for a result the view model hands back on the main thread, running the main looper meanwhile. */
    private fun <T> awaitMain(value: () -> T?): T {
        // A 20-second deadline; once it passes, a last read decides between returning and failing.
        val until = System.currentTimeMillis() + 20_000
        while (value() == null && System.currentTimeMillis() < until) {
            // Idling the main looper runs posted work, including the callback that sets the value;
            // without it the loop would only time out.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The failure message carries the sync progress, showing where a stalled sync stopped.
        return value() ?: error("no result; sync progress: ${viewModel.offlineSyncProgress.value}")
    }

    private fun payOffline(amount: Double) {
        var done: Result<Unit>? = null
        // One document entry holds the whole amount, inside a payment request for the same amount.
        val doc = SettleDocumentRequestDTO(2, 1, amount)
        viewModel.settlePayments(context, SettlePaymentsRequestDTO(2, 1, 1, amount, 1, listOf(doc))) { done = it }
        awaitMain { done }
        assertTrue(done!!.isSuccess)
    }

    @Test
    fun settlementPaymentsReportListsThePaymentTakenOffline() {
        syncThenGoOffline()
        payOffline(20.0)
        show { SettlementPaymentsReportScreen(it, viewModel) }
        waitForText("Документ № 1 · Плащане в брой")
        assertShown("Алфа ООД", "+20.00 лв.", "Общо: 20.00 лв.")
        // The payment is a cash income, so the expenses tab has nothing to list.
        compose.onNodeWithText("Разходи").performClick()
        assertEmptyOnce("Няма плащания за избрания период.")
    }

    /** A sale of 10 waters to Алфа ООД saved offline, as the document screen saves it; returns its number. */
    private fun saleOffline(): Int {
        // The same row as the online sales, 10 × 0.80 = 8.00, dated today and addressed to object
        // 1, partner 2 and user 1.
        val sale = row(1, 10.0, 0.8).copy(operationType = 2, objectId = 1, partnerId = 2, userId = 1, date = LocalDate.now().toString())
        // The enqueue runs on the IO dispatcher and blocks until the outbox hands back the new
        // document number.
        return runBlocking(Dispatchers.IO) { OfflineRepository.get(context).enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(sale)) }
    }

    @Test
    fun salesReportOfflineListsTheSaleWaitingInTheOutbox() {
        syncThenGoOffline()
        val n = saleOffline()
        show { SalesReportsScreen(it, viewModel) }
        waitForText("№ $n")
        // The unpaid line equals the total because no payment follows this sale.
        assertShown("Алфа ООД", "8.00 лв.", "Неплатено: 8.00 лв.")
    }

    @Test
    fun salesReportOfflineShowsTheManagersSaleKeptAtTheSync() {
        // The sale is posted before the sync, so offline it can only come from what the sync
        // stored.
        val n = post(2, 2, row(1, 10.0, 0.8))
        syncThenGoOffline()
        show { SalesReportsScreen(it, viewModel) }
        waitForText("№ $n")
        assertShown("Алфа ООД", "8.00 лв.")
    }

    @Test
    fun recapitulationCountsTheOfflineSaleThePaymentAndTheSyncedStock() {
        syncThenGoOffline()
        saleOffline()
        payOffline(8.0)
        show { RecapitulationReportScreen(it, viewModel) }
        waitForText("Продажби")
        // The stock left after the sale (10 of the 120 waters gone) at object 1's retail prices.
        assertShown("1 бр. · 8.00 лв.", "414.93 лв.")
        // hasText matches the whole text by default, so the sale line, which only contains 8.00
        // лв., is not counted.
        compose.onAllNodes(hasText("8.00 лв.")).assertCountEquals(2) // income and balance
    }

    @Test
    fun unpaidDebtsReportListsTheOpenDocumentsAndFiltersThem() {
        // The posted sale adds 10 × 0.80 = 8.00 to the seed documents' 54.80, 27.20 and 70.80, for
        // 160.80 over four documents.
        post(2, 2, row(1, 10.0, 0.8))
        show { UnpaidDebtsReportScreen(it, viewModel) }
        // The manager's three open seed documents (one 5 days overdue) and the sale just posted, due in 7 days.
        waitForText("Документи: 4 · Общо: 160.80 лв.")
        assertShown("54.80", "-5", "8.00", "7")
        // The balance column sorts up, and a second tap turns it around.
        compose.onNodeWithText("Остатък").performClick()
        // Pairwise top comparisons check the order without relying on row indexes.
        assertTrue(top("8.00") < top("27.20") && top("54.80") < top("70.80"))
        // After the first tap the header's label carries ▲, so the second tap has to look for the
        // new text.
        compose.onNodeWithText("Остатък ▲").performClick()
        assertTrue(top("70.80") < top("54.80") && top("27.20") < top("8.00"))
        compose.onNodeWithText("Клиент или номер на документ").performTextReplacement("Бета")
        // One open document remains for the filtered partner: 27.20.
        waitForText("Документи: 1 · Общо: 27.20 лв.")
        // A name that matches no partner empties the list.
        compose.onNodeWithText("Клиент или номер на документ").performTextReplacement("Омега")
        assertEmptyOnce("Няма неплатени задължения.")
    }

    @Test
    fun stockReportValuesTheManagersStockAfterTheSaleAndOpensAnItemsLots() {
        post(2, 2, row(1, 10.0, 0.8))
        // work_mode is set to 2 in app_settings and committed synchronously before the screen
        // appears.
        context.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE).edit().putInt("work_mode", 2).commit()
        show { StockReportScreen(it, viewModel) }
        // 110 of the water are left after 10 are sold, valued at 110 × 0.80 = 88.00.
        waitForText("Стоки: 5 · Стойност: 414.93 лв.")
        assertShown("Минерална вода 0.5 л", "110 бр.", "0.80 · 88.00 лв.")
        compose.onNodeWithText("Сирене краве").performClick()
        // Tapping a good opens its lots, here two with quantities 6.5 and 4.
        waitForText("Партида: L-0425 · годно до 2027-04-30 · 6.5")
        assertShown("Партида: L-0612 · годно до 2027-06-12 · 4")
    }

    @Test
    fun stockAndLotsReportsWorkOfflineFromTheSyncedStock() {
        syncThenGoOffline()
        saleOffline()
        show { StockReportScreen(it, viewModel) }
        // Offline, the same totals come from the synced stock less the sale waiting in the outbox.
        waitForText("Стоки: 5 · Стойност: 414.93 лв.")
        assertShown("110 бр.")
        show { ExpiringLotsReportScreen(it, viewModel) }
        waitForText("K-0101")
        assertShown("2027-01-01", "L-0425", "L-0612")
    }

    @Test
    fun expiringLotsReportPutsTheSoonestLotFirst() {
        // The lot expires three days from today, so it sorts ahead of the seed lots dated 2027.
        val soon = LocalDate.now().plusDays(3).toString()
        post(1, 4, row(4, 5.0, 0.7, lot = "H-1", lotEndDate = soon))
        show { ExpiringLotsReportScreen(it, viewModel) }
        waitForText("H-1")
        assertShown(soon, "K-0101", "2027-01-01", "L-0425")
        // Lots run by expiry date, soonest first.
        assertTrue(top("H-1") < top("K-0101") && top("K-0101") < top("L-0425"))
    }

    @Test
    fun transferRequestReportShowsYesterdaysRequestWhoseDetailRepeatsIt() {
        // The test starts from the reports menu, so the report is reached through its menu entry.
        show("reports_menu") { ReportsMenuScreen(it, viewModel) }
        compose.onNodeWithText("Заявки за трансфер").performClick()
        // The manager's one transfer request is from yesterday.
        assertEmptyOnce("Няма заявки за трансфер за избрания период.")
        compose.onNodeWithText("Вчера").performClick()
        waitForText("Заявка № 1")
        // 32 is the sum of the two lines, 30 pieces and 2 kg.
        assertShown("Към: Алфа ООД", "Редове: 2 · Количество: 32")
        compose.onNodeWithText("Заявка № 1").performClick()
        waitForText("1. Портокалов сок 1 л")
        assertShown("30 бр.", "2. Кашкавал", "2 кг")
        compose.onNodeWithText("Опции").performClick()
        compose.onNodeWithText("Повтори заявката").performClick()
        // The new request opens with the repeated lines once its catalogue has loaded.
        compose.waitUntil(15_000) { viewModel.newOrderState.value.let { it.items.isNotEmpty() && !it.isLoading } }
        waitForText("Добави стока")
        val rows = viewModel.newOrderState.value.rows
        // Item ids paired with quantities have to repeat the detail's lines, in their order.
        assertEquals(listOf(2 to 30.0, 5 to 2.0), rows.map { it.item.id to it.quantity })
    }
}
