package com.lanlavo.fastsale.data.local.offline

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Запис в опашката за качване: [kind] е името на OfflineOutboxKind, [payloadJson] е заявката към
 * Мениджъра, [status] е PENDING, ERROR или SENT.
 */
@Entity(
    tableName = "offline_outbox",
    indices = [Index("status"), Index(value = ["kind", "createdAtEpochMs"])],
)
data class OfflineOutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val operationType: Int = 0,
    val clientAcct: Int = 0,
    val payloadJson: String,
    val status: String = "PENDING",
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val lastError: String? = null,
    val serverAcct: Int? = null,
)
