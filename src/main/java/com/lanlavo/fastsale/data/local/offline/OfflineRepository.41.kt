package com.lanlavo.fastsale.data.local.offline

import android.content.Context
import com.lanlavo.fastsale.util.ManagerPresenceReporter
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Holds the application context, so the singleton never keeps an Activity alive.
 */
class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            // Lock-free fast path. The @Volatile field makes an instance published by another
            // thread visible here.
            INSTANCE?.let { return it }
            return synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Завантажує стоки, партнерів і цінові правила з сервера паралельно.
     */
    suspend fun refreshMasterDataCache(
        onProgress: (OfflineSyncProgress) -> Unit = {}
    ): MasterDataRefreshResult = coroutineScope {
        val steps = listOf(
            "Стоки…",
            "Групи стоки…",
            "Партньори…",
            "Групи партньори…",
            "Ценови правила…"
        )
        val total = steps.size
        var step = 0

        fun emit(stepLabel: String) {
            onProgress(
                OfflineSyncProgress(
                    done = step.coerceAtMost(total),
                    total = total,
                    stepLabel = stepLabel
                )
            )
        }

        // step++ runs before emit's body, so done reads 1..5. All five labels go out as fetches
        // start, not as they finish.
        emit(steps[step++])
        val itemsDeferred = async { fetchItems() }

        emit(steps[step++])
        val itemGroupsDeferred = async { fetchItemGroups() }

        emit(steps[step++])
        val partnersDeferred = async { fetchPartners() }

        emit(steps[step++])
        val partnerGroupsDeferred = async { fetchPartnerGroups() }

        emit(steps[step++])
        val rulesDeferred = async { fetchPriceRules() }

        // If any fetch throws, coroutineScope cancels the rest, and nothing reaches the cache.
        val items = itemsDeferred.await()
        val itemGroups = itemGroupsDeferred.await()
        val partners = partnersDeferred.await()
        val partnerGroups = partnerGroupsDeferred.await()
        val rules = rulesDeferred.await()

        // Один шлюз застосовує всі каталоги разом.
        OfflineMasterDataCache.applyMasterDataRefresh(
            context = context,
            items = items,
            itemGroups = itemGroups,
            partners = partners,
            partnerGroups = partnerGroups,
            priceRules = rules
        )

        val syncObjectId = resolveSyncObjectId(0)
        // Open debts are refreshed only for a positive id, and only after the catalogs are
        // applied.
        if (syncObjectId > 0) {
            refreshOpenDebtsFromServer(syncObjectId)
        }

        // This is the only report that marks the sync as finished.
        onProgress(
            OfflineSyncProgress(
                done = total,
                total = total,
                stepLabel = "Готово.",
                counts = OfflinePendingCounts.ZERO
            )
        )
        ManagerPresenceReporter.reportOfflineSyncActivity(context)

        MasterDataRefreshResult(
            items = items.size,
            partners = partners.size,
            priceRules = rules.size
        )
    }

}
