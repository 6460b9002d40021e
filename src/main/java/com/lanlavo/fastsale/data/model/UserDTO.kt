package com.lanlavo.fastsale.data.model

/** Потребител от Мениджъра (пази се в оффлайн пакета). */
data class UserDTO(
    val id: Int = 0,
    val name: String? = null
)
