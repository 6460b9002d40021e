/*
 * Drives OrderDocumentScreen for each document kind through its real OrdersViewModel against
 * ManagerStub on a local port. Each test clicks the screen as a user would, then checks what
 * reached the manager, the local outbox, the fiscal device and the printer. open() writes the
 * manager settings, builds the view model and waits for the catalogue, so every test calls it
 * before touching the screen; pickPartner, addItem and save() then walk the usual flow. Results
 * that the view model produces on the IO dispatcher are posted back to the main looper, which the
 * waits idle by hand through ShadowLooper. After each test the view model store is cleared,
 * ManagerStub is closed and the offline store is reset.
 */
package com.lanlavo.fastsale.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.zxing.client.android.Intents
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.util.TransferRequestPreferences
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastsale.data.local.offline.OfflineAcctCounterEntity
import com.lanlavo.fastsale.data.local.offline.OfflineFiscalSourceReceiptCache
import com.lanlavo.fastsale.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastsale.util.ElectronicDeliveryPending
import com.lanlavo.fastsale.util.FiscalDevicePreferences
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.stubs.fiscal.DaisyDeviceStandIn
import java.math.BigDecimal
import java.nio.charset.Charset
import com.lanlavo.stubs.printer.ThermalPrinterStandIn
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineSyncMetaEntity
import com.lanlavo.fastsale.data.local.offline.OfflineTestSupport
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.util.OfflineConnectionMode
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.stubs.manager.Doc
import com.lanlavo.stubs.manager.ManagerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OrderDocumentScreenTest {
    /**
     * An empty rule: the tests set content on their own Robolectric activity instead of on one the
     * rule would launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test gets its own ManagerStub, and the assertions read its data directly.
     */
    private val manager = ManagerStub(0).start()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private lateinit var vm: OrdersViewModel

    /** The view model and the outbox end with the test, so that none of its work goes on into the next one. */
    @After
    fun stop() {
        activity.viewModelStore.clear()
        manager.close()
        // The returned context is dropped; the call is made only for what freshContext resets.
        OfflineTestSupport.freshContext()
    }

    /** The document screen of [kind] for object 1 and user 1, with the settings pointing at the manager stand-in. */
    private fun open(kind: OrderDocumentKind) {
        // Written on every open(), because each test starts ManagerStub on its own port;
        // allow_price_rules is switched on for the price-rule tests.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", manager.port.toString())
            .putInt("object_id", 1)
            .putInt("user_id", 1)
            .putBoolean("allow_price_rules", true)
            .commit()
        RetrofitClient.init(ctx)
        // Taken from the activity's store, so a second open() in the same test returns the same
        // view model with its state.
        vm = ViewModelProvider(activity)[OrdersViewModel::class.java]
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "doc") {
                composable("orders") { Text("Списък") }
                composable("doc") { OrderDocumentScreen(kind, nav, vm, 1, "Магазин Център", 1) }
                composable("settlements") { Text("Разплащания") }
            }
        }
        // open() returns only after the catalogue has arrived and loading has stopped; the picker
        // searches that follow rely on those items being there.
        compose.waitUntil(15_000) { vm.newOrderState.value.items.isNotEmpty() && !vm.newOrderState.value.isLoading }
    }

    private fun pickPartner(company: String) {
        compose.onNodeWithText("Изберете", substring = true).performClick()
        // Only the first word of the company name is typed into the search, and then the full name
        // is clicked in the filtered list.
        compose.onNodeWithText("Търси", substring = true).performTextInput(company.substringBefore(' '))
        compose.onNodeWithText(company).performClick()
        compose.waitForIdle()
    }

    /**
     * Adds [name] through the item picker with [qty] (and [price] and the panel's [fields] by label, where given) typed in;
     * the [typed] fields are cleared and typed key by key.
     */
    private fun addItem(
        name: String,
        qty: String,
        price: String? = null,
        fields: Map<String, String> = emptyMap(),
        typed: Map<String, String> = emptyMap(),
    ) {
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithText("Търсене на стока").performTextInput(name.substringBefore(' '))
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText("Количество").performTextReplacement(qty)
        price?.let { compose.onNodeWithText("Цена").performTextReplacement(it) }
        fields.forEach { (label, value) -> compose.onNodeWithText(label).performTextReplacement(value) }
        // Typed fields are first emptied and then filled one character per input event, so each
        // keystroke goes through the field's own handling instead of one replacement.
        typed.forEach { (label, value) ->
            compose.onNodeWithText(label).performTextReplacement("")
            value.forEach { compose.onNodeWithText(label).performTextInput("$it") }
        }
        // A purchase line's panel is taller than the host's screen: it scrolls to its button.
        compose.onNodeWithText("Добави").performScrollTo().performClick()
        // Waits until the item's row is in the view model's state, then leaves the picker with the
        // back button.
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.any { it.item.name == name } }
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForIdle()
    }

    private fun save(): Doc? {
        // Counts the manager's documents before saving, so the document created by this save is
        // the first one past that count.
        val before = manager.data.docs.size
        // By its action: a snackbar of the screen may lie over the button.
        compose.onNodeWithText("Запис").performSemanticsAction(SemanticsActions.OnClick)
        // The wait ends on either outcome: a new document at the manager, or an error in the
        // state.
        compose.waitUntil(15_000) { manager.data.docs.size > before || vm.newOrderState.value.error != null }
        // The save ends when the answer has come back and the screen has done with it.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); !vm.newOrderState.value.isSubmitting }
        compose.waitForIdle()
        // Returns null when the save created nothing, which is what the refusal tests assert.
        return manager.data.docs.drop(before).firstOrNull()
    }

    /** Runs [block] off the main thread, as the screens do, while the main looper takes what it posts. */
    private fun <T> offMain(block: suspend () -> T): T {
        // Runs in a new scope on Dispatchers.IO. Awaiting the job directly on the test thread
        // would block the main looper that the block may post to. So the wait idles the looper
        // until the job completes, and only then is the job awaited.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); job.isCompleted }
        return runBlocking { job.await() }
    }

    /**
     * Walks the view tree depth first and collects every EditText; a view that is neither an
     * EditText nor a ViewGroup gives an empty list.
     */
    private fun View.editTexts(): List<EditText> =
        (this as? EditText)?.let(::listOf) ?: (0 until ((this as? ViewGroup)?.childCount ?: 0)).flatMap { (this as ViewGroup).getChildAt(it).editTexts() }

    /** Points the fiscal device settings at [device]. */
    private fun useFiscalDevice(device: DaisyDeviceStandIn) = FiscalDevicePreferences.save(
        ctx, FiscalDeviceConfig(FiscalBrand.DAISY, "daisy_compact_s", FiscalCommunicationType.LAN, address = "127.0.0.1:${device.port}"),
    )

    @Test
    fun saleWithAPriceRuleIsOfferedForPaymentAndPrintedFiscallyAtItsSavedTotal() {
        // use closes the device when the block ends, including when an assertion fails.
        DaisyDeviceStandIn().start().use { device ->
            useFiscalDevice(device)
            open(OrderDocumentKind.Sale)
            pickPartner("Алфа ООД")
            // Ten drinks take the manager's 5% rule: 5.70 + 3.80 at the partner's prices, where the screen showed 9.80.
            addItem("Минерална вода 0.5 л", "10")
            addItem("Портокалов сок 1 л", "2")
            val doc = save()!!
            assertEquals(9.50, doc.total, 1e-9)
            // The payment offered after the sale carries the manager's saved total as its text,
            // not the total the screen showed.
            assertEquals("9.50", vm.pendingSettlementAfterSale.value?.amountText)
            val target = OrdersViewModel.SettlementFiscalSaleTarget(2, doc.number, 9.50)
            // Run off the main thread through offMain; the call returns a Result, and the test
            // asserts that it succeeded.
            assertTrue(offMain { vm.printFiscalReceiptsBeforeSettlement(listOf(target), 1, 1, null, 1, 1, { _, _, _ -> }) }.isSuccess)
            // Exactly one receipt reached the device, at the saved 9.50.
            assertEquals(BigDecimal("9.50"), device.receipts.single().total)
        }
    }

    @Test
    fun saleToAPartnerChosenForElectronicDeliveryInSettingsIsFlagged() {
        open(OrderDocumentKind.Sale)
        // Swaps the document screen for the settings screen on the same activity; the manager
        // settings written by open() stay in place for the partner search.
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "settings") { composable("settings") { SettingsScreen(nav) } }
        }
        // The tab lies past the narrow screen's edge: reached by its action.
        compose.onNodeWithText("Операции").performSemanticsAction(SemanticsActions.OnClick)
        // Its switch is the section's last.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        // Adds a partner to the list in the section just switched on, through the settings'
        // partner search.
        compose.onNodeWithText("Добави").performScrollTo().performClick()
        compose.onNodeWithText("Търси партньор").performTextInput("Алфа")
        compose.onNodeWithText("Алфа ООД").performClick()
        compose.onNodeWithText("Алфа ООД").assertExists()
        // The document screen is opened again; it reuses the same view model, now with the new
        // setting stored.
        open(OrderDocumentKind.Sale)
        pickPartner("Алфа ООД")
        addItem("Минерална вода 0.5 л", "1")
        val doc = save()!!
        assertEquals(true, doc.rows.first().electronicDelivery)
        // Kept to be sent again after its payment.
        assertTrue(ElectronicDeliveryPending.peek(ctx, 2, doc.number))
    }

    @Test
    fun aPartnerGroupRuleAppliesToTheSale() {
        open(OrderDocumentKind.Sale)
        // Бета ЕООД is in the group "ВИП клиенти": 3% off the price.
        pickPartner("Бета ЕООД")
        addItem("Портокалов сок 1 л", "3")
        val doc = save()!!
        // The partner's group discount is applied to the price before the row is sent, and the
        // rule's name goes with the row.
        assertEquals(2.04, doc.rows.single().priceOut, 1e-9)
        assertEquals(listOf("ВИП клиенти -3%"), doc.rows.single().appliedRuleNames)
    }

    @Test
    fun saleOfTwoItemsReachesTheManagerAndOpensThePayment() {
        open(OrderDocumentKind.Sale)
        pickPartner("Алфа ООД")
        addItem("Минерална вода 0.5 л", "3")
        addItem("Портокалов сок 1 л", "2")
        val doc = save()!!
        assertEquals(2, doc.operationType)
        assertEquals(2, doc.partnerId)
        // The rows reach the manager in the order they were added, as goods 1 and 2.
        assertEquals(listOf(1 to 3.0, 2 to 2.0), doc.rows.map { it.goodId to it.qtty })
        // Once the sale is saved, the screen navigates to the settlements route, which shows its
        // placeholder text.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Разплащания").fetchSemanticsNodes().isNotEmpty() }
        // The pending settlement refers to the number the manager gave this document.
        assertEquals(doc.number, vm.pendingSettlementAfterSale.value?.documentNumber)
    }

    @Test
    fun saleInExplicitOfflineModeGoesIntoTheOutboxUnderTheLocalNumber() {
        // The repository is taken from a freshly reset context before the test seeds it.
        val repo = OfflineRepository.get(OfflineTestSupport.freshContext())
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        runBlocking {
            // A non-zero download time records that a download has happened; the counter entry
            // holding 50 is the number the offline sale is expected to take.
            repo.dao.upsertSyncMeta(OfflineSyncMetaEntity(lastDownloadAtEpochMs = 1L, objectId = 1))
            repo.dao.upsertAcctCounters(listOf(OfflineAcctCounterEntity(2, 1, 50)))
        }
        open(OrderDocumentKind.Sale)
        // Switched on after open(), so the catalogue was loaded from the manager while the save
        // itself runs offline.
        AppUserPreferences.prefs(ctx).edit().putString(OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE).commit()
        pickPartner("Алфа ООД")
        addItem("Минерална вода 0.5 л", "3")
        val before = manager.data.docs.size
        compose.onNodeWithText("Запис").performSemanticsAction(SemanticsActions.OnClick)
        // The state reports the local number, 50, as the submitted document number.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.submittedDocumentNumber == 50 }
        val queued = runBlocking { repo.dao.pendingOutboxOrdered() }.single()
        // single(): exactly one entry is pending, and it keeps the counter's 50 as its client
        // number.
        assertEquals(50, queued.clientAcct)
        // It carries its client_op_id from the moment it is queued.
        assertTrue(Regex(""""client_op_id":"[0-9a-f-]{36}"""").containsMatchIn(queued.payloadJson))
        // The document count at the manager is unchanged.
        assertEquals(before, manager.data.docs.size)
    }

    @Test
    fun deliveryFromASupplierComesInAtThePurchasePriceAndPrintsOnSave() {
        ThermalPrinterStandIn().use { printer ->
            AppUserPreferences.prefs(ctx).edit()
                .putString("saved_printers_json", """[{"id":"p1","type":"LAN","name":"Каса","address":"${printer.address}"}]""")
                .putBoolean("print_on_save_delivery", true)
                .commit()
            open(OrderDocumentKind.Delivery)
            // Partner 4 is the supplier, as the assertion on partnerId below shows.
            pickPartner("Гама АД")
            // The line total 4.8 is typed: the purchase price is 4.8 / 10.
            addItem("Хляб бял 500 г", "10", typed = mapOf("Сума" to "4.8"))
            val doc = save()!!
            assertEquals(1, doc.operationType)
            assertEquals(4, doc.partnerId)
            // The price from the typed total is the row's priceIn; its sale price stays the catalogue's.
            assertEquals(listOf(10.0, 0.48, 1.3), doc.rows.single().let { listOf(it.qtty, it.priceIn, it.priceOut) })
            // Its total and what is owed to the supplier are at the purchase price: 10 x 0.48, not 10 x 1.30.
            assertEquals(listOf(4.80, 4.80), listOf(doc.total, doc.open))
            // The delivery's print-on-save switch prints it, at the purchase price too.
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); printer.jobs.isNotEmpty() }
            // The job's bytes are decoded as windows-1251, so the Cyrillic item name and the
            // amounts can be searched in the text.
            val printed = String(printer.jobs.single(), Charset.forName("windows-1251"))
            // 13.00 would be 10 × 1.30, the line at the sale price; its absence together with 4.80
            // shows that the print used the purchase price.
            assertTrue(printed, "Хляб бял 500 г" in printed && "4.80" in printed && "13.00" !in printed)
        }
    }

    @Test
    fun aDeliveryRowAddedByBarcodeCarriesThePurchasePrice() {
        open(OrderDocumentKind.Delivery)
        pickPartner("Гама АД")
        // A delivery's scan opens the item picker on the scanned good.
        val scan = compose.onNodeWithText("Баркод / бързо добавяне")
        // The code is typed into the quick-add field, and the IME action submits it.
        scan.performTextInput("3800001000059")
        scan.performImeAction()
        // The quantity field appearing shows that the picker opened on the scanned good.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("Количество").fetchSemanticsNodes().isNotEmpty() }
        // Its panel ends as a tapped good's: the markup of 1.30 over 0.70 is filled in.
        compose.waitForIdle()
        // The markup is (1.30 − 0.70) / 0.70 × 100 = 85.71 %; the node has to hold both the label
        // and that value.
        compose.onNode(hasText("Надценка %") and hasText("85.71")).assertExists()
        // Added with no quantity typed; the saved row has quantity 1.
        compose.onNodeWithText("Добави").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.isNotEmpty() }
        compose.onNodeWithContentDescription("Назад").performClick()
        val row = save()!!.rows.single()
        assertEquals(listOf(4, 1.0, 0.7, 1.3), listOf(row.goodId, row.qtty, row.priceIn, row.priceOut))
    }

    @Test
    fun deliveryLineCarriesItsLotExpiryAndNewSalePriceToTheManager() {
        open(OrderDocumentKind.Delivery)
        pickPartner("Гама АД")
        // The price field takes the purchase price, and every other field is filled through its
        // label.
        addItem(
            "Хляб бял 500 г", "20", price = "0.50",
            fields = mapOf(
                "Партида" to "H-77", "Сериен №" to "S-1", "Годно до:" to "31.03.2027", "Произв. на:" to "17.12.2026",
                "Място" to "Рафт 2", "Продажна цена" to "1.45",
            ),
        )
        val row = save()!!.rows.single()
        // Dates typed as dd.MM.yyyy reach the manager as ISO dates; for example, 31.03.2027
        // becomes 2027-03-31.
        assertEquals(
            listOf<Any?>("H-77", "S-1", "2027-03-31", "2026-12-17", "Рафт 2", 1.45),
            listOf(row.lot, row.lotSerialNo, row.lotEndDate, row.lotProductionDate, row.storageLocation, row.priceOut),
        )
        // The new sale price becomes the catalogue's for the object's price group.
        assertEquals(1.45, manager.data.item(4)!!.sale, 1e-9)
    }

    @Test
    fun offlineDeliveryQueuesItsNewSalePriceForItsUpload() {
        val repo = OfflineRepository.get(OfflineTestSupport.freshContext())
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // The local number is the manager's next delivery number.
        val number = manager.data.lastNumber(1, 1) + 1
        // Seeds the offline counter with that number, which the offline save below is expected to
        // report.
        runBlocking {
            repo.dao.upsertSyncMeta(OfflineSyncMetaEntity(lastDownloadAtEpochMs = 1L, objectId = 1))
            repo.dao.upsertAcctCounters(listOf(OfflineAcctCounterEntity(1, 1, number)))
        }
        open(OrderDocumentKind.Delivery)
        AppUserPreferences.prefs(ctx).edit().putString(OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE).commit()
        pickPartner("Гама АД")
        addItem("Хляб бял 500 г", "20", price = "0.50", fields = mapOf("Продажна цена" to "1.45"))
        compose.onNodeWithText("Запис").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.submittedDocumentNumber == number }
        // While the delivery is only queued, the manager's item 4 still has the catalogue sale
        // price of 1.30.
        assertEquals(1.3, manager.data.item(4)!!.sale, 1e-9)
        // The upload of the delivery sends its new sale price after it.
        offMain { repo.uploadPending(null) }
        assertEquals(1.45, manager.data.item(4)!!.sale, 1e-9)
    }

    @Test
    fun revisionCountsANewLotWithItsExpiry() {
        open(OrderDocumentKind.Revision)
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithText("Търсене на стока").performTextInput("Сирене")
        compose.onNodeWithText("Сирене краве").performClick()
        compose.onNodeWithText("Количество").performTextReplacement("2")
        // Opens the form for a new lot instead of one of the good's existing lots.
        compose.onNodeWithText("Нова").performClick()
        compose.onNodeWithText("Партида").performTextReplacement("L-0900")
        compose.onNodeWithText("Годно до:").performTextReplacement("01.09.2027")
        // Confirms the lot form before the row is added.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Добави").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.isNotEmpty() }
        compose.onNodeWithContentDescription("Назад").performClick()
        val row = save()!!.rows.single()
        // The lot name, its ISO expiry date and the counted quantity all reach the manager.
        assertEquals(listOf<Any?>("L-0900", "2027-09-01", 2.0), listOf(row.lot, row.lotEndDate, row.qtty))
    }

    @Test
    fun saleOfAnItemWithSeveralLotsTakesTheChosenLot() {
        open(OrderDocumentKind.Sale)
        pickPartner("Алфа ООД")
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithText("Търсене на стока").performTextInput("Сирене")
        // Its card also holds its favourite and description buttons: it is opened by its action.
        compose.onNodeWithText("Сирене краве").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Количество").performTextReplacement("2")
        compose.onNodeWithText("Добави").performSemanticsAction(SemanticsActions.OnClick)
        // The first add is refused with a prompt to choose a lot.
        compose.onNodeWithText("Изберете партида.").assertExists()
        // Substring matching on the lot line; the add is then tried again with that lot selected.
        compose.onNodeWithText("Партида L-0612 · годно до 12.06.2027", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Добави").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.isNotEmpty() }
        compose.onNodeWithContentDescription("Назад").performClick()
        val row = save()!!.rows.single()
        // The chosen lot's id, 4, goes to the manager together with its name.
        assertEquals(listOf<Any?>("L-0612", 4, 2.0), listOf(row.lot, row.lotId, row.qtty))
    }

    @Test
    fun transferRequestIsSentWithTheLineNote() {
        open(OrderDocumentKind.TransferRequest)
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithText("Търсене на стока").performTextInput("Кашкав")
        compose.onNodeWithText("Кашкавал").performClick()
        compose.onNodeWithText("Количество").performTextReplacement("4")
        compose.onNodeWithText("Бележка").performTextInput("спешно")
        compose.onNodeWithText("Добави").performClick()
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.isNotEmpty() }
        compose.onNodeWithContentDescription("Назад").performClick()
        // Without its destination object and partner (Settings) the request is not sent.
        assertEquals(null, save())
        // save() returned null, so nothing reached the manager, and the screen shows the prompt to
        // choose a destination object.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Изберете целеви обект за заявката в Настройки.")).fetchSemanticsNodes().isNotEmpty() }
        // Destination object 2 and partner 6 are written straight to the preferences, and the next
        // save succeeds with them.
        TransferRequestPreferences.setDestination(ctx, LocationDTO(id = 2, name = "Склад Север"))
        TransferRequestPreferences.setPartner(ctx, PartnerDTO(id = 6, company = "Магазин Център"))
        val doc = save()!!
        // It is the order of the partner at the destination object.
        assertEquals(listOf(19, 2, 6), listOf(doc.operationType, doc.objectId, doc.partnerId))
        // Good 5 at the requested 4 units.
        assertEquals(5 to 4.0, doc.rows.single().let { it.goodId to it.qtty })
        assertEquals("спешно", doc.rows.single().note)
    }

    @Test
    fun aDeliveryRequestLineSwipedLeftBecomesARowOfTheDelivery() {
        open(OrderDocumentKind.Delivery)
        pickPartner("Гама АД")
        // Opens the supplier's delivery requests; their lines come from the manager through the
        // main looper.
        compose.onNodeWithText("Заявки за доставка").performClick()
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("Хляб бял 500 г").fetchSemanticsNodes().isNotEmpty() }
        // The line is scrolled into view first, and a left swipe on it turns it into a row.
        compose.onNodeWithText("Хляб бял 500 г").performScrollTo().performTouchInput { swipeLeft() }
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.isNotEmpty() }
        // The item picker opens on the line's item; closed, the row stays as requested.
        compose.onNodeWithContentDescription("Назад").performClick()
        // The save uses the row exactly as it was requested.
        val doc = save()!!
        // Good 4 at the requested 30 units and the purchase price 0.7.
        assertEquals(listOf(Triple(4, 30.0, 0.7)), doc.rows.map { Triple(it.goodId, it.qtty, it.priceIn) })
    }

    @Test
    fun transferReachesItsDestinationObject() {
        open(OrderDocumentKind.Transfer)
        // The destination object is chosen before any item is added.
        compose.onNodeWithText("Изберете целеви обект").performClick()
        compose.onNodeWithText("Склад Север").performClick()
        addItem("Портокалов сок 1 л", "6")
        // A lambda, so each call sums the stock of good 2 at object 2 afresh; a null quantity
        // counts as zero.
        val stock = { manager.data.store.filter { it.objectId == 2 && it.goodId == 2 }.sumOf { it.quantity ?: 0.0 } }
        val before = stock()
        val doc = save()!!
        // Sent to the partner that stands for the destination, it brings the goods into that object.
        assertEquals(2 to 5, doc.operationType to doc.partnerId)
        // After the save, object 2 holds six more units of good 2.
        assertEquals(before + 6.0, stock(), 1e-9)
    }

    @Test
    fun transferRequestSuggestionCoversAWeekOfTheObjectsSales() {
        // Set before open(), so the suggestion is made for object 2.
        TransferRequestPreferences.setDestination(ctx, LocationDTO(id = 2, name = "Склад Север"))
        open(OrderDocumentKind.TransferRequest)
        compose.onNodeWithText("Предложение").performClick()
        compose.onNodeWithText("7 дни покритие").performClick()
        // The message reports that four rows were added, taken from the manager.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText("Добавени 4 реда. (мениджър)")).fetchSemanticsNodes().isNotEmpty() }
        // The manager's sales of the 30 days (each good on one day) for 7 days, less the object's stock: 48·7−120, 12·7−36, 2.5·7−10.5, 10·7−40.
        assertEquals(
            setOf(1 to 216.0, 2 to 48.0, 3 to 7.0, 4 to 30.0),
            vm.newOrderState.value.rows.map { it.item.id to it.quantity }.toSet(),
        )
    }

    @Test
    fun stornoOfAnEarlierSaleLowersTheDebtAndPrintsOnTheFiscalDevice() {
        OfflineTestSupport.freshContext()
        // A sale to Бета whose bread has a 10% discount.
        val sale = manager.data.createOperation(
            manager.data.docs.first { it.operationType == 2 && it.partnerId == 3 }.rows.map { if (it.goodId == 4) it.copy(discount = 10.0) else it },
        )
        // Sums the open amount of every document of partner 3, read afresh on each call; it is
        // first read after the new discounted sale has been created.
        val debt = { manager.data.docs.filter { it.partnerId == 3 }.sumOf { it.open } }
        val debtBefore = debt()
        open(OrderDocumentKind.StornoCredit)
        pickPartner("Бета ЕООД")
        compose.onNodeWithText("Зареди от продажба").performClick()
        // The month of the sale: an earlier day of this month is offered under "Текущ месец".
        compose.onNodeWithText(if (LocalDate.parse(sale.date).month == LocalDate.now().month) "Текущ месец" else "Предходен месец").performClick()
        // Picks the period button that matches the month of the sale's date.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Продажба №", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Продажба № ${sale.number}").performClick()
        compose.onNodeWithText("Избери").performClick()
        // The rows come back from the IO thread through the main looper.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.rows.size == 2 }
        val doc = save()!!
        assertEquals(27, doc.operationType)
        assertEquals(3, doc.partnerId)
        // Kept with negative quantities, the credit lowers what the partner owes.
        assertEquals(setOf(2 to -12.0, 4 to -10.0), doc.rows.map { it.goodId to it.qtty }.toSet())
        // The credit comes to 36.00, and the amount partner 3 owes falls by exactly that much.
        assertEquals(debtBefore - 36.00, debt(), 1e-9)
        // Its refund prints the storno of the sale's bon on the fiscal device.
        OfflineFiscalSourceReceiptCache.save(ctx, FiscalSourceReceiptDTO(2, sale.number, "0000123", "2026-12-14 10:00:00", "36123456", "DY123456", "DY123456-0001-0000123"))
        // Before the device starts, the sale's fiscal receipt data are cached under sale type 2
        // and the sale's number.
        DaisyDeviceStandIn().start().use { device ->
            useFiscalDevice(device)
            offMain { vm.finalizeStornoAfterSettlement(doc.number, 1, 3, StornoSettlementPrintChoice.FISCAL_STORNO_ONLY) }
            // One receipt reached the device: a storno at the credit's 36.00.
            assertEquals("storno" to BigDecimal("36.00"), device.receipts.single().let { it.kind to it.total })
        }
    }

    @Test
    fun revisionCountIsSavedWithoutAPartner() {
        open(OrderDocumentKind.Revision)
        addItem("Сирене краве", "9.5")
        val doc = save()!!
        // Type 4 is saved without any partner having been picked.
        assertEquals(4, doc.operationType)
        assertEquals(3 to 9.5, doc.rows.single().let { it.goodId to it.qtty })
    }

    @Test
    fun revisionScanAddsOneOfTheScannedItemAndReportsAnUnknownBarcode() {
        // The key's suffix 4 matches revision type 4; with it switched on, a scan adds the good
        // with quantity 1.
        AppUserPreferences.prefs(ctx).edit().putBoolean("op_auto_qty_one_4", true).commit()
        open(OrderDocumentKind.Revision)
        val scan = compose.onNodeWithText("Баркод / бързо добавяне")
        scan.performTextInput("3800001000059")
        scan.performImeAction()
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.rows.isNotEmpty() }
        assertEquals(4 to 1.0, vm.newOrderState.value.rows.single().let { it.item.id to it.quantity })
        // Waits for the scan field to be back before the second scan.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("Баркод / бързо добавяне").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Баркод / бързо добавяне").performTextInput("999")
        compose.onNodeWithText("Баркод / бързо добавяне").performImeAction()
        // The unknown code is reported by a message naming it.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("Няма стока с баркод 999").fetchSemanticsNodes().isNotEmpty() }
        // The revision's options clear its lines.
        compose.onNodeWithText("Опции").performClick()
        compose.onNodeWithText("Изчисти").performClick()
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.isEmpty() }
    }

    @Test
    fun aCodeFromTheCameraScanAddsItsGoodToTheSale() {
        // Camera permission is granted on the shadow application, so the scan button starts the
        // scan activity.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        open(OrderDocumentKind.Sale)
        pickPartner("Алфа ООД")
        // Camera, the default mode: the picker's scan button opens the scan, whose code selects the good.
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithContentDescription("Сканирай баркод").performClick()
        // The intent that the scan button started for a result, taken from the activity's shadow.
        val scan = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the code in ZXing's Intents.Scan.RESULT extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "3800001000028"))
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("Количество").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Количество").performTextReplacement("2")
        compose.onNodeWithText("Добави").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { vm.newOrderState.value.rows.isNotEmpty() }
        assertEquals(2 to 2.0, vm.newOrderState.value.rows.single().let { it.item.id to it.quantity })
    }

    @Test
    fun aCodeFromTheBluetoothScannerAddsItsGoodToTheSale() {
        val address = "00:11:22:33:44:55"
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The connect permission is granted and the shadow adapter enabled before the document
        // opens.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // op_auto_qty_one_2 matches sale type 2, so each scan adds one piece; the bluetooth input
        // mode uses the scanner at this address.
        AppUserPreferences.prefs(ctx).edit().putBoolean("op_auto_qty_one_2", true)
            .putString("scanner_input_mode", "bluetooth").putString("scanner_bt_address", address).commit()
        open(OrderDocumentKind.Sale)
        pickPartner("Алфа ООД")
        // The document reads the paired scanner's lines as quick scans: one piece each.
        val scanner = shadowOf(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).inputStreamFeeder
        // The shadow socket for this address and UUID has a feeder whose bytes come out of the
        // socket's input stream; one code ending in CR LF is written and then flushed.
        scanner.write("3800001000011\r\n".toByteArray())
        scanner.flush()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.rows.isNotEmpty() }
        assertEquals(1 to 1.0, vm.newOrderState.value.rows.single().let { it.item.id to it.quantity })
        // A scanner typing into the scan field ends its code with "\r\n": one piece each, and the field is cleared.
        val field = activity.window.decorView.editTexts().single()
        // The scan field is the only EditText in the activity's views. On each round the required
        // total goes up by one: above 1.0 after the first typed code, above 2.0 after the second.
        repeat(2) { scan ->
            field.append("3800001000011\r")
            // The LF is appended as a separate edit after the code and its CR.
            field.append("\n")
            compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); field.text.isEmpty() && vm.newOrderState.value.rows.sumOf { it.quantity } > 1.0 + scan }
        }
        // 1 piece from the Bluetooth line plus 2 typed ones gives 3.
        assertEquals(3.0, vm.newOrderState.value.rows.sumOf { it.quantity }, 0.0)
        // Leaving the document stops the reader.
        activity.setContent { }
        // Empty content disposes the document screen, and the wait lets that disposal finish
        // before the test ends.
        compose.waitForIdle()
    }

    @Test
    fun aNewGoodCreatedInThePickerReachesTheManager() {
        open(OrderDocumentKind.Delivery)
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithText("Нова стока").performClick()
        // The manager's next code, VAT groups and measures fill the form.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("2004").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Име").performTextInput("Мед 500 г")
        compose.onNodeWithText("Баркод").performTextInput("3800001000073")
        compose.onNodeWithText("Г (9.00%)").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Запиши").performClick()
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); manager.data.items.any { it.name == "Мед 500 г" } }
        // The new good is the last of the manager's items, with its code, barcode and VAT group.
        assertEquals(listOf("2004", "3800001000073", "Г"), manager.data.items.last().let { listOf(it.code, it.barcode, it.vatGroup) })
        // The picker goes on with the new good selected.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("Количество").fetchSemanticsNodes().isNotEmpty() }
        // The view model's catalogue already holds the new good.
        assertTrue(vm.newOrderState.value.items.any { it.name == "Мед 500 г" })
    }

    @Test
    fun aNewGoodCreatedOfflineIsQueuedAndItsUploadReachesTheManager() {
        val repo = OfflineRepository.get(OfflineTestSupport.freshContext())
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        open(OrderDocumentKind.Delivery)
        // Offline is switched on after open(), so only the new good's creation goes to the outbox.
        AppUserPreferences.prefs(ctx).edit().putString(OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE).commit()
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithText("Нова стока").performClick()
        compose.onNodeWithText("Име").performTextInput("Мед 500 г")
        compose.onNodeWithText("Запиши").performClick()
        // Queued under a local id, it joins the catalogue at once.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.items.any { it.name == "Мед 500 г" && it.id < 0 } }
        // One entry is uploaded: the new good.
        assertEquals(1, offMain { repo.uploadPending(null) }.uploaded)
        assertTrue(manager.data.items.any { it.name == "Мед 500 г" })
    }

    @Test
    fun theItemDescriptionShowsItsPicture() {
        open(OrderDocumentKind.Delivery)
        compose.onNodeWithText("Добави стока").performClick()
        // Opens an item's description; the picture is found by its content description, which is
        // the item name.
        compose.onNodeWithText("i").performClick()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithContentDescription("Сирене краве").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun savingWithoutRowsOrWithoutAPartnerShowsTheMessageAndSendsNothing() {
        open(OrderDocumentKind.Sale)
        // A sale asks for the customer before any item is added.
        compose.onNodeWithText("Добави стока").performClick()
        // The refusal shows as a toast.
        assertEquals("Избери клиент преди добавяне.", ShadowToast.getTextOfLatestToast())
        // A save with no rows sends nothing and shows its own message.
        assertEquals(null, save())
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Няма добавени стоки.")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deliveryWithoutASupplierIsRefused() {
        open(OrderDocumentKind.Delivery)
        addItem("Хляб бял 500 г", "1")
        // Rows are present but no supplier is picked: nothing is sent.
        assertEquals(null, save())
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Изберете клиент.")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPartnersItemMarkersFromTheManagerReachTheItemPicker() {
        OfflineTestSupport.freshContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        open(OrderDocumentKind.Sale)
        pickPartner("Алфа ООД")
        // The goods of its sales are picked (72), its favourite is starred (71).
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.partnerItemMarkers == mapOf(1 to 72, 3 to 72, 2 to 71) }
        // The markers map is keyed by good id: goods 1 and 3 carry 72, and good 2 carries 71.
        compose.onNodeWithText("Добави стока").performClick()
        compose.onNodeWithText("Търсене на стока").performTextInput("Портокалов")
        // The same star takes it out of the favourites again.
        compose.onNodeWithText("★").performClick()
        // Clicking the star again removes good 2 from the map, and the empty star is shown in its
        // place.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.partnerItemMarkers[2] == null }
        compose.onNodeWithText("☆").assertExists()
    }

    @Test
    fun anOfflineSalesStornoTakesItsLines() {
        val repo = OfflineRepository.get(OfflineTestSupport.freshContext())
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        open(OrderDocumentKind.Sale)
        // The manager's data is downloaded, then the work goes on offline.
        offMain { repo.downloadSyncPack(objectId = 1, userId = 1) }
        // The download runs off the main thread before the switch to offline mode, so the offline
        // sale has the downloaded data to work with.
        AppUserPreferences.prefs(ctx).edit().putString(OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE).commit()
        pickPartner("Алфа ООД")
        // Ten waters take the drinks' 5% discount.
        addItem("Минерална вода 0.5 л", "10")
        addItem("Портокалов сок 1 л", "2")
        compose.onNodeWithText("Запис").performSemanticsAction(SemanticsActions.OnClick)
        // Only a non-null number is awaited; the exact value is read back and compared with the
        // outbox entry.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.submittedDocumentNumber != null }
        val number = vm.newOrderState.value.submittedDocumentNumber
        // The outbox holds the single sale under the number the screen reported.
        assertEquals(number, runBlocking { repo.dao.pendingOutboxOrdered() }.single().clientAcct)
        // Still offline, a storno for the partner is loaded from the sale in the outbox.
        activity.setContent { }
        // The sale screen is disposed before the storno screen opens on the same view model.
        compose.waitForIdle()
        open(OrderDocumentKind.StornoCredit)
        pickPartner("Алфа ООД")
        compose.onNodeWithText("Зареди от продажба").performClick()
        compose.onNodeWithText("Текущ месец").performClick()
        // The queued sale is listed under its local number.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.onAllNodesWithText("Продажба № $number").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Продажба № $number").performClick()
        compose.onNodeWithText("Избери").performClick()
        // Both of the sale's rows are loaded, with goods 1 and 2 at the sale's quantities.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); vm.newOrderState.value.rows.size == 2 }
        assertEquals(setOf(1 to 10.0, 2 to 2.0), vm.newOrderState.value.rows.map { it.item.id to it.quantity }.toSet())
        // The storno comes to the sale's amount: 10 × 0.60 −5% and 2 × 1.90.
        assertEquals(9.50, vm.newOrderState.value.rows.sumOf { it.quantity * it.price * (1 - it.discountPercent / 100) }, 1e-9)
    }
}
