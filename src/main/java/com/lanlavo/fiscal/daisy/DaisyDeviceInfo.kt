package com.lanlavo.fiscal.daisy

/** Данни на ФУ, прочетени при отваряне на сесия. */
data class DaisyDeviceInfo(
    val deviceModel: String?,
    val serialNumber: String?,
    val fiscalMemoryNumber: String?,
)
