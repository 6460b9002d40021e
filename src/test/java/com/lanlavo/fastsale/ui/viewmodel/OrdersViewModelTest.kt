package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineTestSupport
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.update.LicenseCheckOutcome
import com.lanlavo.stubs.manager.ManagerStub
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrdersViewModelTest {

    private val app: Context = OfflineTestSupport.freshContext()

    /**
     * Uses commit() rather than apply() so the address is stored before RetrofitClient.init or the
     * license check runs.
     */
    private fun pointManagerAt(port: Int) {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", port.toString())
            .commit()
    }

    /** Runs the main looper until [done] holds; work on IO threads posts its results there. */
    private fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The condition is tested before each idle, so an already true state returns at once.
        // Otherwise it fails with "timed out" after timeoutMs; with the default 10_000 ms and 10
        // ms sleeps, that is at most about a thousand passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets IO threads make progress between idles; a bare idle loop would spin
            // without yielding.
            Thread.sleep(10)
        }
    }

    @Test
    fun startupLoadFillsTheOrdersAndNewOrderState() {
        ManagerStub().start().use { manager ->
            pointManagerAt(manager.port)
            // Object 1 and user 1 select which seed records the stub returns, both for the reports
            // and for the new-order location.
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putInt("object_id", 1).putInt("user_id", 1).commit()
            // Called after the settings are written so the client is built against the stub's
            // port.
            RetrofitClient.init(app)
            val vm = OrdersViewModel()
            // Both loads are started before any waiting, so they run concurrently; each state is
            // then awaited on its own.
            vm.loadOrders(app, OrdersUserRealTimeFilter.ALL, OrdersViewModel.ReportsLoadKind.SALES)
            vm.loadNewOrderData(app, 1)
            awaitMain { !vm.ordersState.value.isLoading && vm.ordersState.value.reportDocuments.isNotEmpty() }
            val docs = vm.ordersState.value.reportDocuments
            // User 1's sale in object 1 from the seed data; the stand-in's other sale is user 2's.
            assertEquals(listOf(2), docs.map { it.operationType })
            // saleMetaByDocument is keyed by (operationType, documentNumber); 2 is the sale
            // operation type asserted just above.
            assertEquals(docs.first(), vm.ordersState.value.saleMetaByDocument[2 to docs.first().documentNumber])
            assertEquals(null, vm.ordersState.value.errorMessage)
            awaitMain { !vm.newOrderState.value.isLoading && vm.newOrderState.value.items.isNotEmpty() }
            // Every seed item is expected in the new-order item list, none filtered out.
            assertEquals(manager.data.seed.items.size, vm.newOrderState.value.items.size)
            assertEquals(1, vm.newOrderState.value.selectedLocation?.id)
        }
    }

    @Test
    fun checkLicenseAgainstTheManagerEndsBlockedWithItsMessage() {
        ManagerStub().start().use { manager ->
            pointManagerAt(manager.port)
            // Gives the device a fixed ANDROID_ID so the license check has an identity to send to
            // the manager.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5")
            var outcome: LicenseCheckOutcome? = null
            OrdersViewModel().checkLicense(app) { outcome = it }
            awaitMain { outcome != null }
            // The cast throws if the outcome is any other LicenseCheckOutcome, which fails the
            // test.
            val blocked = outcome as LicenseCheckOutcome.LicenseBlocked
            assertTrue(blocked.message, blocked.message.startsWith("Няма активен лиценз за устройството"))
            // The stub records each request as "METHOD path status"; this shows the device-resolve
            // call reached the manager and got 200.
            assertTrue(manager.requests.contains("POST /api/device/resolve 200"))
        }
    }

    @Test
    fun checkLicenseWithTheManagerUnreachableBlocksWithTheConnectionError() {
        // A port that was free a moment ago: nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        pointManagerAt(port)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5")
        var outcome: LicenseCheckOutcome? = null
        OrdersViewModel().checkLicense(app) { outcome = it }
        awaitMain { outcome != null }
        val blocked = outcome as LicenseCheckOutcome.LicenseBlocked
        // With nothing listening, the connection error is still reported as LicenseBlocked, with
        // the error text behind the prefix.
        assertTrue(blocked.message, blocked.message.startsWith("Грешка: "))
    }

    @Test
    fun saleRowIsAddedUpdatedAndRemovedInTheNewOrderState() {
        val vm = OrdersViewModel()
        val water = ItemDTO(id = 7, name = "Вода", sale = 1.20)
        assertTrue(vm.addRow(water, 2.0))
        // The same item again adds to its row rather than making a second one.
        assertTrue(vm.addRow(water, 1.0))
        var rows = vm.newOrderState.value.rows
        assertEquals(1, rows.size)
        // Worked example: 2.0 and then 1.0 of the same item merge into a single row of 3.0, priced
        // at the item's sale value of 1.20.
        assertEquals(3.0, rows[0].quantity, 1e-9)
        assertEquals(1.20, rows[0].price, 1e-9)

        // Sets the discount limit directly on the backing state, since this test loads nothing
        // from the manager.
        vm._newOrderState.value = vm._newOrderState.value.copy(maxDiscountPercent = 10.0)
        // A 25% discount is requested against a 10% limit; the row below keeps 10.
        vm.updateRow(index = 0, quantity = 5.0, price = 1.5, discount = 25.0)
        rows = vm.newOrderState.value.rows
        assertEquals(5.0, rows[0].quantity, 1e-9)
        assertEquals(1.5, rows[0].price, 1e-9)
        // The discount is capped at the user's maximum.
        assertEquals(10.0, rows[0].discountPercent, 1e-9)

        // A zero quantity removes the row.
        vm.updateRow(index = 0, quantity = 0.0, price = null, discount = null)
        assertTrue(vm.newOrderState.value.rows.isEmpty())

        assertTrue(vm.addRow(water, 1.0))
        vm.removeRow(0)
        assertTrue(vm.newOrderState.value.rows.isEmpty())
        // Nothing is added for a zero quantity.
        assertTrue(!vm.addRow(water, 0.0))
    }

    @Test
    fun offlinePendingCountsRefreshFromTheOutbox() {
        // Every outbox write schedules the device backup.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val vm = OrdersViewModel()
        // runBlocking makes sure the settlement is in the outbox before the counts are refreshed.
        runBlocking {
            OfflineRepository.get(app).enqueueSettlement(
                SettlePaymentsRequestDTO(
                    partnerId = 3,
                    objectId = 1,
                    userId = 1,
                    amount = 12.5,
                    paymentType = 1,
                    documents = listOf(SettleDocumentRequestDTO(operationType = 2, documentNumber = 15, amount = 12.5)),
                )
            )
        }
        vm.refreshOfflinePendingCounts(app)
        awaitMain { vm.offlinePendingCounts.value.settlements == 1 }
        // The total counts all pending kinds; with one settlement and nothing else queued, it is
        // 1.
        assertEquals(1, vm.offlinePendingCounts.value.total)
    }
}
