package com.lanlavo.fastsale.util

/** Сценарий след Сторно на задължение. */
enum class StornoPostSettlementScenario {
    /**
     * Fallback when there is no linked sale, or the sale has neither an invoice nor a fiscal bon.
     */
    COMPLAINT_PROTOCOL_ONLY,
    STORNO_FISCAL_OR_COMPLAINT,
    CREDIT_NOTE_THERMAL,
    STORNO_FISCAL_WITH_CREDIT_NOTE
}
