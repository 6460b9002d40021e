package com.lanlavo.fastsale.data.model

/** Наличност на стока в обект, по партиди (lot). */
data class StoreDTO(
    val objectId: Int? = null,
    val goodId: Int = 0,
    val quantity: Double? = null,
    val price: Double? = null,
    val lot: String? = null,
    val lotId: Int? = null,
    val endDate: String? = null,
    val serialNumber: String? = null,
    val productionDate: String? = null,
    val storageLocation: String? = null
)
