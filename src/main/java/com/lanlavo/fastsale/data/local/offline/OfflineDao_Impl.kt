/*
 * Implements OfflineDao with statements run on connections from Room's performSuspending. Most
 * reads go through four helpers (queryOutbox, queryAcctCounters, queryInt, queryText), which run
 * with the read-only flag, bind parameters, step through the rows and close the statement in a
 * finally block. Writes go through execute or the three insert adapters built in init and run
 * inside a transaction. Only replaceAcctCounters wraps several statements in one transaction.
 * Parameters are bound by 1-based position, so each bind lambda must follow the order of the ?
 * marks in its SQL.
 */
package com.lanlavo.fastsale.data.local.offline

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The three insert adapters are built once in init and reused by every insert call.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class OfflineDao_Impl(
  __db: RoomDatabase,
) : OfflineDao() {
  private val __db: RoomDatabase

  /**
   * INSERT OR ABORT: inserting an entity whose nonzero id already exists throws instead of
   * replacing the row.
   */
  private val __outboxInsertAdapter: EntityInsertAdapter<OfflineOutboxEntity>

  private val __acctCounterInsertAdapter: EntityInsertAdapter<OfflineAcctCounterEntity>

  /**
   * INSERT OR REPLACE writes all seven columns, so upserting the meta row also overwrites both
   * JSON columns.
   */
  private val __syncMetaInsertAdapter: EntityInsertAdapter<OfflineSyncMetaEntity>
  init {
    this.__db = __db
    this.__outboxInsertAdapter = object : EntityInsertAdapter<OfflineOutboxEntity>() {
      // id 0 binds as NULL, so SQLite assigns the next AUTOINCREMENT value.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `offline_outbox` (`id`,`kind`,`operationType`,`clientAcct`,`payloadJson`,`status`,`createdAtEpochMs`,`lastError`,`serverAcct`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Positions 1 to 9 follow the column list in createQuery; Int fields are widened to Long
      // because SQLite integers bind as Long.
      protected override fun bind(statement: SQLiteStatement, entity: OfflineOutboxEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindLong(3, entity.operationType.toLong())
        statement.bindLong(4, entity.clientAcct.toLong())
        statement.bindText(5, entity.payloadJson)
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.createdAtEpochMs)
        val _tmpLastError: String? = entity.lastError
        // lastError and serverAcct are the only nullable fields, so only they need a bindNull
        // branch.
        if (_tmpLastError == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastError)
        }
        val _tmpServerAcct: Int? = entity.serverAcct
        if (_tmpServerAcct == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpServerAcct.toLong())
        }
      }
    }
    this.__acctCounterInsertAdapter = object : EntityInsertAdapter<OfflineAcctCounterEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `offline_acct_counter` (`operationType`,`objectId`,`nextAcct`) VALUES (?,?,?)"

      // Positions follow createQuery: operationType, objectId, nextAcct.
      protected override fun bind(statement: SQLiteStatement, entity: OfflineAcctCounterEntity) {
        statement.bindLong(1, entity.operationType.toLong())
        statement.bindLong(2, entity.objectId.toLong())
        statement.bindLong(3, entity.nextAcct.toLong())
      }
    }
    this.__syncMetaInsertAdapter = object : EntityInsertAdapter<OfflineSyncMetaEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `offline_sync_meta` (`id`,`lastDownloadAtEpochMs`,`lastUploadAtEpochMs`,`dataGeneration`,`objectId`,`deliveryRequestsJson`,`customerOrdersJson`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OfflineSyncMetaEntity) {
        // id and objectId are Int fields widened to Long; the two epoch values and dataGeneration
        // are already Long.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.lastDownloadAtEpochMs)
        statement.bindLong(3, entity.lastUploadAtEpochMs)
        statement.bindLong(4, entity.dataGeneration)
        statement.bindLong(5, entity.objectId.toLong())
        // Both JSON columns bind as text with no NULL branch.
        statement.bindText(6, entity.deliveryRequestsJson)
        statement.bindText(7, entity.customerOrdersJson)
      }
    }
  }

  /**
   * Returns the new row's id, which the caller then passes to markOutboxSent and the other
   * id-keyed updates.
   */
  public override suspend fun insertOutbox(entry: OfflineOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    __outboxInsertAdapter.insertAndReturnId(_connection, entry)
  }

  /**
   * All rows are inserted inside one write transaction; an empty list writes nothing.
   */
  public override suspend fun upsertAcctCounters(rows: List<OfflineAcctCounterEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __acctCounterInsertAdapter.insert(_connection, rows)
  }

  internal override suspend fun upsertSyncMeta(meta: OfflineSyncMetaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __syncMetaInsertAdapter.insert(_connection, meta)
  }

  /**
   * The base-class body runs inside one write transaction, so the delete is rolled back when the
   * insert throws.
   */
  public override suspend fun replaceAcctCounters(rows: List<OfflineAcctCounterEntity>): Unit = performInTransactionSuspending(__db) {
    // super@OfflineDao_Impl calls the body declared in OfflineDao rather than this override, so
    // there is no recursion; its clear and upsert run inside the transaction opened here.
    super@OfflineDao_Impl.replaceAcctCounters(rows)
  }

  /**
   * id is the primary key, so the list holds at most one row.
   */
  public override suspend fun getOutboxEntry(id: Long): OfflineOutboxEntity? =
      queryOutbox("SELECT * FROM offline_outbox WHERE id = ?") { it.bindLong(1, id) }.firstOrNull()

  /**
   * One placeholder per kind; an empty list gives `IN ()`, which matches no row.
   */
  public override suspend fun outboxByKinds(kinds: List<String>): List<OfflineOutboxEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM offline_outbox WHERE kind IN (")
    // Adds one comma-separated ? per kind; for example, three kinds give "?,?,?".
    appendPlaceholders(_stringBuilder, kinds.size)
    _stringBuilder.append(") ORDER BY createdAtEpochMs ASC, id ASC")
    return queryOutbox(_stringBuilder.toString()) { _stmt ->
      var _argIndex: Int = 1
      // Binds each kind in list order starting at index 1, matching the placeholders just written.
      for (_item: String in kinds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
    }
  }

  /**
   * The empty lambda binds nothing because the SQL has no parameters.
   */
  public override suspend fun pendingOutboxOrdered(): List<OfflineOutboxEntity> =
      queryOutbox("SELECT * FROM offline_outbox WHERE status = 'PENDING' ORDER BY id ASC") {}

  public override suspend fun outboxErrors(): List<OfflineOutboxEntity> =
      queryOutbox("SELECT * FROM offline_outbox WHERE status = 'ERROR' ORDER BY id ASC") {}

  public override suspend fun pendingOutboxCount(): Int =
      queryInt("SELECT COUNT(*) FROM offline_outbox WHERE status = 'PENDING'")

  public override suspend fun outboxErrorCount(): Int =
      queryInt("SELECT COUNT(*) FROM offline_outbox WHERE status = 'ERROR'")

  /**
   * One row per kind that has PENDING entries; for example, two SALE rows and one STORNO row give
   * (SALE, 2) and (STORNO, 1).
   */
  public override suspend fun pendingCountsByKindRaw(): List<OutboxKindCountRow> {
    val _sql: String = "SELECT kind, COUNT(*) AS count FROM offline_outbox WHERE status = 'PENDING' GROUP BY kind"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<OutboxKindCountRow> = mutableListOf()
        while (_stmt.step()) {
          // Columns are read by position: 0 is kind and 1 is the COUNT(*) alias, narrowed to Int.
          _result.add(OutboxKindCountRow(_stmt.getText(0), _stmt.getLong(1).toInt()))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * serverAcct binds first and id second, the order of the ? marks.
   */
  public override suspend fun markOutboxSent(id: Long, serverAcct: Int): Unit =
      execute("UPDATE offline_outbox SET status = 'SENT', serverAcct = ?, lastError = NULL WHERE id = ?") {
        it.bindLong(1, serverAcct.toLong())
        it.bindLong(2, id)
      }

  /**
   * After this, pendingOutboxOrdered skips the row; only outboxErrors and outboxErrorCount see it
   * until retryOutboxEntry.
   */
  public override suspend fun markOutboxError(id: Long, error: String): Unit =
      execute("UPDATE offline_outbox SET status = 'ERROR', lastError = ? WHERE id = ?") {
        it.bindText(1, error)
        it.bindLong(2, id)
      }

  /**
   * status is not in the SET list, so a PENDING row keeps being returned by pendingOutboxOrdered.
   */
  public override suspend fun setOutboxLastError(id: Long, error: String): Unit =
      execute("UPDATE offline_outbox SET lastError = ? WHERE id = ?") {
        it.bindText(1, error)
        it.bindLong(2, id)
      }

  /**
   * Clears lastError together with the status, so a retried row starts without the old message.
   */
  public override suspend fun retryOutboxEntry(id: Long): Unit =
      execute("UPDATE offline_outbox SET status = 'PENDING', lastError = NULL WHERE id = ?") {
        it.bindLong(1, id)
      }

  public override suspend fun updateOutboxPayload(id: Long, payloadJson: String): Unit =
      execute("UPDATE offline_outbox SET payloadJson = ? WHERE id = ?") {
        it.bindText(1, payloadJson)
        it.bindLong(2, id)
      }

  public override suspend fun updateOutboxKind(id: Long, kind: String): Unit =
      execute("UPDATE offline_outbox SET kind = ? WHERE id = ?") {
        it.bindText(1, kind)
        it.bindLong(2, id)
      }

  public override suspend fun deleteOutboxEntry(id: Long): Unit =
      execute("DELETE FROM offline_outbox WHERE id = ?") { it.bindLong(1, id) }

  public override suspend fun deleteSentOutbox(): Unit =
      execute("DELETE FROM offline_outbox WHERE status = 'SENT'") {}

  /**
   * The composite primary key gives at most one row; no row gives null.
   */
  public override suspend fun getAcctCounter(operationType: Int, objectId: Int): OfflineAcctCounterEntity? =
      queryAcctCounters("SELECT * FROM offline_acct_counter WHERE operationType = ? AND objectId = ?") {
        it.bindLong(1, operationType.toLong())
        it.bindLong(2, objectId.toLong())
      }.firstOrNull()

  /**
   * With no WHERE clause, this returns every counter pair.
   */
  public override suspend fun allAcctCounters(): List<OfflineAcctCounterEntity> =
      queryAcctCounters("SELECT * FROM offline_acct_counter") {}

  /**
   * Binds nextAcct first, then the two key columns of the WHERE clause.
   */
  public override suspend fun updateAcctNext(operationType: Int, objectId: Int, nextAcct: Int): Unit =
      execute("UPDATE offline_acct_counter SET nextAcct = ? WHERE operationType = ? AND objectId = ?") {
        it.bindLong(1, nextAcct.toLong())
        it.bindLong(2, operationType.toLong())
        it.bindLong(3, objectId.toLong())
      }

  public override suspend fun clearAcctCounters(): Unit =
      execute("DELETE FROM offline_acct_counter") {}

  /**
   * Reads columns by position 0 to 4, which must match the SELECT list; id and objectId are
   * narrowed to Int.
   */
  internal override suspend fun getSyncMetaCore(): OfflineSyncMetaCoreEntity? {
    val _sql: String = "SELECT id, lastDownloadAtEpochMs, lastUploadAtEpochMs, dataGeneration, objectId FROM offline_sync_meta WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          OfflineSyncMetaCoreEntity(
            _stmt.getLong(0).toInt(),
            _stmt.getLong(1),
            _stmt.getLong(2),
            _stmt.getLong(3),
            _stmt.getLong(4).toInt(),
          )
        } else {
          // Before the first upsertSyncMeta there is no row, so the caller gets null.
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setSyncMetaLastUpload(epochMs: Long): Unit =
      execute("UPDATE offline_sync_meta SET lastUploadAtEpochMs = ? WHERE id = 1") { it.bindLong(1, epochMs) }

  public override suspend fun setSyncMetaLastDownload(epochMs: Long): Unit =
      execute("UPDATE offline_sync_meta SET lastDownloadAtEpochMs = ? WHERE id = 1") { it.bindLong(1, epochMs) }

  public override suspend fun getSyncDeliveryRequestsJson(): String? =
      queryText("SELECT deliveryRequestsJson FROM offline_sync_meta WHERE id = 1")

  public override suspend fun getSyncCustomerOrdersJson(): String? =
      queryText("SELECT customerOrdersJson FROM offline_sync_meta WHERE id = 1")

  /**
   * Columns are found by name, so their order in the table does not matter.
   */
  private suspend fun queryOutbox(_sql: String, bind: (SQLiteStatement) -> Unit): List<OfflineOutboxEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      // Each lookup throws if the named column is missing from the result, so a result without one
      // of these columns fails before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
      val _columnIndexOfClientAcct: Int = getColumnIndexOrThrow(_stmt, "clientAcct")
      val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfServerAcct: Int = getColumnIndexOrThrow(_stmt, "serverAcct")
      val _result: MutableList<OfflineOutboxEntity> = mutableListOf()
      while (_stmt.step()) {
        // isNull is checked first so that the nullable columns come back as Kotlin null rather
        // than as a text or number value.
        val _tmpLastError: String? = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError)
        val _tmpServerAcct: Int? = if (_stmt.isNull(_columnIndexOfServerAcct)) null else _stmt.getLong(_columnIndexOfServerAcct).toInt()
        _result.add(
          OfflineOutboxEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfKind),
            _stmt.getLong(_columnIndexOfOperationType).toInt(),
            _stmt.getLong(_columnIndexOfClientAcct).toInt(),
            _stmt.getText(_columnIndexOfPayloadJson),
            _stmt.getText(_columnIndexOfStatus),
            _stmt.getLong(_columnIndexOfCreatedAtEpochMs),
            _tmpLastError,
            _tmpServerAcct,
          )
        )
      }
      // A query that matches nothing gives an empty list, not null.
      _result
    } finally {
      // Closing in finally releases the statement even when bind or row mapping throws.
      _stmt.close()
    }
  }

  private suspend fun queryAcctCounters(_sql: String, bind: (SQLiteStatement) -> Unit): List<OfflineAcctCounterEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      // Same by-name lookup as queryOutbox, for the three counter columns.
      val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operationType")
      val _columnIndexOfObjectId: Int = getColumnIndexOrThrow(_stmt, "objectId")
      val _columnIndexOfNextAcct: Int = getColumnIndexOrThrow(_stmt, "nextAcct")
      val _result: MutableList<OfflineAcctCounterEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(
          OfflineAcctCounterEntity(
            _stmt.getLong(_columnIndexOfOperationType).toInt(),
            _stmt.getLong(_columnIndexOfObjectId).toInt(),
            _stmt.getLong(_columnIndexOfNextAcct).toInt(),
          )
        )
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * COUNT(*) always yields one row; the 0 branch is only a fallback if step returns none.
   */
  private suspend fun queryInt(_sql: String): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /** No row, or a NULL value, gives null. */
  private suspend fun queryText(_sql: String): String? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
    } finally {
      _stmt.close()
    }
  }

  /**
   * Steps once: an UPDATE or DELETE yields no rows and the step result is ignored, so a WHERE
   * clause that matches nothing is not reported.
   */
  private suspend fun execute(_sql: String, bind: (SQLiteStatement) -> Unit): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every column maps to Int, Long or String, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
