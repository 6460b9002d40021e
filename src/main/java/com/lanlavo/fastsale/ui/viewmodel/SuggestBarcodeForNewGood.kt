/*
 * Checks whether a barcode already belongs to a known good and wraps the outcome in a Result. Any
 * exception thrown inside, including the empty-input check and API errors, becomes a failure. In
 * explicit offline mode it first searches loaded and cached items. If no item matches, it calls
 * suggestBarcodeInCatalog with a 12-second limit, and a timeout yields a "not found" response.
 * Otherwise it asks the API directly.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.BarcodeSuggestResponseDTO
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun OrdersViewModel.suggestBarcodeForNewGood(barcode: String): Result<BarcodeSuggestResponseDTO> =
    runCatching {
        val normalized = barcode.trim()
        // Whitespace-only input fails here, before any lookup or network call.
        check(normalized.isNotEmpty()) { "Баркодът е празен." }
        val ctx = appContext
        if (ctx != null && isExplicitOfflineContext(ctx)) {
            val base = ctx ?: error("Няма контекст за офлайн каталог.")
            // Офлайн: търсене в заредените и кешираните артикули (без повторения по id).
            val mergedCatalog = (_newOrderState.value.items + OfflineMasterDataCache.readItems(base))
                .distinctBy { it.id }
            // distinctBy keeps the first occurrence, so an item already in the order state wins
            // over a cached copy with the same id. A null barcode slot never matches.
            val found = mergedCatalog.firstOrNull { item ->
                listOf(item.barcode, item.barcode2, item.barcode3)
                    .any { code -> code?.trim()?.equals(normalized, ignoreCase = true) == true }
            }
            if (found != null) {
                BarcodeSuggestResponseDTO(
                    found = true,
                    id = found.id,
                    suggestedName = found.name,
                    suggestedDeleted = found.deleted,
                    message = if (found.deleted) {
                        "Тази стока съществува с име: ${found.name}, но е скрита."
                    } else {
                        "Тази стока съществува с име: ${found.name}"
                    }
                )
            } else {
                // Иначе: търсене с лимит от 12 s; при изтичане се връща отговор „не е намерена“.
                withTimeoutOrNull(12_000) { suggestBarcodeInCatalog(normalized) }
                    ?: BarcodeSuggestResponseDTO(
                        found = false,
                        id = 0,
                        suggestedName = null,
                        suggestedDeleted = false,
                        message = "Няма достъп до платформите (изтече времето). Въведете име ръчно."
                    )
            }
        } else {
            val response = api.suggestBarcode(normalized)
            // A successful response with a null body is also turned into a failure, using the
            // error body text when there is one.
            if (response.isSuccessful && response.body() != null) {
                response.body()!!
            } else {
                error(response.errorBody()?.string() ?: "Грешка при търсене на баркод.")
            }
        }
    }
