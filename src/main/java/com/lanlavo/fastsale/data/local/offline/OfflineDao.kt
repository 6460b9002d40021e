/*
 * Declares the Room queries over three tables: the upload queue (offline_outbox), the
 * next-document-number counters (offline_acct_counter) and a single sync-meta row. A queue row
 * starts PENDING. markOutboxSent moves it to SENT and markOutboxError moves it to ERROR, and
 * retryOutboxEntry puts an ERROR row back to PENDING; setOutboxLastError and the payload and kind
 * updates leave the status alone. The sync-meta setters are plain UPDATEs on id 1, so they have no
 * effect until upsertSyncMeta has written that row.
 */
package com.lanlavo.fastsale.data.local.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * Abstract so that replaceAcctCounters can carry a body; every other member is a query or insert
 * that Room implements.
 */
@Dao
public abstract class OfflineDao {
  // --- Outbox ---

  @Insert
  public abstract suspend fun insertOutbox(entry: OfflineOutboxEntity): Long

  @Query("SELECT * FROM offline_outbox WHERE id = :id")
  public abstract suspend fun getOutboxEntry(id: Long): OfflineOutboxEntity?

  /**
   * Every status; callers filter PENDING/ERROR/SENT themselves.
   */
  @Query("SELECT * FROM offline_outbox WHERE kind IN (:kinds) ORDER BY createdAtEpochMs ASC, id ASC")
  public abstract suspend fun outboxByKinds(kinds: List<String>): List<OfflineOutboxEntity>

  /**
   * Only PENDING rows, in insertion order. ERROR rows wait until retryOutboxEntry puts them back.
   */
  @Query("SELECT * FROM offline_outbox WHERE status = 'PENDING' ORDER BY id ASC")
  public abstract suspend fun pendingOutboxOrdered(): List<OfflineOutboxEntity>

  /**
   * Counts PENDING rows of every kind, so it can exceed what OfflineOrderRepository.pendingForSync
   * returns after its kind filter.
   */
  @Query("SELECT COUNT(*) FROM offline_outbox WHERE status = 'PENDING'")
  public abstract suspend fun pendingOutboxCount(): Int

  /**
   * A kind with no PENDING row is absent from the result rather than listed with 0.
   */
  @Query("SELECT kind, COUNT(*) AS count FROM offline_outbox WHERE status = 'PENDING' GROUP BY kind")
  public abstract suspend fun pendingCountsByKindRaw(): List<OutboxKindCountRow>

  @Query("SELECT * FROM offline_outbox WHERE status = 'ERROR' ORDER BY id ASC")
  public abstract suspend fun outboxErrors(): List<OfflineOutboxEntity>

  @Query("SELECT COUNT(*) FROM offline_outbox WHERE status = 'ERROR'")
  public abstract suspend fun outboxErrorCount(): Int

  /**
   * Clearing lastError here drops any message that setOutboxLastError kept from earlier tries.
   */
  @Query("UPDATE offline_outbox SET status = 'SENT', serverAcct = :serverAcct, lastError = NULL WHERE id = :id")
  public abstract suspend fun markOutboxSent(id: Long, serverAcct: Int)

  @Query("UPDATE offline_outbox SET status = 'ERROR', lastError = :error WHERE id = :id")
  public abstract suspend fun markOutboxError(id: Long, error: String)

  /** The row stays PENDING; only the message of the failed try is kept. */
  @Query("UPDATE offline_outbox SET lastError = :error WHERE id = :id")
  public abstract suspend fun setOutboxLastError(id: Long, error: String)

  @Query("UPDATE offline_outbox SET status = 'PENDING', lastError = NULL WHERE id = :id")
  public abstract suspend fun retryOutboxEntry(id: Long)

  @Query("UPDATE offline_outbox SET payloadJson = :payloadJson WHERE id = :id")
  public abstract suspend fun updateOutboxPayload(id: Long, payloadJson: String)

  @Query("UPDATE offline_outbox SET kind = :kind WHERE id = :id")
  public abstract suspend fun updateOutboxKind(id: Long, kind: String)

  @Query("DELETE FROM offline_outbox WHERE id = :id")
  public abstract suspend fun deleteOutboxEntry(id: Long)

  /**
   * PENDING and ERROR rows are kept.
   */
  @Query("DELETE FROM offline_outbox WHERE status = 'SENT'")
  public abstract suspend fun deleteSentOutbox()

  // --- Броячи ---

  @Query("SELECT * FROM offline_acct_counter WHERE operationType = :operationType AND objectId = :objectId")
  public abstract suspend fun getAcctCounter(operationType: Int, objectId: Int): OfflineAcctCounterEntity?

  @Query("SELECT * FROM offline_acct_counter")
  public abstract suspend fun allAcctCounters(): List<OfflineAcctCounterEntity>

  /**
   * Changes nothing when the (operationType, objectId) pair has no row yet; upsertAcctCounters is
   * what creates it.
   */
  @Query("UPDATE offline_acct_counter SET nextAcct = :nextAcct WHERE operationType = :operationType AND objectId = :objectId")
  public abstract suspend fun updateAcctNext(operationType: Int, objectId: Int, nextAcct: Int)

  /**
   * A row whose (operationType, objectId) pair already exists replaces the old nextAcct.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public abstract suspend fun upsertAcctCounters(rows: List<OfflineAcctCounterEntity>)

  @Query("DELETE FROM offline_acct_counter")
  public abstract suspend fun clearAcctCounters()

  /** Delete and insert in one transaction: a failed insert keeps the old counters. */
  @Transaction
  public open suspend fun replaceAcctCounters(rows: List<OfflineAcctCounterEntity>) {
    clearAcctCounters()
    // With an empty list the insert is skipped, so the call just empties the table.
    if (rows.isNotEmpty()) upsertAcctCounters(rows)
  }

  // --- Sync meta (един ред, id = 1) ---

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  internal abstract suspend fun upsertSyncMeta(meta: OfflineSyncMetaEntity)

  /**
   * Leaves out the two JSON columns, which the getters below read one at a time. Returns null
   * before the first upsertSyncMeta.
   */
  @Query("SELECT id, lastDownloadAtEpochMs, lastUploadAtEpochMs, dataGeneration, objectId FROM offline_sync_meta WHERE id = 1")
  internal abstract suspend fun getSyncMetaCore(): OfflineSyncMetaCoreEntity?

  @Query("UPDATE offline_sync_meta SET lastUploadAtEpochMs = :epochMs WHERE id = 1")
  public abstract suspend fun setSyncMetaLastUpload(epochMs: Long)

  @Query("UPDATE offline_sync_meta SET lastDownloadAtEpochMs = :epochMs WHERE id = 1")
  public abstract suspend fun setSyncMetaLastDownload(epochMs: Long)

  @Query("SELECT deliveryRequestsJson FROM offline_sync_meta WHERE id = 1")
  public abstract suspend fun getSyncDeliveryRequestsJson(): String?

  @Query("SELECT customerOrdersJson FROM offline_sync_meta WHERE id = 1")
  public abstract suspend fun getSyncCustomerOrdersJson(): String?
}
