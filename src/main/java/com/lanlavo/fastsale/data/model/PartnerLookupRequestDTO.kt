package com.lanlavo.fastsale.data.model

/** Справка за фирма по ЕИК, ДДС номер или име. */
data class PartnerLookupRequestDTO(
    val query: String = ""
)

/** Данните на намерената фирма; taxNo е ДДС номерът. */
data class PartnerLookupInfoDTO(
    val company: String = "",
    val bulstat: String = "",
    val taxNo: String = "",
    val mol: String = "",
    val city: String = "",
    val address: String = ""
)

data class PartnerLookupResponseDTO(
    val ok: Boolean = false,
    val found: Boolean = false,
    val message: String? = null,
    val lookup: PartnerLookupInfoDTO? = null
)
