/*
 * Looks up a partner through the API using the trimmed query, and reports every outcome only
 * through the done callback as a success flag, a user-facing message and the lookup data.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastsale.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

private suspend fun lookupSettlementPartner(
    query: String,
    done: (Boolean, String, PartnerLookupInfoDTO?) -> Unit,
    explicitOffline: Boolean,
    ordersViewModel: OrdersViewModel,
    ctx: android.content.Context,
    api: MicroinvestApiService
) {
    val offlineMsg =
        "В момента няма достъп до мениджъра, записа е невъзможен."
    val q = query.trim()
    if (q.isBlank()) {
        done(false, "Въведете Bulstat, ДДС номер или име.", null)
        return
    }
    // The reachability check runs only when explicitOffline is true. Otherwise the request is
    // always attempted, and any failure shows the exception's own text.
    if (explicitOffline && !ordersViewModel.isManagerNetworkReachable(ctx)) {
        done(false, offlineMsg, null)
        return
    }
    try {
        val response = api.lookupPartner(PartnerLookupRequestDTO(q))
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            done(false, "Грешка ${response.code()} при справка.", null)
            return
        }
        // Success needs ok, found and a non-null lookup all at once. body.lookup is passed on even
        // when found is false, so done can get data together with false.
        val found = body.ok && body.found && body.lookup != null
        val msg = when {
            found -> "Намерен е клиент."
            body.message.isNullOrBlank().not() -> body.message
            else -> "Клиентът не е намерен."
        }
        done(found, msg, body.lookup)
    } catch (e: Exception) {
        val msg = if (explicitOffline) offlineMsg else (e.message ?: "Грешка при връзка.")
        done(false, msg, null)
    }
}
