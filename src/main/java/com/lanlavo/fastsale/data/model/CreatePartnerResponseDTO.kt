package com.lanlavo.fastsale.data.model

/** Отговор при създаване на партньор. */
data class CreatePartnerResponseDTO(
    val partner: PartnerDTO? = null
)
