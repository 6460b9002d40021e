package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.coroutineScope

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile private var instance: OfflineRepository? = null
        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each creating an
                // instance. Only the application context is kept, never the caller's.
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Збірка з кількох API.
     */
    private suspend fun downloadSyncPackLegacyFallback(
        objectId: Int,
        userId: Int,
        onProgress: ((OfflineSyncProgress) -> Unit)?
    ): OfflineSyncPackDTO = coroutineScope {
        // Labels are read by index below. Reordering or inserting entries changes which label each
        // call reports, and total follows the list size.
        val steps = listOf(
            "Стоки…",
            "Групи стоки…",
            "Партньори…",
            "Групи партньори…",
            "Обекти…",
            "Групи обекти…",
            "Потребители…",
            "Групи потребители…",
            "Склад…",
            "Ценови правила…",
            "Заявки за доставка…",
            "Клиентски поръчки…",
            "Номерация…"
        )
        val total = steps.size
        var i = 0
        // Progress reports the index before incrementing, so steps show 0 to 12 of 13. No tick
        // ever reports 13 of 13.
        fun tick(label: String) {
            onProgress?.invoke(OfflineSyncProgress(i, total, "Legacy sync: $label"))
            i++
        }
        // The window runs from six days ago through tomorrow. On the 10th that is the 4th to the
        // 11th, which matches operationsWindowDays = 7 below.
        val from = LocalDate.now().minusDays(6).format(DateTimeFormatter.ISO_LOCAL_DATE)
        val to = LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE)

        tick(steps[0])
        val items = requireBody(getApi().getItems(limit = 20000))

        tick(steps[1])
        val itemsGroups = requireBody(getApi().getItemsGroups())

        tick(steps[2])
        val partners = requireBody(getApi().getPartners(limit = 50000))

        tick(steps[3])
        val partnersGroups = requireBody(getApi().getPartnersGroups())

        tick(steps[4])
        val locations = requireBody(getApi().getLocations())

        tick(steps[5])
        val locationsGroups = requireBody(getApi().getLocationGroups())

        tick(steps[6])
        val usersList = requireBody(getApi().getUsers())

        tick(steps[7])
        val usersGroups = requireBody(getApi().getUserGroups())

        tick(steps[8])
        val storeMap = requireBody(getApi().getStore(objectId = objectId, limit = 50000))

        tick(steps[9])
        // Unlike the other steps, price rules skip requireBody. A missing body yields an empty
        // rule list instead of going through that check.
        val pricingDto = getApi().getActivePriceRules().body()
        val pricing = (pricingDto?.rules ?: emptyList()).map { r ->
            OfflinePriceRuleDTO(
                id = r.id,
                name = r.name,
                formula = r.formula,
                priority = r.priority
            )
        }

        tick(steps[10])
        val deliveryOrders = requireBody(
            getApi().getOperations(
                type = 12,
                from = from,
                to = to,
                objectId = objectId,
                pageSize = 5000
            )
        )

        tick(steps[11])
        val customerOrders = requireBody(
            getApi().getOperations(
                type = 19,
                from = from,
                to = to,
                objectId = objectId,
                pageSize = 5000
            )
        )

        tick(steps[12])
        val acctCounters = computeAcctCountersFallback(objectId = objectId)

        // Any failure here, thrown or unsuccessful, gives an empty debt list, so the pack is still
        // built. This call and the currency lookup report no progress tick.
        val openDebtsFallback = runCatching {
            val rr = getApi().getOfflineOpenDebts(objectId = objectId, merchantId = null)
            if (rr.isSuccessful) rr.body().orEmpty() else emptyList()
        }.getOrDefault(emptyList())

        // Базовата валута; при празна стойност се ползва EUR.
        val tenantCurrency = runCatching {
            val cr = getApi().getBaseCurrency()
            if (cr.isSuccessful) cr.body()?.currency?.trim().orEmpty() else ""
        }.getOrDefault("")
        val currencyCode = if (tenantCurrency.isNotBlank()) tenantCurrency else "EUR"

        // Falls back to 0 when no work mode has been saved.
        val mode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getInt("work_mode", 0)

        val generatedAt = Instant.now().toString()
        OfflineSyncPackDTO(
            packFormat = true,
            generatedAtUtc = generatedAt,
            objectId = objectId,
            sinceUtcTicks = 0L,
            workMode = mode,
            acctCountersToApply = acctCounters,
            items = items,
            itemsGroups = itemsGroups,
            partners = partners,
            partnersGroups = partnersGroups,
            locations = locations,
            locationsGroups = locationsGroups,
            users = usersList,
            usersGroups = usersGroups,
            store = storeMap,
            pricingRules = pricing,
            deliveryOrders = deliveryOrders,
            customerOrders = customerOrders,
            operationsWindowDays = 7,
            currencyCode = currencyCode,
            openDebtsByMerchant = openDebtsFallback
        )
    }
}
