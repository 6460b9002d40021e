package com.lanlavo.fastsale.data.model

/** Отговор с броячите на документите от Мениджъра. */
data class OfflineAcctCountersResponseDTO(
    val ok: Boolean = false,
    val acctCounters: List<OfflineAcctCounterDTO> = emptyList(),
    val numberByObject: Boolean = false
)
