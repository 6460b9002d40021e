package com.lanlavo.fastsale.data.model

/** Потребител, разрешен за обекта (за смяна на потребителя). */
data class UserForObjectDTO(
    val id: Int = 0,
    val code: String = "",
    val name: String = ""
)
