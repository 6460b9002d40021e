package com.lanlavo.fastsale.ui.viewmodel

data class StornoCreditSalePickUi(
    val documentNumber: Int,
    val operationType: Int,
    val docDate: String?,
    val userRealTime: String?,
    val totalSum: Double,
    val invoiceNumber: String?,
    val hasInvoice: Boolean,
    val hasFiscalBon: Boolean = false,
    val paymentTypeName: String? = null,
    /** Партньор от реда на продажбата. */
    val salePartnerId: Int? = null,
    /** Единична цена за избрания артикул. */
    val itemUnitPrice: Double? = null,
    /** Партиди за избрания артикул. */
    val itemSaleLots: List<SaleItemSearchLineLotUi> = emptyList()
) {
    /** Продажба с фактура — вид „Кредитно известие“. */
    val isCreditNoteKind: Boolean get() = hasInvoice

    /** Няма фактура и няма фискален бон: режим „Рекламация“. */
    val isComplaintReclamationKind: Boolean get() = !hasInvoice && !hasFiscalBon

    val postSettlementFlowHint: String
        get() = when {
            // The combined case must be checked first; otherwise a sale with both an invoice and a
            // fiscal receipt would stop at the invoice-only branch.
            hasInvoice && hasFiscalBon -> "Сторно фискален бон + Кредитно известие"
            hasInvoice -> "Кредитно известие"
            hasFiscalBon -> "Сторно фискален бон"
            else -> "Рекламация"
        }

    companion object {
        /** Премахва отместванията от 1000 и 100 и връща основния вид операция. */
        private fun baseOperationType(op: Int): Int = when {
            // Strips 1000s first, then 100s, until below 100. For example, 1116 gives 116, then
            // 16, and 1102 gives 102, then 2. Negative values are returned unchanged.
            op >= 1000 -> baseOperationType(op - 1000)
            op >= 100 -> baseOperationType(op - 100)
            else -> op
        }

        private fun isSaleOperationType(op: Int): Boolean {
            val base = baseOperationType(op)
            // Only base types 2 and 16 count as sales, so 1102 and 116 are compatible.
            return base == 2 || base == 16
        }

        /** И двете операции са продажби, независимо от отместванията във вида. */
        fun saleOperationTypesCompatible(a: Int, b: Int): Boolean =
            isSaleOperationType(a) && isSaleOperationType(b)

        /**
         * The offsets may differ, but both must reduce to a sale type and the numbers must match.
         */
        fun sameSaleDocument(a: Int, aDoc: Int, b: Int, bDoc: Int): Boolean =
            aDoc == bDoc && saleOperationTypesCompatible(a, b)
    }
}
