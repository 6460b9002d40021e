/*
 * Saves a new good and adds it to the goods of the document being entered. In explicit offline
 * mode it is queued locally. Otherwise it is posted to the API, and a failed or empty reply
 * becomes an error. The callback receives either the new item or an error message.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.model.CreateGoodRequestDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Нова стока от избора на стока: онлайн се записва в Мениджъра, офлайн влиза в опашката за
 * качване с локален код; и в двата случая се добавя към номенклатурата на документа.
 */
internal fun OrdersViewModel.createNewGood(
    context: Context,
    body: CreateGoodRequestDTO,
    onResult: (String?, ItemDTO?) -> Unit,
) {
    // The application context is used so the coroutine does not keep a screen alive.
    val ctx = context.applicationContext
    bindContext(ctx)
    viewModelScope.launch {
        // Work runs on the IO dispatcher; runCatching turns any exception from either branch into
        // a failed result.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                if (isExplicitOfflineContext(ctx)) {
                    OfflineRepository.get(ctx).enqueueLocalGood(body)
                } else {
                    val r = api.createGood(body)
                    val created = r.body()?.item
                    // A reply without an item counts as a failure even when the status is
                    // successful; the message is the non-blank error body if there is one,
                    // otherwise the HTTP code.
                    if (!r.isSuccessful || created == null) {
                        error(r.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "Грешка ${r.code()} при запис на стока.")
                    }
                    created
                }
            }
        }
        // Back on the view model scope, the item is appended to the loaded goods before the
        // callback runs, so the caller already sees it in the state.
        result.onSuccess { item ->
            _newOrderState.value = _newOrderState.value.copy(items = _newOrderState.value.items + item)
            onResult(null, item)
        }.onFailure { onResult(it.message ?: "Грешка при запис на стока.", null) }
    }
}
