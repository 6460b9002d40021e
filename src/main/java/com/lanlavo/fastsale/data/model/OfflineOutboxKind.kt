package com.lanlavo.fastsale.data.model

/** Вид на запис в оффлайн опашката; името се пази в колоната kind. */
enum class OfflineOutboxKind {
    GOOD,
    PARTNER,
    FAVORITE,
    DELIVERY,
    SALE,
    STORNO,
    SETTLEMENT,
    INVOICE,
    CREDIT,
    RECLAMATION,
    CREDIT_NOTE_INVOICE,
    DELIVERY_INVOICE,
    FISCAL_ECR;

    companion object {
        /** Operation document kind for an operation type: 1/42 delivery, 34 storno, 27 credit, else sale. */
        fun fromOperationType(operationType: Int): OfflineOutboxKind = when (operationType) {
            1, 42 -> DELIVERY
            34 -> STORNO
            27 -> CREDIT
            else -> SALE
        }

        /** Kinds whose payloads may hold a document of this operation type (27 is credit or reclamation). */
        fun kindsForOperationLookup(operationType: Int): List<OfflineOutboxKind> = when (operationType) {
            27 -> listOf(CREDIT, RECLAMATION)
            else -> listOf(fromOperationType(operationType))
        }
    }
}
