/*
 * Flips an item's favorite status for the selected partner and location, writing only to the local
 * offline repository on the IO dispatcher. It then replaces the partner markers and quantities in
 * state with those the repository returns. If no partner or location is selected, it returns
 * without ever calling onResult.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Добавя или маха артикул от "Любими" за текущо избран клиент. */
@Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod")
internal suspend fun OrdersViewModel.toggleFavoriteForCurrentPartner(item: ItemDTO, onResult: (Boolean, String) -> Unit) {
    try {
        val s = _newOrderState.value
        val request = FavoriteItemRequestDTO(
            partnerId = s.selectedPartner?.id ?: return,
            goodId = item.id,
            locationId = s.selectedLocation?.id ?: return,
            userId = s.currentUserId,
            deviceId = s.currentUserId
        )
        // Маркер 71 означава, че артикулът вече е в „Любими“.
        val currentMarker = s.partnerItemMarkers[item.id] ?: 0
        // A missing marker counts as 0, so an unmarked item is treated as not favorite and gets
        // added.
        val isFav = currentMarker == 71
        val ctx = appContext ?: run {
            onResult(false, "Контекст за запис липсва.")
            return
        }
        val localResult = withContext(Dispatchers.IO) {
            OfflineRepository.get(ctx).toggleLocalFavoriteItem(request, !isFav)
        }
        // onResult fires before the state update below, so the callback still sees the old
        // markers.
        onResult(true, if (isFav) "\"${item.name}\" е премахната от Любими" else "${item.name} - добавена към Любими")
        _newOrderState.value = _newOrderState.value.copy(
            partnerItemMarkers   = localResult.markers,
            partnerItemQuantities = localResult.quantities
        )
    } catch (e: Exception) {
        onResult(false, e.message ?: "Грешка при запис на Любими.")
    }
}
