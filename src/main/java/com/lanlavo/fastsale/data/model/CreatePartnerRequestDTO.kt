package com.lanlavo.fastsale.data.model

/** Нов партньор; taxNo е ДДС номерът, bulstat ЕИК; groupId -1 или 0 = без група. */
data class CreatePartnerRequestDTO(
    val code: String? = null,
    val company: String = "",
    val mol: String? = null,
    val city: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val taxNo: String? = null,
    val bulstat: String? = null,
    val priceGroup: Int = 0,
    val groupId: Int = 0,
    val isSupplier: Boolean = false
)
