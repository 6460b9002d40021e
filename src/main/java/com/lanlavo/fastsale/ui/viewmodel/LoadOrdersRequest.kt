/*
 * Loads the document list for one orders report from one of three sources: the in-memory cache,
 * the offline store, or the server merged with the device's own documents. It publishes the list
 * into `_ordersState`. Before writing state, most steps check that `generation` still equals
 * `ordersLoadGenerationByKind` for the report kind, so a load that has been overtaken returns
 * without effect. Lists that are built are stored in `reportsDocumentsCache` under kind, filter
 * and object id. The raw server list is also saved to `OfflineMasterDataCache` under
 * `offlineCacheKind`, which is where the explicit-offline path reads it back from.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.util.OfflineConnectionMode
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * Обединена извикваща заявка към сървъра/офлайн за един вид отчет (отчети „Заявки”).
 * Резултатите се записват към `_ordersState` и `reportsDocumentsCache` по generation,
 * за да не презаписват по-новия вариант от паралелни обаждания.
 */
internal suspend fun OrdersViewModel.loadOrdersRequest(
    context: Context,
    reportKind: OrdersViewModel.ReportsLoadKind,
    userRealTimeFilter: OrdersUserRealTimeFilter,
    forceRefresh: Boolean,
    metaKind: String,
    operationType: Int,
    generation: Int
) {
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // A stored id of zero or below, including the missing-key default of -1, becomes -1, so all of
    // these share one cache key.
    val finalObjectId = prefs.getInt("object_id", -1).takeIf { it > 0 } ?: -1

    val cacheKey = OrdersViewModel.ReportsCacheKey(
        reportKind = reportKind,
        userRealTimeFilter = userRealTimeFilter,
        objectId = finalObjectId
    )
    // A cached entry is shown without any I/O, but only while this call's generation is current;
    // otherwise the function returns and leaves state as it was.
    if (!forceRefresh) {
        reportsDocumentsCache[cacheKey]?.let { entry ->
            if (ordersLoadGenerationByKind[reportKind] != generation) return
            val docs = entry.documents
            // The saleMeta map is keyed by the pair (operationType, documentNumber); if two
            // documents share a pair, `associateBy` keeps the later one in the list.
            _ordersState.value = _ordersState.value.copy(
                false,
                emptyMap(),
                docs.associateBy { it.operationType to it.documentNumber },
                docs,
                errorMessage = null,
                reportMetaKind = metaKind,
                reportOperationType = operationType,
                userRealTimeFilter = userRealTimeFilter
            )
            return
        }
    }

    // Earlier documents stay visible during loading only when meta kind, operation type and filter
    // all match. Switching to another report starts from empty lists, so rows from one report
    // never sit under another report's header.
    val curSt = _ordersState.value
    val sameReportSlot = curSt.reportMetaKind == metaKind &&
        curSt.reportOperationType == operationType &&
        curSt.userRealTimeFilter == userRealTimeFilter
    val initialReportDocs = if (sameReportSlot) curSt.reportDocuments else emptyList()
    val initialSaleMeta = if (sameReportSlot) curSt.saleMetaByDocument else emptyMap()

    _ordersState.value = _ordersState.value.copy(
        true,
        emptyMap(),
        initialSaleMeta,
        initialReportDocs,
        errorMessage = null,
        reportMetaKind = metaKind,
        reportOperationType = operationType,
        userRealTimeFilter = userRealTimeFilter
    )
    try {
        // Explicit offline mode makes no server call; the result is the kept server list plus
        // local documents, merged as in the online path.
        if (OfflineConnectionMode.isExplicitOffline(context)) {
            if (ordersLoadGenerationByKind[reportKind] != generation) return
            val localDocs = OfflineRepository.get(context).localReportDocuments(
                reportKind,
                userRealTimeFilter,
                finalObjectId
            )
            // The manager's list kept by the last online load or full sync, within the period,
            // stands for the server's part; the device's own documents join it as they do online.
            val (keptFrom, keptTo) = OrdersUserRealTimeFilter.sqlRange(userRealTimeFilter)
            val keptDocs = OfflineMasterDataCache.readReportsCache(context, reportKind.offlineCacheKind).filter {
                // The 'T' is replaced with a space so the string comparison lines up with the
                // `sqlRange` bounds: the lower bound is inclusive, the upper exclusive, and a null
                // bound is open. A null time becomes the empty string, which sorts below any
                // non-empty lower bound, so such documents are dropped whenever a lower bound is
                // set.
                val rt = it.userRealTime?.replace('T', ' ').orEmpty()
                (keptFrom == null || rt >= keptFrom) && (keptTo == null || rt < keptTo)
            }
            val docs = mergeServerAndLocalReportDocuments(keptDocs, localDocs)
            reportsDocumentsCache[cacheKey] = OrdersViewModel.ReportsCacheEntry(docs)
            _ordersState.value = _ordersState.value.copy(
                isLoading = false,
                saleMetaByDocument = docs.associateBy { it.operationType to it.documentNumber },
                reportDocuments = docs,
                reportMetaKind = metaKind,
                reportOperationType = operationType,
                userRealTimeFilter = userRealTimeFilter
            )
            return
        }
        // A missing `user_id` defaults to 1; a stored value of zero or below is sent to the API as
        // null.
        val userId = prefs.getInt("user_id", 1).takeIf { it > 0 }
        val (rtFromStr, rtToStr) = OrdersUserRealTimeFilter.sqlRange(userRealTimeFilter)
        val response = getApi().getSaleDocumentsMeta(
            finalObjectId,
            userId,
            rtFromStr,
            rtToStr,
            document_type_code = metaKind
        )
        // Checked again after the network call, because a newer load of the same kind may have
        // started while this one was suspended.
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        if (response.isSuccessful) {
            val serverDocs = response.body() ?: emptyList()
            // Kept for the offline report of the same kind.
            OfflineMasterDataCache.saveReportsCache(context, reportKind.offlineCacheKind, serverDocs)
            // A failure reading local documents is swallowed to an empty list, so a successful
            // server response is still shown.
            val localDocs = runCatching {
                OfflineRepository.get(context).localReportDocuments(
                    reportKind = reportKind,
                    userRealTimeFilter = userRealTimeFilter,
                    objectId = finalObjectId
                )
            }.getOrDefault(emptyList())
            val docs = mergeServerAndLocalReportDocuments(serverDocs, localDocs)
            reportsDocumentsCache[cacheKey] = OrdersViewModel.ReportsCacheEntry(docs)
            val saleMeta = docs.associateBy { it.operationType to it.documentNumber }
            // State is gated once more after the local read and the merge, although the cache
            // entry above is already written by this point.
            if (ordersLoadGenerationByKind[reportKind] != generation) return
            _ordersState.value = _ordersState.value.copy(
                isLoading = false,
                saleMetaByDocument = saleMeta,
                reportDocuments = docs,
                reportMetaKind = metaKind,
                reportOperationType = operationType,
                userRealTimeFilter = userRealTimeFilter
            )
        } else {
            // On an HTTP error, any local documents are shown as the whole report and no error is
            // shown; only when there are none is the status code reported.
            val localDocs = runCatching {
                OfflineRepository.get(context).localReportDocuments(
                    reportKind = reportKind,
                    userRealTimeFilter = userRealTimeFilter,
                    objectId = finalObjectId
                )
            }.getOrDefault(emptyList())
            if (localDocs.isNotEmpty()) {
                val docs = mergeServerAndLocalReportDocuments(emptyList(), localDocs)
                reportsDocumentsCache[cacheKey] = OrdersViewModel.ReportsCacheEntry(docs)
                _ordersState.value = _ordersState.value.copy(
                    isLoading = false,
                    errorMessage = null,
                    saleMetaByDocument = docs.associateBy { it.operationType to it.documentNumber },
                    reportDocuments = docs,
                    reportMetaKind = metaKind,
                    reportOperationType = operationType,
                    userRealTimeFilter = userRealTimeFilter
                )
            } else {
                // `reportDocuments` and `saleMetaByDocument` keep what the loading step set:
                // either the earlier same-slot lists or empty ones.
                _ordersState.value = _ordersState.value.copy(
                    isLoading = false,
                    errorMessage = "HTTP грешка: ${response.code()} ${response.message()}",
                    reportMetaKind = metaKind,
                    reportOperationType = operationType,
                    userRealTimeFilter = userRealTimeFilter
                )
            }
        }
    } catch (e: ConnectException) {
        // Each catch re-checks generation so an overtaken load cannot overwrite the newer load's
        // state with its error.
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        _ordersState.value = _ordersState.value.copy(
            isLoading = false,
            errorMessage = "Няма връзка: ${e.message}",
            reportMetaKind = metaKind,
            reportOperationType = operationType,
            userRealTimeFilter = userRealTimeFilter
        )
    } catch (e: SocketTimeoutException) {
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        _ordersState.value = _ordersState.value.copy(
            isLoading = false,
            errorMessage = "Timeout - сървърът не отговаря",
            reportMetaKind = metaKind,
            reportOperationType = operationType,
            userRealTimeFilter = userRealTimeFilter
        )
    } catch (e: Exception) {
        // Any other exception is shown by its class simple name followed by its message.
        if (ordersLoadGenerationByKind[reportKind] != generation) return
        _ordersState.value = _ordersState.value.copy(
            isLoading = false,
            errorMessage = "${e.javaClass.simpleName}: ${e.message}",
            reportMetaKind = metaKind,
            reportOperationType = operationType,
            userRealTimeFilter = userRealTimeFilter
        )
    }
}

/** The name OfflineMasterDataCache keeps the manager's list of this report under. */
internal val OrdersViewModel.ReportsLoadKind.offlineCacheKind: String
    get() = when (this) {
        // These strings are the storage names inside `OfflineMasterDataCache`. Changing one means
        // lists saved under the old name are no longer read. `CREDIT_NOTE` is stored as "credit".
        OrdersViewModel.ReportsLoadKind.SALES -> "sales"
        OrdersViewModel.ReportsLoadKind.DELIVERIES -> "deliveries"
        OrdersViewModel.ReportsLoadKind.STORNO -> "storno"
        OrdersViewModel.ReportsLoadKind.RECLAMATION -> "reclamation"
        OrdersViewModel.ReportsLoadKind.CREDIT_NOTE -> "credit"
    }
