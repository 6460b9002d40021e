package com.lanlavo.fastsale.data.model

/** Брояч на номерата на документите по вид операция и обект. */
data class OfflineAcctCounterDTO(
    val operationType: Int = 0,
    val objectId: Int = 0,
    val nextAcct: Int = 0,
    val maxAcct: Int = 0
)
