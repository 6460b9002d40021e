package com.lanlavo.fastsale.data.local.offline

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OfflineRoomDatabase_Impl : OfflineRoomDatabase() {
  private val _offlineDao: Lazy<OfflineDao> = lazy {
    OfflineDao_Impl(this)
  }

  private val _offlineStoreDao: Lazy<OfflineStoreDao> = lazy {
    OfflineStoreDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "05c5c2684eb699149c28e0d269bb2920", "d816be08bf889c381a2e64206a447b83") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `operationType` INTEGER NOT NULL, `clientAcct` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `lastError` TEXT, `serverAcct` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_offline_outbox_status` ON `offline_outbox` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_offline_outbox_kind_createdAtEpochMs` ON `offline_outbox` (`kind`, `createdAtEpochMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_acct_counter` (`operationType` INTEGER NOT NULL, `objectId` INTEGER NOT NULL, `nextAcct` INTEGER NOT NULL, PRIMARY KEY(`operationType`, `objectId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_sync_meta` (`id` INTEGER NOT NULL, `lastDownloadAtEpochMs` INTEGER NOT NULL, `lastUploadAtEpochMs` INTEGER NOT NULL, `dataGeneration` INTEGER NOT NULL, `objectId` INTEGER NOT NULL, `deliveryRequestsJson` TEXT NOT NULL, `customerOrdersJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_store_qty` (`goodId` INTEGER NOT NULL, `qtty` REAL NOT NULL, PRIMARY KEY(`goodId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_store_lot` (`goodId` INTEGER NOT NULL, `lotKey` TEXT NOT NULL, `objectId` INTEGER, `qtty` REAL NOT NULL, `price` REAL, `lot` TEXT, `lotId` INTEGER, `endDate` TEXT, `serialNumber` TEXT, `productionDate` TEXT, `storageLocation` TEXT, PRIMARY KEY(`goodId`, `lotKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '05c5c2684eb699149c28e0d269bb2920')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `offline_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_acct_counter`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_sync_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_store_qty`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_store_lot`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsOfflineOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("operationType", TableInfo.Column("operationType", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("clientAcct", TableInfo.Column("clientAcct", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineOutbox.put("serverAcct", TableInfo.Column("serverAcct", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOfflineOutbox.add(TableInfo.Index("index_offline_outbox_status", false,
            listOf("status"), listOf("ASC")))
        _indicesOfflineOutbox.add(TableInfo.Index("index_offline_outbox_kind_createdAtEpochMs",
            false, listOf("kind", "createdAtEpochMs"), listOf("ASC", "ASC")))
        val _infoOfflineOutbox: TableInfo = TableInfo("offline_outbox", _columnsOfflineOutbox,
            _foreignKeysOfflineOutbox, _indicesOfflineOutbox)
        val _existingOfflineOutbox: TableInfo = read(connection, "offline_outbox")
        if (!_infoOfflineOutbox.equals(_existingOfflineOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_outbox(com.lanlavo.fastsale.data.local.offline.OfflineOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineOutbox)
        }
        val _columnsOfflineAcctCounter: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineAcctCounter.put("operationType", TableInfo.Column("operationType",
            "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineAcctCounter.put("objectId", TableInfo.Column("objectId", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineAcctCounter.put("nextAcct", TableInfo.Column("nextAcct", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineAcctCounter: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineAcctCounter: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineAcctCounter: TableInfo = TableInfo("offline_acct_counter",
            _columnsOfflineAcctCounter, _foreignKeysOfflineAcctCounter, _indicesOfflineAcctCounter)
        val _existingOfflineAcctCounter: TableInfo = read(connection, "offline_acct_counter")
        if (!_infoOfflineAcctCounter.equals(_existingOfflineAcctCounter)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_acct_counter(com.lanlavo.fastsale.data.local.offline.OfflineAcctCounterEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineAcctCounter + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineAcctCounter)
        }
        val _columnsOfflineSyncMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineSyncMeta.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineSyncMeta.put("lastDownloadAtEpochMs", TableInfo.Column("lastDownloadAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineSyncMeta.put("lastUploadAtEpochMs", TableInfo.Column("lastUploadAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineSyncMeta.put("dataGeneration", TableInfo.Column("dataGeneration", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineSyncMeta.put("objectId", TableInfo.Column("objectId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineSyncMeta.put("deliveryRequestsJson", TableInfo.Column("deliveryRequestsJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineSyncMeta.put("customerOrdersJson", TableInfo.Column("customerOrdersJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineSyncMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineSyncMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineSyncMeta: TableInfo = TableInfo("offline_sync_meta", _columnsOfflineSyncMeta,
            _foreignKeysOfflineSyncMeta, _indicesOfflineSyncMeta)
        val _existingOfflineSyncMeta: TableInfo = read(connection, "offline_sync_meta")
        if (!_infoOfflineSyncMeta.equals(_existingOfflineSyncMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_sync_meta(com.lanlavo.fastsale.data.local.offline.OfflineSyncMetaEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineSyncMeta + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineSyncMeta)
        }
        val _columnsOfflineStoreQty: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineStoreQty.put("goodId", TableInfo.Column("goodId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreQty.put("qtty", TableInfo.Column("qtty", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineStoreQty: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineStoreQty: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineStoreQty: TableInfo = TableInfo("offline_store_qty", _columnsOfflineStoreQty,
            _foreignKeysOfflineStoreQty, _indicesOfflineStoreQty)
        val _existingOfflineStoreQty: TableInfo = read(connection, "offline_store_qty")
        if (!_infoOfflineStoreQty.equals(_existingOfflineStoreQty)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_store_qty(com.lanlavo.fastsale.data.local.offline.OfflineStoreQtyEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineStoreQty + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineStoreQty)
        }
        val _columnsOfflineStoreLot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineStoreLot.put("goodId", TableInfo.Column("goodId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("lotKey", TableInfo.Column("lotKey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("objectId", TableInfo.Column("objectId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("qtty", TableInfo.Column("qtty", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("price", TableInfo.Column("price", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("lot", TableInfo.Column("lot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("lotId", TableInfo.Column("lotId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("endDate", TableInfo.Column("endDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("serialNumber", TableInfo.Column("serialNumber", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("productionDate", TableInfo.Column("productionDate", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineStoreLot.put("storageLocation", TableInfo.Column("storageLocation", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineStoreLot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineStoreLot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineStoreLot: TableInfo = TableInfo("offline_store_lot", _columnsOfflineStoreLot,
            _foreignKeysOfflineStoreLot, _indicesOfflineStoreLot)
        val _existingOfflineStoreLot: TableInfo = read(connection, "offline_store_lot")
        if (!_infoOfflineStoreLot.equals(_existingOfflineStoreLot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_store_lot(com.lanlavo.fastsale.data.local.offline.OfflineStoreLotEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineStoreLot + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineStoreLot)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_outbox",
        "offline_acct_counter", "offline_sync_meta", "offline_store_qty", "offline_store_lot")
  }

  public override fun clearAllTables() {
    super.performClear(false, "offline_outbox", "offline_acct_counter", "offline_sync_meta",
        "offline_store_qty", "offline_store_lot")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OfflineDao::class, OfflineDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OfflineStoreDao::class, OfflineStoreDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun offlineDao(): OfflineDao = _offlineDao.value

  public override fun offlineStoreDao(): OfflineStoreDao = _offlineStoreDao.value
}
