package com.lanlavo.fastsale.data.model

/** Партида с наличност и срок на годност. */
data class ExpiringLotReportRowDTO(
    val itemId: Int = 0,
    val itemCode: String? = null,
    val name: String? = null,
    val measure: String? = null,
    val lot: String? = null,
    val endDate: String? = null,
    val serialNumber: String? = null,
    val productionDate: String? = null,
    val storageLocation: String? = null,
    val quantity: Double = 0.0
)

/** Справка за изтичащи партиди на обект. */
data class ExpiringLotsReportDTO(
    val objectId: Int = 0,
    val rows: List<ExpiringLotReportRowDTO> = emptyList()
)
