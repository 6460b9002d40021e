/*
 * Fetches image URLs for an item's code through the API and writes them into caller-owned Compose
 * state, raising a loading flag for the duration of the request.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.network.RetrofitClient

internal suspend fun loadDescriptionImages(
    d: ItemDTO,
    descriptionImageUrls: MutableState<List<String>>,
    descriptionImagesLoading: MutableState<Boolean>
) {
    val code = d.code?.trim().orEmpty()
    // A null or blank code clears the list and flag without any request.
    if (code.isEmpty()) {
        descriptionImageUrls.value = emptyList()
        descriptionImagesLoading.value = false
        return
    }
    descriptionImagesLoading.value = true
    // A thrown error, a failed response or a null body all give an empty list, so the flag is
    // reset afterwards.
    val urls = runCatching {
        val resp = RetrofitClient.apiService.getItemImages(code)
        if (resp.isSuccessful) resp.body().orEmpty() else emptyList()
    }.getOrElse { emptyList() }
    descriptionImageUrls.value = urls
    descriptionImagesLoading.value = false
}
