package com.lanlavo.fastsale.util

/**
 * Данните на оригиналната касова бележка за сторно фискален бон. [fiscalMemoryHint] обяснява
 * защо номерът на ФП не е прочетен от устройството.
 */
data class StornoFiscalBonFormData(
    val receiptNumber: String,
    val reason: StornoFiscalBonReason,
    val receiptDateTime: String,
    val fiscalMemoryNumber: String,
    val fiscalDeviceNumber: String,
    val operatorNumber: String,
    val saleNumber: String,
    val storedUnp: String = "",
    val fiscalMemoryHint: String? = null,
) {
    /** УНП от полетата; празен, докато номер на ФУ, оператор или продажба липсва. */
    fun verificationUnp(): String =
        StornoFiscalBonUnpHelper.buildUnp(fiscalDeviceNumber, operatorNumber, saleNumber).orEmpty()
}
