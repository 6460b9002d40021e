package com.lanlavo.fastsale.data.model

/**
 * Партньор (клиент или доставчик) от Мениджъра; локално създадените имат отрицателен id.
 * Every parameter has a default, so Gson keeps the defaults for keys absent from the JSON.
 */
data class PartnerDTO(
    val id: Int = 0,
    val code: String? = null,
    val company: String = "",
    val company2: String? = null,
    val mol: String? = null,
    val mol2: String? = null,
    val city: String? = null,
    val city2: String? = null,
    val address: String? = null,
    val address2: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val bulstat: String? = null,
    val taxNo: String? = null,
    val groupId: Int? = null,
    val priceGroup: Int? = null,
    val partnerType: Int? = null,
    val balance: Double? = null,
    val deleted: Boolean = false
)
