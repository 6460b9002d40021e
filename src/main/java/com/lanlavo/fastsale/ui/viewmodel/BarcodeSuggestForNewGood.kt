/*
 * Asks model.api for a barcode suggestion for bc and returns the parsed body, or throws when there
 * is none.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.BarcodeSuggestResponseDTO

class BarcodeSuggestForNewGood(
    private val model: OrdersViewModel,
    private val bc: String
) {
    suspend fun execute(): BarcodeSuggestResponseDTO {
        val resp = model.api.suggestBarcode(bc)
        if (!resp.isSuccessful || resp.body() == null) {
            // A failed call or empty body throws, with the server's error text or a fixed fallback
            // message.
            val err = resp.errorBody()?.string() ?: "Грешка при търсене на баркод."
            throw IllegalStateException(err)
        }
        return resp.body()!!
    }
}
