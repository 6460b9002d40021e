/*
 * Runs the offline sync and backup workers against ManagerStub, an in-process manager, and checks
 * what reaches its data: documents, goods created offline and device backups. Each test queues
 * outbox entries straight through the DAO. It then either lets WorkManager run the scheduled
 * periodic sync or calls doWork on a worker built with TestListenableWorkerBuilder. Reads of
 * manager.data lock it with synchronized while they pick out documents or items.
 */
package com.lanlavo.fastsale.sync

import android.content.Context
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.lanlavo.fastsale.data.local.offline.OfflineOutboxEntity
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineRoomDatabase
import com.lanlavo.fastsale.data.local.offline.OfflineTestSupport
import com.lanlavo.fastsale.data.model.CreateGoodRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.stubs.manager.ManagerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class OfflineSyncWorkerTest {
    /**
     * freshContext runs first, so the DAO below comes from a newly opened database.
     */
    private val context = OfflineTestSupport.freshContext()
    private val manager = ManagerStub(0).start()
    private val dao = OfflineRoomDatabase.get(context).offlineDao()

    @Before
    fun pointAtManager() {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", manager.port.toString())
            .commit()
        // SynchronousExecutor makes WorkManager run its own bookkeeping on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun stopManager() = manager.close()

    /** A sale of [qtty] pieces of [goodId] for partner 2 in object 1, queued offline as the app keeps it. */
    private fun queueSale(goodId: Int, qtty: Double, clientOpId: String): Long = runBlocking {
        val row = CreateOperationDTO(
            operationType = 2, objectId = 1, partnerId = 2, userId = 1, date = LocalDate.now().toString(),
            goodId = goodId, qtty = qtty, priceOut = 0.8, goodsGroupCode = "1.1", clientOpId = clientOpId,
        )
        // Inserted directly with no client number; the returned row id is used to read the entry
        // back.
        dao.insertOutbox(OfflineOutboxEntity(kind = "SALE", operationType = 2, payloadJson = Gson().toJson(listOf(row))))
    }

    @Test
    fun periodicSyncUploadsTheOutboxWithThePriceRulesApplied() {
        val id = queueSale(goodId = 1, qtty = 10.0, clientOpId = "sync-test-1")
        // Scheduling registers the unique periodic work, and the test driver then marks its
        // constraints met so it runs.
        SyncScheduler.schedulePeriodic(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("offline_sync_periodic").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)

        // Polls up to ten seconds for SENT, because the run does not happen on the test thread.
        val until = System.currentTimeMillis() + 10_000
        while (runBlocking { dao.getOutboxEntry(id) }!!.status != "SENT" && System.currentTimeMillis() < until) {
            Thread.sleep(50)
        }
        val sent = runBlocking { dao.getOutboxEntry(id) }!!
        val doc = synchronized(manager.data) { manager.data.docs.single { it.clientOpId == "sync-test-1" } }
        assertEquals("SENT", sent.status)
        // The number the manager gave the document is stored back on the entry as serverAcct.
        assertEquals(doc.number, sent.serverAcct)
        // The manager's "5% for 10 and more drinks" rule went in with the row before it was sent.
        assertEquals(5.0, doc.rows.single().discount, 1e-9)
        assertEquals(listOf("5% за 10 и повече бр. напитки"), doc.rows.single().appliedRuleNames)
    }

    @Test
    fun aRepeatedUploadIsRecognisedByItsClientOpIdAndProvisionalLotIdsAreNotSent() = runBlocking {
        val first = queueSale(goodId = 1, qtty = 1.0, clientOpId = "twice-1")
        // The same clientOpId is queued twice. The manager keeps a single document, and both
        // entries are expected to get its number.
        val again = queueSale(goodId = 1, qtty = 1.0, clientOpId = "twice-1")
        val delivery = CreateOperationDTO(
            operationType = 1, objectId = 1, partnerId = 4, userId = 1, date = LocalDate.now().toString(),
            goodId = 4, qtty = 5.0, priceIn = 0.7, priceOut = 1.3, lot = "P-7", lotId = -1, clientOpId = "lot-1",
        )
        dao.insertOutbox(OfflineOutboxEntity(kind = "DELIVERY", operationType = 1, payloadJson = Gson().toJson(listOf(delivery))))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OfflineSyncWorker>(context).build().doWork())

        val sale = synchronized(manager.data) { manager.data.docs.single { it.clientOpId == "twice-1" } }
        assertEquals(listOf(sale.number, sale.number), listOf(first, again).map { dao.getOutboxEntry(it)!!.serverAcct })
        val sentLot = synchronized(manager.data) { manager.data.docs.single { it.clientOpId == "lot-1" } }.rows.single().lotId
        // The -1 must not be sent: the manager's row has either no lot id or a positive one.
        assertTrue("lot id $sentLot", sentLot == null || sentLot > 0)
    }

    @Test
    fun aDeliveryOfAGoodCreatedOfflineIsSentAfterTheGood() = runBlocking {
        // The good is queued offline and returned with a local id, which the delivery uses as its
        // goodId.
        val good = OfflineRepository.get(context).enqueueLocalGood(CreateGoodRequestDTO(name = "Мед 500 г", groupId = 3))
        val delivery = CreateOperationDTO(
            operationType = 1, objectId = 1, partnerId = 4, userId = 1, date = LocalDate.now().toString(),
            goodId = good.id, qtty = 5.0, priceIn = 4.2, clientOpId = "new-good-1",
        )
        dao.insertOutbox(OfflineOutboxEntity(kind = "DELIVERY", operationType = 1, payloadJson = Gson().toJson(listOf(delivery))))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OfflineSyncWorker>(context).build().doWork())

        // The good went first; the delivery carries the id the manager gave it.
        val created = synchronized(manager.data) { manager.data.items.single { it.name == "Мед 500 г" } }
        val sent = synchronized(manager.data) { manager.data.docs.single { it.clientOpId == "new-good-1" } }
        // The delivery's goodId was replaced by the id the manager assigned to the new good.
        assertEquals(created.id, sent.rows.single().goodId)
    }

    @Test
    fun aRefusedDocumentStaysPendingWithTheManagersMessage() = runBlocking {
        // Good 9999 is refused by the manager. The worker returns retry, and the entry stays
        // PENDING with an HTTP 400 error that names the good.
        val id = queueSale(goodId = 9999, qtty = 1.0, clientOpId = "sync-test-2")
        val result = TestListenableWorkerBuilder<OfflineSyncWorker>(context).build().doWork()

        assertEquals(ListenableWorker.Result.retry(), result)
        val entry = dao.getOutboxEntry(id)!!
        assertEquals("PENDING", entry.status)
        assertTrue(entry.lastError!!, entry.lastError!!.startsWith("HTTP 400") && "9999" in entry.lastError!!)
    }

    @Test
    fun backupWorkerSendsThePendingOutboxToTheManager() = runBlocking {
        queueSale(goodId = 1, qtty = 1.0, clientOpId = "backup-test-1")
        // Without a device id from the manager there is nothing to back up.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OfflineBackupWorker>(context).build().doWork())
        assertTrue(synchronized(manager.data) { manager.data.backups.isEmpty() })

        // Once a device id is stored, the backup is filed under it and holds the queued entry's
        // payload.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("manager_device_id", "dev-7").commit()
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OfflineBackupWorker>(context).build().doWork())
        val backup = synchronized(manager.data) { manager.data.backups.values.single() }
        assertEquals("dev-7", backup.deviceId)
        assertTrue(backup.outboxItems.single().payloadJson.contains("backup-test-1"))
    }
}
