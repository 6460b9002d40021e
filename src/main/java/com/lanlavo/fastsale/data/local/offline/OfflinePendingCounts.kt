/*
 * Holds how many pending offline outbox entries exist for each kind, as an immutable value.
 * fromPendingEntries counts a list of entities by their kind string and passes that map to
 * fromKindMap, which reads one entry per enum name. decrementKind returns a copy with one kind
 * lowered by one, and total adds up all thirteen fields.
 */
package com.lanlavo.fastsale.data.local.offline

import com.lanlavo.fastsale.data.model.OfflineOutboxKind

/** In-memory snapshot of pending [OfflineOutboxEntity.kind] counts. */
data class OfflinePendingCounts(
    val goods: Int = 0,
    val partners: Int = 0,
    val favorites: Int = 0,
    val deliveries: Int = 0,
    val sales: Int = 0,
    val storno: Int = 0,
    val settlements: Int = 0,
    val invoices: Int = 0,
    val creditNotes: Int = 0,
    val reclamations: Int = 0,
    val deliveryInvoices: Int = 0,
    val fiscalEcr: Int = 0,
    val creditNoteInvoices: Int = 0,
) {
    /**
     * Sums every field on each read. For example, goods = 2 and sales = 3 with all others zero
     * gives 5.
     */
    val total: Int
        get() = goods + partners + favorites + deliveries + sales + storno + settlements + invoices +
            creditNotes + reclamations + deliveryInvoices + creditNoteInvoices + fiscalEcr

    fun decrementKind(kindName: String): OfflinePendingCounts {
        // An unknown name makes valueOf throw. runCatching turns that into null, so the same
        // instance comes back unchanged.
        val kind = runCatching { OfflineOutboxKind.valueOf(kindName) }.getOrNull() ?: return this
        // The when is used as an expression, so it must cover every enum constant. Adding a kind
        // to OfflineOutboxKind will not compile until a branch is added here.
        return when (kind) {
            // coerceAtLeast keeps a count from going negative. Decrementing goods at 0 leaves it
            // at 0, not -1.
            OfflineOutboxKind.GOOD -> copy(goods = (goods - 1).coerceAtLeast(0))
            OfflineOutboxKind.PARTNER -> copy(partners = (partners - 1).coerceAtLeast(0))
            OfflineOutboxKind.FAVORITE -> copy(favorites = (favorites - 1).coerceAtLeast(0))
            OfflineOutboxKind.DELIVERY -> copy(deliveries = (deliveries - 1).coerceAtLeast(0))
            OfflineOutboxKind.SALE -> copy(sales = (sales - 1).coerceAtLeast(0))
            OfflineOutboxKind.STORNO -> copy(storno = (storno - 1).coerceAtLeast(0))
            OfflineOutboxKind.SETTLEMENT -> copy(settlements = (settlements - 1).coerceAtLeast(0))
            OfflineOutboxKind.INVOICE -> copy(invoices = (invoices - 1).coerceAtLeast(0))
            OfflineOutboxKind.CREDIT -> copy(creditNotes = (creditNotes - 1).coerceAtLeast(0))
            OfflineOutboxKind.RECLAMATION -> copy(reclamations = (reclamations - 1).coerceAtLeast(0))
            OfflineOutboxKind.CREDIT_NOTE_INVOICE -> copy(creditNoteInvoices = (creditNoteInvoices - 1).coerceAtLeast(0))
            OfflineOutboxKind.DELIVERY_INVOICE -> copy(deliveryInvoices = (deliveryInvoices - 1).coerceAtLeast(0))
            OfflineOutboxKind.FISCAL_ECR -> copy(fiscalEcr = (fiscalEcr - 1).coerceAtLeast(0))
        }
    }

    companion object {
        /**
         * All thirteen counts are zero here, so total is 0.
         */
        val ZERO = OfflinePendingCounts()

        /** [map] keys are enum names (e.g. `"GOOD"`). */
        fun fromKindMap(map: Map<String, Int>): OfflinePendingCounts {
            // Lookups are exact and case-sensitive. A missing key gives 0, and keys that match no
            // field are ignored.
            return OfflinePendingCounts(
                goods = map["GOOD"] ?: 0,
                partners = map["PARTNER"] ?: 0,
                favorites = map["FAVORITE"] ?: 0,
                deliveries = map["DELIVERY"] ?: 0,
                sales = map["SALE"] ?: 0,
                storno = map["STORNO"] ?: 0,
                settlements = map["SETTLEMENT"] ?: 0,
                invoices = map["INVOICE"] ?: 0,
                creditNotes = map["CREDIT"] ?: 0,
                reclamations = map["RECLAMATION"] ?: 0,
                deliveryInvoices = map["DELIVERY_INVOICE"] ?: 0,
                creditNoteInvoices = map["CREDIT_NOTE_INVOICE"] ?: 0,
                fiscalEcr = map["FISCAL_ECR"] ?: 0,
            )
        }

        /**
         * Kinds ["SALE", "SALE", "GOOD"] give a map of SALE=2 and GOOD=1, which becomes sales = 2
         * and goods = 1.
         */
        fun fromPendingEntries(entries: List<OfflineOutboxEntity>): OfflinePendingCounts =
            fromKindMap(entries.groupingBy { it.kind }.eachCount())
    }
}
