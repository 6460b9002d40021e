package com.lanlavo.fastsale.data.model

/** Дали потребителят може да създава партньори. */
data class CanCreatePartnerDTO(
    val canCreatePartner: Boolean = true
)
