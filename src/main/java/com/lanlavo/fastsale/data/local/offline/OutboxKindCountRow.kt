package com.lanlavo.fastsale.data.local.offline

/** Брой записи в Outbox по вид. */
data class OutboxKindCountRow(
    val kind: String,
    val count: Int
)
