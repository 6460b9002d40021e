/*
 * Holds an offline stock snapshot in two tables, per-good quantities and per-lot rows, which are
 * read whole and rewritten wholesale. Each replace method deletes every row before inserting,
 * inside one transaction, so a failure rolls back to the previous rows.
 */
package com.lanlavo.fastsale.data.local.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
public abstract class OfflineStoreDao {
  @Query("SELECT * FROM offline_store_qty")
  public abstract fun allQty(): List<OfflineStoreQtyEntity>

  @Query("SELECT * FROM offline_store_lot")
  public abstract fun allLots(): List<OfflineStoreLotEntity>

  @Query("SELECT COUNT(*) FROM offline_store_qty")
  public abstract fun qtyCount(): Int

  @Query("SELECT COUNT(*) FROM offline_store_lot")
  public abstract fun lotCount(): Int

  /**
   * With REPLACE, a duplicate goodId in one list keeps the last row.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public abstract fun insertQty(rows: List<OfflineStoreQtyEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public abstract fun insertLots(rows: List<OfflineStoreLotEntity>)

  @Query("DELETE FROM offline_store_qty")
  public abstract fun clearQty()

  @Query("DELETE FROM offline_store_lot")
  public abstract fun clearLots()

  @Transaction
  public open fun replaceQty(rows: List<OfflineStoreQtyEntity>) {
    clearQty()
    // An empty list just leaves the table empty.
    if (rows.isNotEmpty()) insertQty(rows)
  }

  @Transaction
  public open fun replaceLots(rows: List<OfflineStoreLotEntity>) {
    clearLots()
    if (rows.isNotEmpty()) insertLots(rows)
  }

  /**
   * Both tables are cleared before either insert, so 3 quantities with 0 lots leaves 3 qty rows
   * and no lots.
   */
  @Transaction
  public open fun replaceAll(qty: List<OfflineStoreQtyEntity>, lots: List<OfflineStoreLotEntity>) {
    clearQty()
    clearLots()
    if (qty.isNotEmpty()) insertQty(qty)
    if (lots.isNotEmpty()) insertLots(lots)
  }

  @Transaction
  public open fun clearAll() {
    clearQty()
    clearLots()
  }
}
