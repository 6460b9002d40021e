package com.lanlavo.fastsale.util

import com.lanlavo.fastsale.data.model.CreateOperationDTO
import java.math.BigDecimal
import java.math.RoundingMode

/** Суми на документ от редовете, които се изпращат към Мениджъра. */
object OperationDocumentTotals {

    /** Half-up to 2 decimals: 1.005 gives 1.01, -1.005 gives -1.01. */
    fun roundMoney(value: Double): Double =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()

    /**
     * Сума на документа: количество × цена, намалена с отстъпката в проценти; доставката (типове 1
     * и 42) е по доставната цена. When prices are without VAT, each line gets its good's VAT rate on
     * top. Each line is rounded, then the sum.
     */
    fun totalFromSubmitRows(
        rows: List<CreateOperationDTO>,
        vatIncludedInPrice: Boolean,
        vatRateForGoodId: (Int) -> Double,
    ): Double {
        val total = rows.sumOf { row ->
            val price = if (row.operationType == 1 || row.operationType == 42) row.priceIn else row.priceOut
            val net = row.qtty * price * (1.0 - row.discount / 100.0)
            val gross = if (vatIncludedInPrice) net else net * (1.0 + vatRateForGoodId(row.goodId) / 100.0)
            roundMoney(gross)
        }
        return roundMoney(total)
    }
}
