/*
 * Exercises OfflineRepository's outbox with a local MockWebServer answering the manager's proxy
 * paths. Documents saved offline take numbers from per-type, per-object counters, wait in the Room
 * outbox, and are uploaded, marked SENT or ERROR, retried or discarded. setUp gives each test a
 * fresh database and a test WorkManager before the repository is obtained. Tests that number
 * documents first call seedSynced, because numbering fails before a full sync. Tests that upload
 * call pointSettingsAtServer so RetrofitClient is built against this server's port.
 */
package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineRepositoryOutboxTest {

    private lateinit var context: Context
    private lateinit var repo: OfflineRepository
    /**
     * One server per test instance; tearDown shuts it down whether or not the test started it.
     */
    private val server = MockWebServer()

    /**
     * A sale of 2 pieces of good 7 for partner 3. Enqueueing it lets tests check the number it
     * takes and the stock it removes.
     */
    private val saleRow = CreateOperationDTO(
        operationType = 2, objectId = 1, partnerId = 3, goodId = 7,
        qtty = 2.0, priceOut = 5.0, date = "2025-01-10",
    )

    @Before
    fun setUp() {
        context = OfflineTestSupport.freshContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        repo = OfflineRepository.get(context)
    }

    @After
    fun tearDown() = server.shutdown()

    /** A finished full sync: the sync meta row and the sales counter of object 1. */
    private suspend fun seedSynced(nextSaleAcct: Int) {
        // Without this meta row, allocateClientAcct fails, as the numbering test shows.
        repo.dao.upsertSyncMeta(OfflineSyncMetaEntity(lastDownloadAtEpochMs = 1L, objectId = 1))
        // The counter for operation type 2 in object 1, so the next sale in object 1 takes
        // nextSaleAcct.
        repo.dao.upsertAcctCounters(listOf(OfflineAcctCounterEntity(2, 1, nextSaleAcct)))
    }

    private fun pointSettingsAtServer() {
        // commit writes synchronously, so the address, object id and user id are in place before
        // init below.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", server.port.toString())
            .putInt("object_id", 1)
            .putInt("user_id", 5)
            .commit()
        // init must follow the prefs write so the API service is built for this server's port.
        RetrofitClient.init(context)
    }

    @Test
    fun saleSavedOfflineGoesIntoTheOutboxAndThePendingCounts() = runBlocking(Dispatchers.IO) {
        seedSynced(nextSaleAcct = 50)
        OfflineMasterDataCache.writeStoreMap(context, mapOf(7 to 10.0))

        // The first sale takes 50 from the seeded counter and returns it.
        assertEquals(50, repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow)))

        val counts = repo.pendingCountsByKind()
        assertEquals(1, counts.sales)
        assertEquals(1, counts.total)
        // The single queued entry carries the number twice: as clientAcct and as requestedAcct
        // inside its JSON payload.
        val entry = repo.dao.pendingOutboxOrdered().single()
        assertEquals(50, entry.clientAcct)
        assertTrue(entry.payloadJson.contains("\"requestedAcct\":50"))
        // The sale takes its quantity from the local stock at once.
        assertEquals(8.0, OfflineMasterDataCache.readStoreMap(context).getValue(7), 1e-9)
        // The counter moved on, so the second sale gets 51.
        assertEquals(51, repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow)))
    }

    @Test
    fun numberingNeedsAFullSyncAndSkipsNumbersStillQueued() = runBlocking(Dispatchers.IO) {
        // There is no sync meta row yet, so numbering throws and its message asks for a full sync.
        val beforeSync = runCatching { repo.allocateClientAcct(2, 1) }.exceptionOrNull()
        assertTrue(beforeSync?.message.orEmpty().contains("пълна синхронизация"))

        seedSynced(nextSaleAcct = 50)
        // A queued sale already holds 57, above the counter's 50.
        repo.dao.insertOutbox(OfflineOutboxEntity(kind = "SALE", operationType = 2, clientAcct = 57, payloadJson = "[]"))
        // Allocation skips past the queued 57: it returns 58 and leaves the counter at 59.
        assertEquals(58, repo.allocateClientAcct(2, 1))
        assertEquals(59, repo.dao.getAcctCounter(2, 1)?.nextAcct)
        // No counter for storno locally nor in the snapshot: an error, never number 1.
        assertTrue(runCatching { repo.allocateClientAcct(34, 1) }.exceptionOrNull() is IllegalStateException)
        // A transfer request is never numbered offline.
        val transfer = runCatching {
            // A document of operation type 19 is refused before any number is taken, with a
            // message saying it is online only.
            repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 19, 1, listOf(saleRow.copy(operationType = 19)))
        }.exceptionOrNull()
        assertTrue(transfer?.message.orEmpty().contains("само онлайн"))
    }

    @Test
    fun uploadMarksSentEntriesAndKeepsTheErrorOfTheRejectedOne() = runBlocking(Dispatchers.IO) {
        // Counts POSTs to operations so the first is accepted and the second refused.
        var posts = 0
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    // Items and store lookups get fixed answers, and any path not matched gets
                    // 404.
                    path.startsWith("/api/proxy/items") ->
                        MockResponse().setBody("""[{"id":7,"name":"Мляко","vatRatePercent":20.0}]""")
                    path.startsWith("/api/proxy/store") -> MockResponse().setBody("[]")
                    // The first POST gets server number 57; the second gets a 400 carrying a stock
                    // message.
                    path.startsWith("/api/proxy/operations") && request.method == "POST" ->
                        if (++posts == 1) MockResponse().setBody("""{"acct":57}""")
                        else MockResponse().setResponseCode(400).setBody("Недостатъчна наличност за ред 1")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        pointSettingsAtServer()
        seedSynced(nextSaleAcct = 50)
        repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow))
        repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow))

        val result = repo.uploadPending(null)

        assertEquals(1, result.uploaded)
        assertEquals(1, result.errors.size)
        // The destructuring relies on outboxByKinds returning the first-enqueued sale first.
        val (sent, failed) = repo.dao.outboxByKinds(listOf("SALE"))
        assertEquals("SENT", sent.status)
        assertEquals(57, sent.serverAcct)
        assertEquals("ERROR", failed.status)
        // The stored error begins with the HTTP status of the refusal.
        assertTrue(failed.lastError.orEmpty().startsWith("HTTP 400"))
        // A refused entry moves to ERROR and leaves the pending count, so none remain.
        assertEquals(0, repo.pendingCount())
        // The error item shows a readable summary built from the server's stock message, not the
        // raw HTTP text.
        val item = repo.loadOutboxErrorItems().single()
        assertEquals("Няма достатъчна наличност в Microinvest за този ред.", item.summary)
        // The server took number 57, so the local counter moves past it.
        assertEquals(58, repo.dao.getAcctCounter(2, 1)?.nextAcct)

        // Retrying the error item counts it as pending again.
        repo.retryOutboxError(item.id)
        assertEquals(1, repo.pendingCount())
    }

    @Test
    fun aLostConnectionKeepsTheEntryPending() = runBlocking(Dispatchers.IO) {
        // The settings take the port of a server that is then shut down, so the upload fails to
        // connect instead of getting an HTTP answer.
        server.start()
        pointSettingsAtServer()
        server.shutdown()
        seedSynced(nextSaleAcct = 50)
        repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow))

        val result = repo.uploadPending(null)

        // A connection failure is reported as networkInterrupted. The entry stays PENDING rather
        // than ERROR, so no error item appears.
        assertTrue(result.networkInterrupted)
        assertEquals(0, result.uploaded)
        assertEquals("PENDING", repo.dao.pendingOutboxOrdered().single().status)
        assertEquals(0, repo.outboxErrorCount())
    }

    @Test
    fun opposedFavouriteChangesCancelOutBeforeUpload() = runBlocking(Dispatchers.IO) {
        val request = FavoriteItemRequestDTO(partnerId = 3, goodId = 7)
        // Adding a favourite queues one change, and the returned markers hold 71 for good 7.
        assertEquals(71, repo.toggleLocalFavoriteItem(request, add = true).markers[7])
        assertEquals(1, repo.pendingCountsByKind().favorites)

        // Removing the same favourite cancels the queued add instead of queuing a removal. The
        // outbox ends empty and the marker for good 7 is gone.
        val snapshot = repo.toggleLocalFavoriteItem(request, add = false)

        assertEquals(null, snapshot.markers[7])
        assertEquals(0, repo.pendingCount())
    }

    @Test
    fun fullDownloadSetsTheCountersAndAlignsThemWithQueuedNumbers() = runBlocking(Dispatchers.IO) {
        // The manager numbers sales from 40; every type the offline documents need has a counter.
        val counters = listOf(1, 2, 16, 27, 34, 42, 101)
            .joinToString(",") { """{"operationType":$it,"objectId":1,"maxAcct":39,"nextAcct":40}""" }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The sync pack carries the counters, one item and its stock. The open-debts call
                // gets an empty list and any other path gets 404.
                request.path.orEmpty().startsWith("/api/proxy/offline/sync-pack") -> MockResponse().setBody(
                    """{"ok":true,"objectId":1,"dataGeneration":3,"acctCounters":[$counters],
                       "items":[{"id":7,"name":"Мляко"}],"store":[{"goodId":7,"quantity":10.0}]}"""
                )
                request.path.orEmpty().startsWith("/api/proxy/offline/open-debts") -> MockResponse().setBody("[]")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        pointSettingsAtServer()

        repo.downloadSyncPack(objectId = 1, userId = 5)
        // After the first download, the sale takes the server's 40.
        assertEquals(40, repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow)))
        assertEquals(listOf("Мляко"), OfflineMasterDataCache.readItems(context).map { it.name })

        // Document 40 still waits in the outbox, so the same server counter cannot hand out 40 again.
        repo.downloadSyncPack(objectId = 1, userId = 5)
        // The second download reloads the counters from the pack. Type 2 lands on 41 because 40 is
        // still queued, while type 1 has nothing queued and stays at 40.
        assertEquals(41, repo.dao.getAcctCounter(2, 1)?.nextAcct)
        assertEquals(40, repo.dao.getAcctCounter(1, 1)?.nextAcct)
    }

    @Test
    fun discardingARejectedSaleTakesItsQueuedSettlementAndLogsIt() = runBlocking(Dispatchers.IO) {
        // Every request gets a bare 200, so the discard log post succeeds.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setResponseCode(200)
        }
        server.start()
        pointSettingsAtServer()
        seedSynced(nextSaleAcct = 50)
        repo.enqueueOperationDocument(OfflineOutboxKind.SALE, 2, 1, listOf(saleRow))
        // This settlement pays document 50, the number the sale just queued took from the seeded
        // counter.
        repo.enqueueSettlement(
            SettlePaymentsRequestDTO(partnerId = 3, objectId = 1, amount = 10.0, paymentType = 1,
                documents = listOf(SettleDocumentRequestDTO(operationType = 2, documentNumber = 50, amount = 10.0)))
        )
        // This settlement pays document 49, which no queued sale holds.
        repo.enqueueSettlement(
            SettlePaymentsRequestDTO(partnerId = 3, objectId = 1, amount = 4.0, paymentType = 1,
                documents = listOf(SettleDocumentRequestDTO(operationType = 2, documentNumber = 49, amount = 4.0)))
        )
        val sale = repo.dao.outboxByKinds(listOf("SALE")).single()
        // The sale is put into ERROR directly through the DAO instead of by a refused upload.
        repo.dao.markOutboxError(sale.id, "HTTP 400: Недостатъчна наличност")

        repo.discardOutboxError(sale.id)

        // The settlement of document 50 goes with it; the one of document 49 stays.
        val left = repo.dao.outboxByKinds(listOf("SALE", "SETTLEMENT"))
        assertEquals(listOf("SETTLEMENT"), left.map { it.kind })
        assertTrue(left.single().payloadJson.contains("\"documentNumber\":49"))
        // The first request the server received is the discard log, and it lists the removed
        // settlement under cascaded_settlements.
        val log = server.takeRequest()
        assertEquals("/api/proxy/offline/discard-log", log.path)
        assertTrue(log.body.readUtf8().contains("\"cascaded_settlements\":[{"))
    }
}
