/*
 * Implements OfflineStoreDao over a RoomDatabase, storing per-good quantities in offline_store_qty
 * and lot details in offline_store_lot. Writes use two insert adapters built once in init. Each
 * adapter pairs an INSERT OR REPLACE statement with a bind step that copies entity fields into
 * positional parameters. Every write method, including those that call the inherited replace and
 * clear logic, runs through performBlocking as a writable transaction. The list and count queries
 * run read-only, without a transaction. Each query prepares its statement per call, finds columns
 * by name, and closes the statement in a finally block.
 */
package com.lanlavo.fastsale.data.local.offline

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class OfflineStoreDao_Impl(
  __db: RoomDatabase,
) : OfflineStoreDao() {
  /**
   * Database that every call reaches through performBlocking; it is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Insert helper for offline_store_qty, reused by insertQty for every batch.
   */
  private val __qtyInsertAdapter: EntityInsertAdapter<OfflineStoreQtyEntity>

  /**
   * Insert helper for offline_store_lot, reused by insertLots; its bind order must match the
   * eleven-column list in its query.
   */
  private val __lotInsertAdapter: EntityInsertAdapter<OfflineStoreLotEntity>
  init {
    this.__db = __db
    this.__qtyInsertAdapter = object : EntityInsertAdapter<OfflineStoreQtyEntity>() {
      // OR REPLACE makes a row that collides with an existing key overwrite the stored row instead
      // of failing the batch.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `offline_store_qty` (`goodId`,`qtty`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OfflineStoreQtyEntity) {
        // Parameter positions are 1-based and follow the column list: 1 is goodId, 2 is qtty.
        statement.bindLong(1, entity.goodId.toLong())
        statement.bindDouble(2, entity.qtty)
      }
    }
    this.__lotInsertAdapter = object : EntityInsertAdapter<OfflineStoreLotEntity>() {
      // The table key is (goodId, lotKey), so inserting a lot whose pair is already stored
      // replaces the whole old row. Any nullable field that is null in the new entity becomes NULL
      // in the table.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `offline_store_lot` (`goodId`,`lotKey`,`objectId`,`qtty`,`price`,`lot`,`lotId`,`endDate`,`serialNumber`,`productionDate`,`storageLocation`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OfflineStoreLotEntity) {
        statement.bindLong(1, entity.goodId.toLong())
        statement.bindText(2, entity.lotKey)
        // Nullable fields are copied to locals and bound with bindNull when absent, because the
        // typed bind calls take non-null values; a lot with price null stores NULL at position 5,
        // not 0.
        val _tmpObjectId: Int? = entity.objectId
        if (_tmpObjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpObjectId.toLong())
        }
        statement.bindDouble(4, entity.qtty)
        val _tmpPrice: Double? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpPrice)
        }
        val _tmpLot: String? = entity.lot
        if (_tmpLot == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLot)
        }
        val _tmpLotId: Int? = entity.lotId
        if (_tmpLotId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLotId.toLong())
        }
        val _tmpEndDate: String? = entity.endDate
        if (_tmpEndDate == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpEndDate)
        }
        val _tmpSerialNumber: String? = entity.serialNumber
        if (_tmpSerialNumber == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSerialNumber)
        }
        val _tmpProductionDate: String? = entity.productionDate
        if (_tmpProductionDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpProductionDate)
        }
        val _tmpStorageLocation: String? = entity.storageLocation
        if (_tmpStorageLocation == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpStorageLocation)
        }
      }
    }
  }

  /**
   * The third argument makes the whole list one transaction, so a throw partway through rolls back
   * every row of the batch.
   */
  public override fun insertQty(rows: List<OfflineStoreQtyEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __qtyInsertAdapter.insert(_connection, rows)
  }

  /**
   * Same transactional batch insert as insertQty, here for lot rows keyed by goodId and lotKey.
   */
  public override fun insertLots(rows: List<OfflineStoreLotEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __lotInsertAdapter.insert(_connection, rows)
  }

  /**
   * The connection is ignored here: the inherited replaceQty body runs inside a writable
   * transaction, so whatever statements it issues commit or roll back together.
   */
  public override fun replaceQty(rows: List<OfflineStoreQtyEntity>): Unit = performBlocking(__db, false, true) { _ ->
    super@OfflineStoreDao_Impl.replaceQty(rows)
  }

  /**
   * Runs the inherited replaceLots under the same single-transaction wrapper.
   */
  public override fun replaceLots(rows: List<OfflineStoreLotEntity>): Unit = performBlocking(__db, false, true) { _ ->
    super@OfflineStoreDao_Impl.replaceLots(rows)
  }

  /**
   * Both lists go to one inherited call inside one transaction, so everything it writes to either
   * table lands together or not at all.
   */
  public override fun replaceAll(qty: List<OfflineStoreQtyEntity>, lots: List<OfflineStoreLotEntity>): Unit = performBlocking(__db, false, true) { _ ->
    super@OfflineStoreDao_Impl.replaceAll(qty, lots)
  }

  /**
   * The inherited clearAll also runs inside one writable transaction.
   */
  public override fun clearAll(): Unit = performBlocking(__db, false, true) { _ ->
    super@OfflineStoreDao_Impl.clearAll()
  }

  public override fun allQty(): List<OfflineStoreQtyEntity> {
    // Fields are located by name below rather than by SELECT * order; row order is whatever SQLite
    // returns, since there is no ORDER BY.
    val _sql: String = "SELECT * FROM offline_store_qty"
    // The second and third arguments mark this as a read-only call without a transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // getColumnIndexOrThrow fails at once if the table lacks a named column, rather than
        // reading a wrong index.
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfQtty: Int = getColumnIndexOrThrow(_stmt, "qtty")
        val _result: MutableList<OfflineStoreQtyEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: OfflineStoreQtyEntity
          val _tmpGoodId: Int
          _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          val _tmpQtty: Double
          _tmpQtty = _stmt.getDouble(_columnIndexOfQtty)
          _item = OfflineStoreQtyEntity(_tmpGoodId,_tmpQtty)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override fun qtyCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM offline_store_qty"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so this reads column 0; the else branch
        // returns 0 if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun allLots(): List<OfflineStoreLotEntity> {
    val _sql: String = "SELECT * FROM offline_store_lot"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfLotKey: Int = getColumnIndexOrThrow(_stmt, "lotKey")
        val _columnIndexOfObjectId: Int = getColumnIndexOrThrow(_stmt, "objectId")
        val _columnIndexOfQtty: Int = getColumnIndexOrThrow(_stmt, "qtty")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfLot: Int = getColumnIndexOrThrow(_stmt, "lot")
        val _columnIndexOfLotId: Int = getColumnIndexOrThrow(_stmt, "lotId")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serialNumber")
        val _columnIndexOfProductionDate: Int = getColumnIndexOrThrow(_stmt, "productionDate")
        val _columnIndexOfStorageLocation: Int = getColumnIndexOrThrow(_stmt, "storageLocation")
        val _result: MutableList<OfflineStoreLotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OfflineStoreLotEntity
          val _tmpGoodId: Int
          _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          val _tmpLotKey: String
          _tmpLotKey = _stmt.getText(_columnIndexOfLotKey)
          val _tmpObjectId: Int?
          if (_stmt.isNull(_columnIndexOfObjectId)) {
            _tmpObjectId = null
          } else {
            _tmpObjectId = _stmt.getLong(_columnIndexOfObjectId).toInt()
          }
          val _tmpQtty: Double
          _tmpQtty = _stmt.getDouble(_columnIndexOfQtty)
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpLot: String?
          if (_stmt.isNull(_columnIndexOfLot)) {
            _tmpLot = null
          } else {
            _tmpLot = _stmt.getText(_columnIndexOfLot)
          }
          val _tmpLotId: Int?
          if (_stmt.isNull(_columnIndexOfLotId)) {
            _tmpLotId = null
          } else {
            _tmpLotId = _stmt.getLong(_columnIndexOfLotId).toInt()
          }
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpSerialNumber: String?
          if (_stmt.isNull(_columnIndexOfSerialNumber)) {
            _tmpSerialNumber = null
          } else {
            _tmpSerialNumber = _stmt.getText(_columnIndexOfSerialNumber)
          }
          val _tmpProductionDate: String?
          if (_stmt.isNull(_columnIndexOfProductionDate)) {
            _tmpProductionDate = null
          } else {
            _tmpProductionDate = _stmt.getText(_columnIndexOfProductionDate)
          }
          val _tmpStorageLocation: String?
          if (_stmt.isNull(_columnIndexOfStorageLocation)) {
            _tmpStorageLocation = null
          } else {
            _tmpStorageLocation = _stmt.getText(_columnIndexOfStorageLocation)
          }
          // Arguments are positional and follow the entity's constructor order, which matches the
          // table's column list.
          _item = OfflineStoreLotEntity(_tmpGoodId,_tmpLotKey,_tmpObjectId,_tmpQtty,_tmpPrice,_tmpLot,_tmpLotId,_tmpEndDate,_tmpSerialNumber,_tmpProductionDate,_tmpStorageLocation)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun lotCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM offline_store_lot"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun clearQty(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM offline_store_qty"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE without WHERE removes every row in offline_store_qty; one step executes it, and
      // the enclosing transaction commits it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun clearLots(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM offline_store_lot"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Removes every lot row and leaves the qty rows as they are.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every entity field is an Int, Double or String, which SQLite stores directly, so no type
     * converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
