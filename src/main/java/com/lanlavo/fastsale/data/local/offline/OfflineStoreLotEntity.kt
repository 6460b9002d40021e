/*
 * Defines one row of offline_store_lot, keyed by the goodId and lotKey pair, with goodId indexed
 * for per-good lookups.
 */
package com.lanlavo.fastsale.data.local.offline

import androidx.room.Entity
import androidx.room.Index

/**
 * Партия офлайн-остатков. Поля objectId/price nullable;
 * storageLocation — место хранения, может отсутствовать (null).
 */
@Entity(
    tableName = "offline_store_lot",
    primaryKeys = ["goodId", "lotKey"],
    indices = [Index("goodId")],
)
/**
 * Constructor order matches the DAO's column order; goodId, lotKey and qtty have no defaults.
 */
data class OfflineStoreLotEntity(
    val goodId: Int,
    val lotKey: String,
    val objectId: Int? = null,
    val qtty: Double,
    val price: Double? = null,
    val lot: String? = null,
    val lotId: Int? = null,
    val endDate: String? = null,
    val serialNumber: String? = null,
    val productionDate: String? = null,
    val storageLocation: String? = null,
)
