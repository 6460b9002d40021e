/*
 * Checks OfflineOrderRepository against a fresh offline Room database. pendingForSync returns only
 * pending operation documents, with rows parsed from their payload. markRetry records the error
 * but keeps the entry pending. markSent stores the server number, after which nothing is pending.
 */
package com.lanlavo.fastsale.data.local

import com.lanlavo.fastsale.data.local.offline.OfflineOutboxEntity
import com.lanlavo.fastsale.data.local.offline.OfflineRoomDatabase
import com.lanlavo.fastsale.data.local.offline.OfflineTestSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineOrderRepositoryTest {

    @Test
    fun backgroundSyncTakesQueuedDocumentsAndKeepsRetriesPending() = runBlocking(Dispatchers.IO) {
        val context = OfflineTestSupport.freshContext()
        val dao = OfflineRoomDatabase.get(context).offlineDao()
        // insertOutbox returns the new entry's id, which the checks below use.
        val sale = dao.insertOutbox(
            OfflineOutboxEntity(kind = "SALE", operationType = 2, clientAcct = 50, payloadJson = """[{"goodId":7,"qtty":1.0}]""")
        )
        // A GOOD entry is queued but is not an operation document, so pendingForSync must leave it
        // out.
        dao.insertOutbox(OfflineOutboxEntity(kind = "GOOD", payloadJson = "{}"))
        val failed = dao.insertOutbox(OfflineOutboxEntity(kind = "DELIVERY", operationType = 1, clientAcct = 9, payloadJson = "[]"))
        // The entry marked with an error must also be absent from pendingForSync, which leaves the
        // SALE as the single result.
        dao.markOutboxError(failed, "HTTP 400")
        val repo = OfflineOrderRepository.get(context)

        // Only PENDING operation documents; goods, partners and the like stay for the full sync.
        val pending = repo.pendingForSync().single()
        assertEquals(sale, pending.id)
        // The row comes from the SALE's payloadJson, whose single element has goodId 7.
        assertEquals(7, pending.rows.single().goodId)

        repo.markRetry(sale, "Липсва номер от сървъра")
        assertEquals("Липсва номер от сървъра", dao.getOutboxEntry(sale)?.lastError)
        // Still one pending entry: a retry keeps the SALE in the pending list.
        assertEquals(1, repo.pendingForSync().size)

        repo.markSent(sale, 57)
        assertEquals("SENT", dao.getOutboxEntry(sale)?.status)
        // The 57 passed to markSent is stored as serverAcct, and status becomes SENT.
        assertEquals(57, dao.getOutboxEntry(sale)?.serverAcct)
        assertEquals(0, repo.pendingForSync().size)
    }
}
