/*
 * Runs the offline sync screen and its errors screen on the real OrdersViewModel against
 * ManagerStub. Each test prepares the local outbox, taps a full sync, and then checks what reached
 * the manager and what is left in local storage. The init block stores the manager address, object
 * and user the app reads, and it forces the explicit offline mode. A fresh context gives each test
 * an empty offline database. Both screens share one NavHost, so the sync screen can open the
 * errors list.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.local.offline.OfflineOutboxEntity
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineRoomDatabase
import com.lanlavo.fastsale.data.local.offline.OfflineTestSupport
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.stubs.manager.ManagerStub
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The offline sync screen and its errors screen, with the real OrdersViewModel against the manager stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = OfflineTestSupport.freshContext()
    /**
     * Started at construction; the port it actually listens on is read back from manager.port for
     * the settings.
     */
    private val manager = ManagerStub(0).start()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val dao = OfflineRoomDatabase.get(context).offlineDao()

    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // commit() writes synchronously, so the address, object and user are stored before
        // RetrofitClient.init runs.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", manager.port.toString())
            .putInt("object_id", 1)
            .putInt("user_id", 1)
            .commit()
        // The explicit offline mode is stored before any screen is composed.
        AppUserPreferences.prefs(context).edit()
            .putString(OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.OFFLINE).commit()
        RetrofitClient.init(context)
    }

    /** The view model ends with the test, so that none of its work goes on into the next one. */
    @After fun stop() {
        activity.viewModelStore.clear()
        manager.close()
    }

    /**
     * A one-line sale of type 2 to partner 2, dated today; a test finds the uploaded document
     * among the manager's by its clientOpId.
     */
    private fun saleRow(goodId: Int, clientOpId: String, qtty: Double = 1.0) = CreateOperationDTO(
        operationType = 2, objectId = 1, partnerId = 2, userId = 1, date = LocalDate.now().toString(),
        goodId = goodId, qtty = qtty, priceOut = 0.8, goodsGroupCode = "1.1", clientOpId = clientOpId,
    )

    private fun showSyncScreens() {
        val vm = ViewModelProvider(activity)[OrdersViewModel::class.java]
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "offline_sync") {
                composable("offline_sync") { OfflineSyncScreen(nav, vm, defaultObjectId = 1, defaultUserId = 1) }
                composable("offline_sync_errors") { OfflineSyncErrorsScreen(nav, vm) }
            }
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the button into view before clicking it; the wait ends on the message shown once the
     * download has finished.
     */
    private fun fullSync() {
        compose.onNodeWithText("Пълна синхронизация").performScrollTo().performClick()
        waitForText("Данните са изтеглени.")
    }

    @Test
    fun fullSyncUploadsTheOutboxAndDownloadsTheMasterData() {
        // After an earlier full sync, a sale saved offline takes the next number of the downloaded counters.
        val acct = runBlocking(Dispatchers.IO) {
            // Run on Dispatchers.IO rather than on the test thread, which under Robolectric is the
            // main thread.
            val repo = OfflineRepository.get(context)
            repo.downloadSyncPack(objectId = 1, userId = 1)
            // Returns the local document number the sale was queued under; this is later compared
            // with the number the manager gave it.
            repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow(1, "screen-sync-1")))
        }
        showSyncScreens()
        fullSync()

        // The manager took the sale under the number it was saved with, and the outbox is empty.
        val doc = synchronized(manager.data) { manager.data.docs.single { it.clientOpId == "screen-sync-1" } }
        // The document was found by its clientOpId, and its number is the same as the one it was
        // queued under.
        assertEquals(acct, doc.number)
        assertEquals(0, runBlocking(Dispatchers.IO) { OfflineRepository.get(context).pendingCount() })
        // Two downloads of the sync pack are expected: the one made before the screen was shown
        // and the one made by the full sync.
        assertEquals(2, manager.requests.count { it.startsWith("GET /api/proxy/offline/sync-pack 200") })
        // The cached items match the manager's items, by name and in the same order.
        assertEquals(manager.data.items.map { it.name }, OfflineMasterDataCache.readItems(context).map { it.name })
    }

    @Test
    fun aRejectedEntryShowsOnTheErrorsScreenAndCanBeDiscarded() {
        // More water than the object has: the manager refuses the sale.
        val id = runBlocking {
            // Inserted directly through the DAO instead of the repository; the returned row id is
            // used to check the deletion at the end.
            dao.insertOutbox(OfflineOutboxEntity(kind = "SALE", operationType = 2, payloadJson = Gson().toJson(listOf(saleRow(1, "screen-sync-2", qtty = 100_000.0)))))
        }
        showSyncScreens()
        fullSync()
        // The button's count shows the single rejected entry.
        compose.onNodeWithText("Виж грешките (1)").performScrollTo().performClick()
        waitForText("Технически детайл")
        compose.onNodeWithText("Технически детайл").performScrollTo().performClick()
        waitForText("Недостатъчна наличност")

        compose.onNodeWithText("Отхвърли (изтрий)").performScrollTo().performClick()
        // The second click confirms the deletion in its dialog.
        compose.onNodeWithText("Изтрий").performClick()
        waitForText("Няма проблемни документи")

        // The entry is gone from the local outbox, and the manager logged a discard for it.
        assertEquals(null, runBlocking { dao.getOutboxEntry(id) })
        assertTrue(synchronized(manager.data) { manager.data.logs.any { it.startsWith("discard:") } })
    }
}
