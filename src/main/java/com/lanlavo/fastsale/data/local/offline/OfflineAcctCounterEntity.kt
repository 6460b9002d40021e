package com.lanlavo.fastsale.data.local.offline

import androidx.room.Entity

/** Следващ свободен номер на документ за тип операция и обект. */
@Entity(
    tableName = "offline_acct_counter",
    primaryKeys = ["operationType", "objectId"],
)
data class OfflineAcctCounterEntity(
    val operationType: Int,
    val objectId: Int,
    val nextAcct: Int,
)
