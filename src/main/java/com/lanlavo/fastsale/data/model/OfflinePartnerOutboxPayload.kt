package com.lanlavo.fastsale.data.model

/** JSON-payload оффлайн създаден партньор; localPartnerId е отрицателният временен id. */
data class OfflinePartnerOutboxPayload(
    val localPartnerId: Int,
    val request: CreatePartnerRequestDTO
)
