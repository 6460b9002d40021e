/*
 * Adapts buildRevisionNewLotDraftFromPurchaseFields to a plain eight-argument function type, so
 * callers can hold it as a value. It keeps no state and passes every argument through in the same
 * order.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.ui.text.input.TextFieldValue

internal object BuildRevisionNewLotDraftFunction :
    (Int, String, Double?, String, TextFieldValue, TextFieldValue, String, String) -> RevisionNewLotDraft {
    /**
     * Price and quantity arrive as TextFieldValue, the editable field contents, while the other
     * strings are passed raw, and no parsing happens here.
     */
    override fun invoke(
        itemId: Int,
        supplier: String,
        markupPercent: Double?,
        pdzExpireDate: String,
        price: TextFieldValue,
        quantity: TextFieldValue,
        lotWarehouseSap: String,
        lotBatch: String,
    ): RevisionNewLotDraft =
        buildRevisionNewLotDraftFromPurchaseFields(
            itemId,
            supplier,
            markupPercent,
            pdzExpireDate,
            price,
            quantity,
            lotWarehouseSap,
            lotBatch,
        )
}
