package com.lanlavo.fastsale.data.local.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Офлайн наличност по стока. */
@Entity(tableName = "offline_store_qty")
data class OfflineStoreQtyEntity(
    @PrimaryKey val goodId: Int,
    val qtty: Double,
)
