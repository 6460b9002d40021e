package com.lanlavo.fastsale.data.model

/** Диапазон от номера на изпратени документи по вид. */
data class MobileSyncAcctRangeDTO(
    val kind: String = "",
    val minAcct: Int = 0,
    val maxAcct: Int = 0
)

/** Запис за синхронизация в журнала на Мениджъра. */
data class MobileSyncLogRequestDTO(
    val userId: Int = 0,
    val objectId: Int = 0,
    val objectName: String? = null,
    val deviceName: String? = null,
    val mode: String = "",
    val settledAmount: Double = 0.0,
    val acctRanges: List<MobileSyncAcctRangeDTO> = emptyList(),
    val issuedInvoiceMin: String? = null,
    val issuedInvoiceMax: String? = null,
    val receivedInvoiceCount: Int = 0
)
