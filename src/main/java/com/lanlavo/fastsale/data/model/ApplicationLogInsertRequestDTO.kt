package com.lanlavo.fastsale.data.model

/** Запис в общия журнал на приложението в Мениджъра. */
data class ApplicationLogInsertRequestDTO(
    val userId: Int = 0,
    val message: String = "",
    val objectName: String = ""
)
