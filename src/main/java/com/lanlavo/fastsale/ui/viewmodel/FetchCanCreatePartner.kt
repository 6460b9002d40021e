/*
 * Asks the API whether the current user may create a partner; a null body or any thrown error
 * yields true.
 */
package com.lanlavo.fastsale.ui.viewmodel

suspend fun fetchCanCreatePartner(model: OrdersViewModel): Boolean {
    return try {
        val userId = model._newOrderState.value.currentUserId
        val response = model.api.getCanCreatePartner(userId)
        response.body()?.canCreatePartner ?: true
    } catch (e: Throwable) {
        true // по умолчанию разрешаем
    }
}
