/*
 * Keeps the offline side of the sales app in a Room database and several local caches. When a
 * document is written without a connection, it is queued in an outbox under a number taken from a
 * per-operation-type counter, and local stock, open debts and favorites change at once so the
 * screens reflect it. uploadPending later sends the queued entries in DAO order and stops at the
 * first failure. As server ids and numbers come back, it rewrites local partner, good, lot and
 * document references in the entries still waiting. downloadSyncPack replaces master data,
 * counters and debts from a server pack and replays unsent entries on top, and runFullSync chains
 * upload, download and a mandatory sync log entry. Local reports are built from unsent outbox
 * entries plus cached master data, and allocationMutex serializes every counter change.
 */
package com.lanlavo.fastsale.data.local.offline

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastsale.data.model.ApplicationLogInsertRequestDTO
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateGoodRequestDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.ExpiringLotReportRowDTO
import com.lanlavo.fastsale.data.model.ExpiringLotsReportDTO
import com.lanlavo.fastsale.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastsale.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.LocalOpenDebt
import com.lanlavo.fastsale.data.model.MobileSyncAcctRangeDTO
import com.lanlavo.fastsale.data.model.MobileSyncLogRequestDTO
import com.lanlavo.fastsale.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastsale.data.model.OfflineCreditNoteInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupOutboxItemDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRequestDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRestoredEntryDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupSyncMetaDTO
import com.lanlavo.fastsale.data.model.OfflineDiscardCascadedDTO
import com.lanlavo.fastsale.data.model.OfflineDiscardLineDTO
import com.lanlavo.fastsale.data.model.OfflineDiscardLogRequestDTO
import com.lanlavo.fastsale.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineGoodOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineInvoiceOutboxPayload
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastsale.data.model.OfflinePriceRuleDTO
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.RecapitulationReportDTO
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.SessionSettlementEntry
import com.lanlavo.fastsale.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastsale.data.model.StockReportDTO
import com.lanlavo.fastsale.data.model.StockReportRowDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.data.model.UninvoicedSaleDTO
import com.lanlavo.fastsale.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastsale.data.model.isInvoiced
import com.lanlavo.fastsale.data.model.toPartnerItemMarkerMaps
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.sync.OfflineBackupScheduler
import com.lanlavo.fastsale.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.offlineCacheKind
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentDirectionFilter
import com.lanlavo.fastsale.ui.viewmodel.SettlementPaymentMethodFilter
import com.lanlavo.fastsale.util.DetailedOpsLog
import com.lanlavo.fastsale.util.FiscalUnpAllocator
import com.lanlavo.fastsale.util.FiscalUnpLocalStore
import com.lanlavo.fastsale.util.ManagerPresenceReporter
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.fastsale.util.OperationDocumentTotals
import com.lanlavo.fastsale.util.StoreQuantityRules
import com.lanlavo.fastsale.util.TransferRequestSuggestMerge
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.withSign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response

/**
 * Only the application context is ever stored, because the constructor is private and get passes
 * context.applicationContext; that is why the static-field lint warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
class OfflineRepository private constructor(private val context: Context) {

    /**
     * Set by downloadSyncPack: false at the start of each download, and true when the server
     * answered 404 for the sync pack and the data was assembled from separate list endpoints
     * instead.
     */
    var lastDownloadUsedLegacyFallback: Boolean = false
        private set
    /**
     * Room database that holds the outbox, the numbering counters and the sync meta row; dao below
     * is the only handle the repository uses to reach it.
     */
    private val db: OfflineRoomDatabase = OfflineRoomDatabase.get(context)
    internal val dao: OfflineDao = db.offlineDao()
    private val gson = Gson()
    /**
     * Serializes number allocation and counter advancement so two concurrent allocations cannot
     * read the same nextAcct. A kotlinx Mutex is not reentrant, so code holding it must not call
     * allocateClientAcct or advanceAcctCounterAfterServerAcct again.
     */
    private val allocationMutex = Mutex()
    /**
     * Read through the getter on every access, so calls follow whatever
     * RetrofitClient.syncApiService returns at that moment rather than an instance captured at
     * construction.
     */
    internal val api: MicroinvestApiService
        get() = RetrofitClient.syncApiService

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        private const val OPEN_DEBT_EPSILON = 0.01
        const val OPEN_DEBT_SUM_EPSILON = 0.01
        /**
         * Key in the offline_sync_prefs file. Once allowSyncWithNumberGaps sets it, it stays true,
         * and every later invoice or credit-note upload sends it as allowOfflineNumberGaps.
         */
        private const val PREF_ALLOW_NUMBER_GAPS = "allow_offline_number_gaps"
        private const val PREF_OFFLINE_SYNC = "offline_sync_prefs"

        /**
         * Kind names as stored in OfflineOutboxEntity.kind. Entries are parsed back with
         * OfflineOutboxKind.valueOf elsewhere, so these strings must equal the enum names.
         */
        const val KIND_PARTNER = "PARTNER"
        const val KIND_INVOICE = "INVOICE"
        const val KIND_CREDIT_NOTE_INVOICE = "CREDIT_NOTE_INVOICE"
        const val KIND_SETTLEMENT = "SETTLEMENT"
        const val KIND_DELIVERY_INVOICE = "DELIVERY_INVOICE"

        /**
         * Status of entries the server accepted; the other statuses this class checks for are
         * PENDING and ERROR.
         */
        private const val STATUS_SENT = "SENT"

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads that both saw null from building
         * two repositories.
         */
        fun get(context: Context): OfflineRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Raw count from the DAO's pending query; unlike pendingCountsByKind it does not reclassify
     * legacy entries first.
     */
    suspend fun pendingCount(): Int = dao.pendingOutboxCount()

    /**
     * Reclassification runs first, so the per-kind counts shown to the user list legacy type 27
     * entries under RECLAMATION rather than CREDIT.
     */
    suspend fun pendingCountsByKind(): OfflinePendingCounts {
        reclassifyLegacyReclamationOutbox()
        return OfflinePendingCounts.fromKindMap(
            dao.pendingCountsByKindRaw().associate { it.kind to it.count }
        )
    }

    /** Записи CREDIT с типом операции 27 без накладной возврата переводим в RECLAMATION. */
    private suspend fun reclassifyLegacyReclamationOutbox() {
        // Keys (operation type, document number) of every credit note that has a
        // CREDIT_NOTE_INVOICE outbox entry; a CREDIT entry with one of these keys really is a
        // credit note and keeps its kind.
        val creditNoteKeys = mutableSetOf<Pair<Int, Int>>()
        // Payloads that Gson reads as null are skipped; a malformed payload makes fromJson throw,
        // and nothing here catches it.
        dao.outboxByKinds(listOf("CREDIT_NOTE_INVOICE")).forEach { entity ->
            val payload = gson.fromJson(
                entity.payloadJson,
                OfflineCreditNoteInvoiceOutboxPayload::class.java
            ) ?: return@forEach
            val note = payload.request.creditNote
            creditNoteKeys.add(note.operationType to note.documentNumber)
        }
        // Only unsent CREDIT entries are candidates, so entries already accepted by the server
        // keep their kind.
        dao.outboxByKinds(listOf("CREDIT"))
            .filter {
                it.status == "PENDING" ||
                    it.status == "ERROR"
            }
            .forEach { entity ->
                val dto = parseOperationRows(entity.payloadJson)?.firstOrNull()
                    ?: return@forEach
                // The document number comes from the entry's clientAcct when positive, else from
                // requestedAcct of the first payload row; an entry with neither is left alone.
                val documentNumber = entity.clientAcct.takeIf { it > 0 } ?: dto.requestedAcct ?: return@forEach
                // The operation type likewise comes from the entry when positive, else from the
                // first row.
                val operationType = entity.operationType.takeIf { it > 0 } ?: dto.operationType
                // Example: a CREDIT entry of type 27 with number 15 and no credit-note invoice for
                // (27, 15) becomes RECLAMATION; if such an invoice is queued, it stays CREDIT; a
                // type 34 entry is never touched.
                if (operationType != 27) return@forEach
                if (creditNoteKeys.contains(operationType to documentNumber)) return@forEach
                // Only the kind column changes; payload, status and number are kept, so the entry
                // uploads exactly as before.
                dao.updateOutboxKind(entity.id, "RECLAMATION")
            }
    }

    suspend fun outboxErrorCount(): Int = dao.outboxErrorCount()

    /**
     * Each ERROR entry is turned into a display item with its kind and document labels and an
     * explained error text.
     */
    suspend fun loadOutboxErrorItems(): List<OfflineSyncErrorItem> =
        dao.outboxErrors().map { OfflineSyncErrorMessage.toDisplayItem(it, gson) }

    /**
     * Hands the entry back to the DAO for another attempt; nothing is sent here, the upload
     * happens on the next uploadPending run.
     */
    suspend fun retryOutboxError(id: Long) {
        dao.retryOutboxEntry(id)
    }

    /** Сброс ошибок счётчиков: загрузка счётчиков с сервера и повтор ошибочных записей очереди. */
    suspend fun repairAllNumberingErrors(userId: Int = 0): Pair<Int, Boolean> {
        // When the counters could not be refreshed, this returns (0, false) without touching the
        // queue, so failed entries are retried only after numbering has been aligned with the
        // server.
        val counters = syncAllCountersFromServer(userId)
        if (!counters) return 0 to false
        // Every ERROR entry is retried here, numbering errors or not, and the number of retried
        // entries is returned together with true.
        var retried = 0
        dao.outboxErrors().forEach { entity ->
            dao.retryOutboxEntry(entity.id)
            retried++
        }
        return retried to true
    }

    /**
     * Разрешает синхронизацию с пропусками нумерации и повторяет записи очереди
     * с ошибкой разрыва нумерации.
     */
    suspend fun allowSyncWithNumberGaps(): Int {
        // apply() writes to disk asynchronously, but SharedPreferences updates its in-memory value
        // at once, so isAllowOfflineNumberGapsEnabled sees true immediately.
        offlineSyncPrefs().edit().putBoolean(PREF_ALLOW_NUMBER_GAPS, true).apply()
        var retried = 0
        dao.outboxErrors().forEach { entity ->
            val kind = runCatching { OfflineOutboxKind.valueOf(entity.kind) }.getOrDefault(OfflineOutboxKind.SALE)
            // Only entries whose last error is an invoice numbering-gap error for their kind are
            // retried; all other errors stay as they are.
            if (OfflineSyncErrorMessage.isInvoiceGapSyncError(entity.lastError, kind)) {
                dao.retryOutboxEntry(entity.id)
                retried++
            }
        }
        return retried
    }

    fun isAllowOfflineNumberGapsEnabled(): Boolean =
        offlineSyncPrefs().getBoolean(PREF_ALLOW_NUMBER_GAPS, false)

    private fun offlineSyncPrefs(): SharedPreferences =
        context.getSharedPreferences(PREF_OFFLINE_SYNC, Context.MODE_PRIVATE)

    /**
     * Pulls current counters from the server and applies them locally.
     */
    suspend fun syncAllCountersFromServer(userId: Int): Boolean {
        // Object and user fall back to the ids saved in app_settings when no positive value is
        // given; if either is still missing, this returns false without a request.
        val objectId = resolveSyncObjectId(0)
        val resolvedUserId = resolveSyncUserId(userId)
        if (objectId <= 0 || resolvedUserId <= 0) return false
        val resp = api.getOfflineAcctCounters(objectId, resolvedUserId)
        if (!resp.isSuccessful) return false
        val body = resp.body() ?: return false
        // An unsuccessful answer, a null body, ok = false or an empty counter list all count as
        // failure, so local counters are never overwritten by an empty answer.
        if (!body.ok || body.acctCounters.isEmpty()) return false
        applyAlignedServerCounters(objectId, body.acctCounters, body.numberByObject)
        return true
    }

    /**
     * Removes one outbox entry for good, after trying to record it on the server; a missing id
     * does nothing.
     */
    suspend fun discardOutboxError(id: Long) {
        val entry = dao.getOutboxEntry(id) ?: return
        // Unsent settlements that pay this document are collected so they are deleted with it and
        // listed in the discard log as cascaded entries.
        val cascaded = collectPendingSettlementsForOperation(
            entry.operationType, entry.clientAcct
        )
        // The log post runs before any deletion so the payload is still available; a failure is
        // only logged and the entry is deleted anyway.
        try {
            postDiscardLogBestEffort(entry, cascaded)
        } catch (e: Throwable) {
            Log.w("OfflineDiscard", "discard-log failed: ${e.message}")
        }
        dao.deleteOutboxEntry(id)
        // Dependent settlements are deleted one by one after the main entry.
        for (s in cascaded) dao.deleteOutboxEntry(s.id)
    }

    private suspend fun collectPendingSettlementsForOperation(
        operationType: Int, documentNumber: Int
    ): List<OfflineOutboxEntity> {
        // Settlements name documents only by positive type and number, so an entry without both
        // has nothing to cascade.
        if (operationType <= 0 || documentNumber <= 0) return emptyList()
        val out = mutableListOf<OfflineOutboxEntity>()
        // Scans every SETTLEMENT entry the DAO returns and keeps only those still PENDING or
        // ERROR.
        for (entry in dao.outboxByKinds(listOf("SETTLEMENT"))) {
            if (entry.status != "PENDING" &&
                entry.status != "ERROR") continue
            val payload = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)
                ?: continue
            // A settlement is cascaded as a whole as soon as any one of its documents matches,
            // even when it also pays other documents.
            val touches = payload.documents.any {
                it.operationType == operationType && it.documentNumber == documentNumber
            }
            if (touches) out.add(entry)
        }
        return out
    }

    /** Best-effort: отправляет серверный журнал удаления до трёх попыток с паузой; неудача только логируется. */
    private suspend fun postDiscardLogBestEffort(
        entry: OfflineOutboxEntity,
        cascaded: List<OfflineOutboxEntity> = emptyList()
    ) {
        // Unknown kind names fall back to SALE, the same default used when errors are listed.
        val kind = runCatching {
            OfflineOutboxKind.valueOf(entry.kind)
        }.getOrDefault(OfflineOutboxKind.SALE)
        val item = OfflineSyncErrorMessage.toDisplayItem(entry, gson)
        val truncatedError = OfflineSyncErrorMessage.explain(entry.lastError)
        // Client identity comes from app_settings; blank strings are sent as null rather than
        // empty text.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val clientUserId = prefs.getInt("user_id", 0)
        val objectId = prefs.getInt("object_id", 0)
        val userName = prefs.getString("user_name", "")?.trim().orEmpty()
        val resolvedObjectName = prefs.getString("object_name", "")?.trim().orEmpty()
        val resolvedDeviceId = prefs.getString("device_id", "")?.trim().orEmpty()
        val rawDeviceName = prefs.getString("device_name", "")?.trim().orEmpty()
        // A blank device name falls back to the user name.
        val resolvedDeviceName = rawDeviceName.ifBlank { userName }
        val opRows = parseOperationRows(entry.payloadJson) ?: emptyList()
        val firstRow = opRows.firstOrNull()
        val partnerId = firstRow?.partnerId
        val partnerName = resolvePartnerName(partnerId)
        // If the item cache cannot be read, the lines are built without catalog names instead of
        // failing the log.
        val goodsById = runCatching {
            OfflineMasterDataCache.readItems(context).associateBy { it.id }
        }.getOrDefault(emptyMap())
        val discardLines = buildDiscardLines(entry, kind, opRows, goodsById)
        // When no object is saved in the settings, the first payload row's objectId is used, or 0
        // without rows. The cascaded entries are sent with their own payloads and errors.
        val payload = OfflineDiscardLogRequestDTO(
            clientUserId = clientUserId,
            clientUserName = userName.takeIf { it.isNotBlank() },
            clientObjectId = if (objectId > 0) objectId else (firstRow?.objectId ?: 0),
            clientObjectName = resolvedObjectName.takeIf { it.isNotBlank() },
            clientDeviceId = resolvedDeviceId.takeIf { it.isNotBlank() },
            clientDeviceName = resolvedDeviceName.takeIf { it.isNotBlank() },
            discardedKind = kind.name,
            discardedKindLabel = item.kindLabel,
            discardedDocumentLabel = item.documentLabel,
            clientAcct = entry.clientAcct,
            operationType = entry.operationType,
            outboxEntryId = entry.id,
            offlineCreatedAtUtc = Instant.ofEpochMilli(entry.createdAtEpochMs).toString(),
            discardedAtUtc = Instant.now().toString(),
            serverError = entry.lastError,
            serverErrorTitle = truncatedError.first,
            serverErrorDetail = truncatedError.second,
            partnerId = partnerId,
            partnerName = partnerName,
            lines = discardLines,
            payloadJson = entry.payloadJson,
            cascadedDiscardedEntries = cascaded.map { dependent ->
                OfflineDiscardCascadedDTO(
                    outboxEntryId = dependent.id,
                    kind = dependent.kind,
                    payloadJson = dependent.payloadJson,
                    serverError = dependent.lastError
                )
            }
        )
        // Retry schedule: attempt 0 fails, wait 400 ms; attempt 1 fails, wait 800 ms; attempt 2
        // fails, no wait and the last error is logged. A non-2xx answer is turned into an
        // exception so it is retried like a network error.
        var lastErr: Throwable? = null
        repeat(3) { attempt ->
            try {
                val response = api.postOfflineDiscardLog(payload)
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code()}")
                }
                // Leaves the whole function on the first accepted post.
                return
            } catch (e: Throwable) {
                lastErr = e
                if (attempt < 2) delay(400L * (attempt + 1))
            }
        }
        Log.w("OfflineDiscard", "discard-log not saved: ${lastErr?.message}")
    }

    /**
     * Null for a missing or non-positive id, a partner absent from the cache, a blank company
     * name, or when reading the cache throws.
     */
    private fun resolvePartnerName(partnerId: Int?): String? {
        if (partnerId == null || partnerId <= 0) return null
        return runCatching {
            OfflineMasterDataCache.readPartners(context)
                .firstOrNull { it.id == partnerId }
                ?.company
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    private fun buildDiscardLines(
        entry: OfflineOutboxEntity,
        kind: OfflineOutboxKind,
        opRows: List<CreateOperationDTO>,
        goodsById: Map<Int, ItemDTO>,
    ): List<OfflineDiscardLineDTO> {
        // Operation payloads give one line per row. The row's own name, barcode and catalog values
        // win over those of the cached item with the same id.
        if (opRows.isNotEmpty()) {
            return opRows.map { row ->
                val dto = goodsById[row.goodId]
                OfflineDiscardLineDTO(
                    goodId = row.goodId,
                    goodName = row.goodName?.takeIf { it.isNotBlank() } ?: dto?.name,
                    barcode = row.goodBarcode1 ?: row.goodBarcode2 ?: row.goodBarcode3 ?: dto?.barcode,
                    catalog = row.goodCatalog1 ?: row.goodCatalog2 ?: row.goodCatalog3 ?: dto?.catalog1,
                    qtty = row.qtty,
                    priceIn = row.priceIn,
                    priceOut = row.priceOut,
                    discount = row.discount,
                    lot = row.lot,
                    lotId = row.lotId,
                    lotEndDate = row.lotEndDate,
                    lotSerialNo = row.lotSerialNo,
                    note = row.note,
                )
            }
        }
        // Payloads that are not operation lists: GOOD and PARTNER give one descriptive line with
        // quantity 0 and good id 0, every other kind (settlements, invoices, favorites, receipts)
        // gives no lines.
        when (kind) {
            OfflineOutboxKind.GOOD -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineGoodOutboxPayload::class.java)
                payload?.request?.let { good ->
                    return listOf(
                        OfflineDiscardLineDTO(
                            goodId = 0,
                            goodName = good.name,
                            barcode = good.barcode1,
                            catalog = good.catalog1,
                            qtty = 0.0,
                            note = "Нова стока (outbox GOOD)",
                        )
                    )
                }
            }
            OfflineOutboxKind.PARTNER -> {
                val payload = gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                payload?.request?.let { partner ->
                    return listOf(
                        OfflineDiscardLineDTO(
                            goodId = 0,
                            goodName = partner.company,
                            note = "Нов партньор (outbox PARTNER)",
                        )
                    )
                }
            }
            else -> Unit
        }
        return emptyList()
    }

    /** Заявки на доставку из кэша sync, отфильтрованные по партнёру. */
    suspend fun deliveryRequestRowsForPartner(partnerId: Int): List<OperationDTO> {
        // Rows come from the delivery-request JSON stored in sync meta by the last download.
        val rows = cachedOperationRows { dao.getSyncDeliveryRequestsJson() }
        // Rows without a partner id count as partner 0, so passing 0 selects exactly those rows.
        return rows.filter { (it.partnerId ?: 0) == partnerId }
    }

    /** All cached customer-order rows for one partner. */
    suspend fun customerOrderRowsForPartner(partnerId: Int): List<OperationDTO> {
        val rows = cachedOperationRows { dao.getSyncCustomerOrdersJson() }
        return rows.filter { (it.partnerId ?: 0) == partnerId }
    }

    /**
     * Customer orders of one source object whose partner name equals the target object's name.
     */
    suspend fun customerOrderRowsForTransfer(sourceObjectId: Int, targetObjectName: String): List<OperationDTO> {
        val normalizedTarget = targetObjectName.trim()
        // A blank target name matches nothing, so no orders are returned.
        if (normalizedTarget.isEmpty()) return emptyList()
        val rows = cachedOperationRows { dao.getSyncCustomerOrdersJson() }
        return rows.filter { row ->
            (row.objectId ?: 0) == sourceObjectId && partnerCompanyMatches(row, normalizedTarget)
        }
    }

    private fun partnerCompanyMatches(row: OperationDTO, company: String): Boolean {
        val normalized = company.trim()
        if (normalized.isEmpty()) return false
        // The match is a whole-string, trimmed, case-insensitive comparison against either partner
        // name field; partial names do not match.
        return row.partnerName?.trim()?.equals(normalized, ignoreCase = true) == true ||
            row.partnerCompany2?.trim()?.equals(normalized, ignoreCase = true) == true
    }

    private suspend fun cachedOperationRows(
        jsonProvider: suspend () -> String?,
    ): List<OperationDTO> {
        // A missing blob gives an empty list; a blob Gson cannot parse makes fromJson throw to the
        // caller.
        val blob = jsonProvider() ?: return emptyList()
        val listType = object : TypeToken<List<OperationDTO>>() {}.type
        return gson.fromJson<List<OperationDTO>>(blob, listType) ?: emptyList()
    }

    /**
     * Inside the lock: requires a completed download, makes sure a counter row exists (seeding it
     * from the cached snapshot when needed), then returns the larger of the stored counter and one
     * past the highest number still waiting in the outbox.
     */
    suspend fun allocateClientAcct(operationType: Int, objectId: Int): Int = allocationMutex.withLock {
        requireSuccessfulSyncBeforeOfflineAllocation()
        ensureAcctCounterExists(operationType, objectId)
        val counter = dao.getAcctCounter(operationType, objectId)
            ?: throw IllegalStateException(
                "Липсва брояч за OperType=$operationType. Направете синхронизация."
            )
        // Type 101 is the invoice numbering, so its pending maximum comes from the formatted
        // invoice and credit-note numbers in their payloads rather than from clientAcct.
        val maxPendingFromOutbox = if (operationType == 101) {
            // Продажби: най-големият номер сред чакащите фактури.
            maxPendingInvoiceNumberValue()
        } else {
            maxPendingAcctForOperation(operationType)
        }
        // Example: counter nextAcct 40 while the outbox already holds 45 gives 46 and the counter
        // becomes 47; with nothing pending, 40 is returned and the counter becomes 41.
        val nextAcct = maxOf(counter.nextAcct, maxPendingFromOutbox + 1)
        // The DB counter and the cached counters snapshot are both moved past the returned number,
        // so a counter later reseeded from the snapshot cannot hand the same number out again.
        dao.updateAcctNext(operationType, objectId, nextAcct + 1)
        updateAcctCountersSnapshotEntry(operationType, objectId, nextAcct + 1)
        nextAcct
    }

    /**
     * Highest positive clientAcct among pending entries of this operation type, 0 when there are
     * none.
     */
    private suspend fun maxPendingAcctForOperation(operationType: Int): Int =
        dao.pendingOutboxOrdered()
            .filter { it.operationType == operationType }
            .mapNotNull { it.clientAcct.takeIf { acct -> acct > 0 } }
            .maxOfOrNull { it } ?: 0

    /**
     * The server value wins when nothing is pending; otherwise the result is kept above every
     * pending number. Example: server 30, pending 34 gives 35; server absent, pending 34, local 36
     * gives 36; every other case gives null, and the caller then keeps the server value.
     */
    private fun computeAlignedNextAcct(serverNext: Int?, maxPending: Int, localNext: Int?): Int? {
        return when {
            serverNext != null && maxPending <= 0 -> serverNext
            serverNext != null -> maxOf(serverNext, maxPending + 1)
            maxPending > 0 && localNext != null -> maxOf(localNext, maxPending + 1)
            else -> null
        }
    }

    /**
     * Numbers that do not parse as integers are skipped; values beyond the Int range are clamped
     * to Int.MAX_VALUE.
     */
    private suspend fun maxPendingInvoiceNumberValue(): Int {
        var maxUsed = 0
        for (number in collectPendingInvoiceNumbers()) {
            invoiceNumberToLong(number)?.let { n ->
                maxUsed = maxOf(maxUsed, n.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            }
        }
        return maxUsed
    }

    /**
     * Offline numbering needs at least one download that stored lastDownloadAtEpochMs, because the
     * counters come from that download.
     */
    private suspend fun requireSuccessfulSyncBeforeOfflineAllocation() {
        val meta = dao.getSyncMetaCore()
        if (meta == null || meta.lastDownloadAtEpochMs <= 0L) {
            throw IllegalStateException("Направете пълна синхронизация преди офлайн запис на документи.")
        }
    }

    /**
     * Seeds a missing counter row from the cached counters snapshot. With objectId <= 0 the check
     * is skipped, and the caller's own lookup then finds no counter and throws.
     */
    private suspend fun ensureAcctCounterExists(operationType: Int, objectId: Int) {
        if (objectId <= 0) return
        if (dao.getAcctCounter(operationType, objectId) != null) return
        // Snapshot rows without an object id are given the synced object id (or the requested one)
        // before filtering, so such a row can still seed this object's counter.
        val resolvedObjectId = dao.getSyncMetaCore()?.objectId
            ?.takeIf { it > 0 }
            ?: objectId
        val snapshotCounters = OfflineMasterDataCache.readAcctCountersSnapshot(context)
            .mapNotNull { snapshot -> toAcctCounterEntity(snapshot, resolvedObjectId) }
            .filter { it.operationType == operationType && it.objectId == objectId }
        // Without a matching snapshot row nothing can be numbered offline, and the user is asked
        // to sync.
        if (snapshotCounters.isEmpty()) {
            throw IllegalStateException(
                "Липсва брояч за OperType=$operationType. Направете синхронизация."
            )
        }
        dao.upsertAcctCounters(snapshotCounters)
    }

    /**
     * Rows with no positive operation type or no resolvable object are dropped. nextAcct falls
     * back to maxAcct + 1, at least 1: nextAcct 0 with maxAcct 57 gives 58, and nextAcct 0 with
     * maxAcct -3 gives 1.
     */
    private fun toAcctCounterEntity(dto: OfflineAcctCounterDTO, defaultObjectId: Int): OfflineAcctCounterEntity? {
        val operType = dto.operationType
        if (operType <= 0) return null
        val objectId = dto.objectId.takeIf { it > 0 } ?: defaultObjectId
        if (objectId <= 0) return null
        val nextAcct = dto.nextAcct.takeIf { it > 0 } ?: dto.maxAcct.plus(1).coerceAtLeast(1)
        return OfflineAcctCounterEntity(
            operType,
            objectId,
            nextAcct
        )
    }

    // Operation types that must have a local acct counter before documents can be written offline.
    private fun requiredOfflineAcctOperTypes(): IntArray = intArrayOf(1, 2, 16, 27, 34, 42, 101)

    /**
     * Required types that have no entity for the given object; entities of other objects are
     * ignored.
     */
    private fun missingRequiredAcctOperTypes(
        entities: List<OfflineAcctCounterEntity>,
        objectId: Int
    ): List<Int> {
        val present = entities
            .asSequence()
            .filter { it.objectId == objectId }
            .map { it.operationType }
            .toSet()
        return requiredOfflineAcctOperTypes().filter { it !in present }
    }

    /**
     * Takes the pack's counters for this object and, for required types still missing, asks the
     * server through computeAcctCountersFallback. It throws when a required type is still missing,
     * so a download never completes with partial numbering.
     */
    private suspend fun resolveCompleteAcctCountersForObject(
        objectId: Int,
        fromPack: List<OfflineAcctCounterEntity>
    ): List<OfflineAcctCounterEntity> {
        if (objectId <= 0) {
            throw IllegalStateException("Невалиден обект след синхронизация.")
        }
        var entities = fromPack
            .filter { it.objectId == objectId }
        var missing = missingRequiredAcctOperTypes(entities, objectId)
        if (missing.isNotEmpty()) {
            // The fallback loads all seven types, but only the missing ones are appended, so
            // values from the pack are never overridden.
            val fallback = computeAcctCountersFallback(objectId)
                .mapNotNull { dto -> toAcctCounterEntity(dto, objectId) }
                .filter { it.objectId == objectId && it.operationType in missing }
            entities = entities + fallback
            missing = missingRequiredAcctOperTypes(entities, objectId)
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException(
                "Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}."
            )
        }
        return entities
    }

    /**
     * Checks the counters actually stored in the DB after they were written, not the values in the
     * pack.
     */
    private suspend fun requireOfflineCountersReady(objectId: Int) {
        if (objectId <= 0) {
            throw IllegalStateException("Невалиден обект след синхронизация.")
        }
        val missing = requiredOfflineAcctOperTypes().filter { operType ->
            dao.getAcctCounter(operType, objectId) == null
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException(
                "Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}."
            )
        }
    }

    /**
     * Every outbox insert goes through here, so a device backup is scheduled right after each new
     * queued item.
     */
    private suspend fun insertOutboxAndBackup(entry: OfflineOutboxEntity): Long {
        val id = dao.insertOutbox(entry)
        OfflineBackupScheduler.trigger(context)
        return id
    }

    suspend fun enqueueOperationDocument(
        kind: OfflineOutboxKind,
        operationType: Int,
        objectId: Int,
        rows: List<CreateOperationDTO>
    ): Int {
        // Type 19 documents are refused before a number is allocated, so no counter value is used
        // up.
        if (operationType == 19) {
            throw IllegalStateException(
                "Заявката за трансфер се записва само онлайн в Мениджъра."
            )
        }
        // Only the first row carries requestedAcct; the open-debt, report and lookup code in this
        // class also reads the number from the first row when clientAcct is not positive.
        val acct = allocateClientAcct(operationType, objectId)
        val directRows = rows.mapIndexed { index, row ->
            if (index == 0) row.copy(requestedAcct = acct) else row
        }
        // Lot-tracked types get provisional lot ids before stock is changed, so the stock cache
        // and the stored payload refer to the same lot ids.
        val stockRows = assignProvisionalLotIdsForLocalStock(directRows)
        // Local stock is adjusted at enqueue time; after uploads, server stock is reloaded and
        // unsent documents are replayed on top of it.
        applyLocalStockAfterOperation(stockRows)
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = kind.name,
                operationType = operationType,
                clientAcct = acct,
                payloadJson = gson.toJson(stockRows)
            )
        )
        return acct
    }

    /**
     * True when the row carries any batch detail (end date, production date, serial number or
     * storage location), in which case lot id 1 alone does not describe its lot.
     */
    private fun rowHasLotPartyFields(row: CreateOperationDTO): Boolean =
        !row.lotEndDate.isNullOrBlank() ||
            !row.lotProductionDate.isNullOrBlank() ||
            !row.lotSerialNo.isNullOrBlank() ||
            !row.storageLocation.isNullOrBlank()

    private fun assignProvisionalLotIdsForLocalStock(rows: List<CreateOperationDTO>): List<CreateOperationDTO> {
        val operationType = rows.firstOrNull()?.operationType ?: return rows
        // Applies only to types 1, 42, 34 and 27, judged by the first row's operation type.
        if (!usesLotPartyResolution(operationType)) return rows
        return rows.map { row ->
            val lotId = row.lotId
            // Unless StoreQuantityRules.isProvisionalLotId already accepts the id, a null or
            // non-positive id gets a provisional one, and so does id 1 on a row with batch fields;
            // id 1 without batch fields and ids above 1 are kept.
            val needsProvisional = (lotId == null || lotId <= 1) &&
                !StoreQuantityRules.isProvisionalLotId(lotId) &&
                (lotId == null || lotId <= 0 || (lotId == 1 && rowHasLotPartyFields(row)))
            if (needsProvisional) {
                // nextProvisionalLotId is called separately for each qualifying row.
                row.copy(lotId = OfflineMasterDataCache.nextProvisionalLotId(context))
            } else {
                row
            }
        }
    }

    /** Реален сървърен LotID, 1 или null за временни партиди и редове с данни за партида. */
    private fun lotIdForServerUpload(row: CreateOperationDTO): Int? {
        val lotId = row.lotId
        // Example: a provisional id gives null; 42 gives 42; null, 0 or 1 on a row with an end
        // date gives null; null or 0 without batch fields gives 1; 1 without batch fields gives 1.
        if (StoreQuantityRules.isProvisionalLotId(lotId)) return null
        if (lotId != null && lotId > 1) return lotId
        if (rowHasLotPartyFields(row)) return null
        return lotId?.takeIf { it > 0 } ?: 1
    }

    /** Înainte de upload, înlocuiește lot_id din rânduri cu valoarea care se trimite la server. */
    internal fun stripProvisionalLotIdsForUpload(rows: List<CreateOperationDTO>): List<CreateOperationDTO> {
        // Other operation types go up unchanged; rows are copied only when the value to send
        // differs from the stored one.
        if (rows.firstOrNull() == null || !usesLotPartyResolution(rows.first().operationType)) return rows
        return rows.map { row ->
            val forUpload = lotIdForServerUpload(row)
            if (forUpload != row.lotId) row.copy(lotId = forUpload) else row
        }
    }

    /**
     * După create, backend poate remapa lot_id. Folosește `lines[].lot_id` din răspuns.
     */
    fun mergeLotIdsFromCreateResponse(localRows: List<CreateOperationDTO>, responseBody: String?): List<CreateOperationDTO> {
        // Response line i is paired with local row i by position; a response lot_id of 1 or less,
        // or a missing or JSON-null one, leaves the row as it is.
        if (localRows.isEmpty()) return localRows
        if (responseBody.isNullOrBlank()) return localRows
        // A body that does not parse as a JSON object leaves all rows untouched.
        val root = runCatching { gson.fromJson(responseBody, JsonObject::class.java) }.getOrNull() ?: return localRows
        val linesEl = root.get("lines")
        if (linesEl == null || !linesEl.isJsonArray) return localRows
        val arr = linesEl.asJsonArray
        return localRows.mapIndexed { i, row ->
            if (i >= arr.size()) return@mapIndexed row
            if (!arr[i].isJsonObject) return@mapIndexed row
            val o = arr[i].asJsonObject
            val respLot = o.get("lot_id")?.takeIf { !it.isJsonNull }?.asInt ?: return@mapIndexed row
            if (respLot > 1) row.copy(lotId = respLot) else row
        }
    }

    /**
     * Când serverul remapă lot_id, actualizează payload/outbox și cache-ul local de lot+depozit.
     */
    private suspend fun applyResolvedLotIdsAfterUpload(
        entry: OfflineOutboxEntity,
        localRows: List<CreateOperationDTO>,
        responseObj: JsonObject?
    ) {
        // Without a parsed response, or without a lines array in it, nothing is remapped.
        if (responseObj == null) return
        val linesEl = responseObj.get("lines") ?: return
        if (!linesEl.isJsonArray) return
        // Pairs (old local lot id, server lot id) gathered for rewriting other pending entries
        // afterwards.
        val remaps = mutableListOf<Pair<Int, Int>>()
        var patched = localRows.toMutableList()
        // idx walks response lines and local rows together; every early continue increments it
        // first, so line i stays paired with row i.
        var idx = 0
        for (el in linesEl.asJsonArray) {
            if (!el.isJsonObject) {
                idx++
                continue
            }
            val respLot = el.asJsonObject.get("lot_id")?.takeIf { !it.isJsonNull }?.asInt ?: run {
                idx++
                continue
            }
            if (respLot <= 1) {
                idx++
                continue
            }
            val old = localRows.getOrNull(idx)?.lotId ?: run {
                idx++
                continue
            }
            // A row is remapped only when its local id differs from the server's and is at most 1;
            // a local id above 1 is never replaced here.
            if (old != respLot && old <= 1) {
                remaps.add(old to respLot)
                patched[idx] = patched[idx].copy(lotId = respLot)
                // The cached store line for that good, lot name and price is moved to the new id
                // as well, so stock shown offline follows the remap.
                localRows.getOrNull(idx)?.let { lr ->
                    remapLocalStoreLotId(lr.goodId, old, respLot, lr.lot, lr.priceIn)
                }
            }
            idx++
        }
        if (remaps.isEmpty()) return
        val newPayload = gson.toJson(patched)
        // The uploaded entry's own payload is rewritten first; then each distinct old id is
        // replaced once across the pending sales-type entries.
        dao.updateOutboxPayload(entry.id, newPayload)
        val seen = mutableSetOf<Int>()
        for ((from, to) in remaps) {
            if (seen.add(from)) remapLotIdInPendingOutbox(from, to)
        }
    }

    /**
     * Does nothing for non-positive goods or identical ids. Lot names compare trimmed and
     * case-insensitively, with blank treated as NA, and prices must agree within 1e-6.
     */
    private fun remapLocalStoreLotId(goodId: Int, fromLotId: Int, toLotId: Int, lotName: String, priceIn: Double) {
        if (goodId <= 0 || fromLotId == toLotId) return
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        val list = map[goodId]?.toMutableList() ?: return
        val nrm = lotName.trim().ifBlank { "NA" }
        val i = list.indexOfFirst { li ->
            (li.lotId ?: 0) == fromLotId &&
                (li.lot ?: "").trim().ifBlank { "NA" }.equals(nrm, ignoreCase = true) &&
                kotlin.math.abs((li.price ?: 0.0) - priceIn) < 1e-6
        }
        if (i < 0) return
        val old = list[i]
        val j = list.indexOfFirst { li ->
            (li.lotId ?: 0) == toLotId &&
                (li.lot ?: "").trim().ifBlank { "NA" }.equals(nrm, ignoreCase = true) &&
                kotlin.math.abs((li.price ?: 0.0) - priceIn) < 1e-6
        }
        // If a line with the new id already exists, quantities are merged into it and the old line
        // removed: old 3 plus existing 5 becomes one line of 8; otherwise the old line is simply
        // relabelled.
        if (j >= 0 && j != i) {
            val keep = list[j]
            list[j] = keep.copy(quantity = (keep.quantity ?: 0.0) + (old.quantity ?: 0.0))
            list.removeAt(i)
        } else {
            list[i] = old.copy(lotId = toLotId)
        }
        map[goodId] = list
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    /**
     * Only operation kinds carry lot ids; in their payloads every row with the old id is
     * rewritten, and unchanged entries are not written back.
     */
    private suspend fun remapLotIdInPendingOutbox(fromLotId: Int, toLotId: Int) {
        if (fromLotId == toLotId) return
        val salesKinds = setOf(
            "SALE",
            "DELIVERY",
            "STORNO",
            "CREDIT",
            "RECLAMATION"
        )
        for (e in dao.pendingOutboxOrdered()) {
            if (e.kind !in salesKinds) continue
            val rows = parseOperationRows(e.payloadJson) ?: continue
            var changed = false
            val next = rows.map { r ->
                if (r.lotId == fromLotId) {
                    changed = true
                    r.copy(lotId = toLotId)
                } else {
                    r
                }
            }
            if (changed) {
                dao.updateOutboxPayload(e.id, gson.toJson(next))
            }
        }
    }

    /** Drops the electronic delivery flag from the client's pending outbox operations (first row only). */
    suspend fun clearElectronicDeliveryFlag(operationType: Int, clientAcct: Int) {
        // Non-positive type or number does nothing. Entries are looked up in the outbox kind
        // mapped from the operation type and matched by clientAcct.
        if (operationType <= 0 || clientAcct <= 0) return
        val kind = OfflineOutboxKind.fromOperationType(operationType)
        for (entity in dao.outboxByKinds(listOf(kind.name))) {
            if (entity.clientAcct != clientAcct) continue
            val rows = parseOperationRows(entity.payloadJson) ?: continue
            // Entries where no row has the flag set are not rewritten.
            if (rows.none { it.electronicDelivery == true }) continue
            val updated = rows.mapIndexed { index, row ->
                if (index == 0) row.copy(electronicDelivery = null) else row
            }
            dao.updateOutboxPayload(entity.id, gson.toJson(updated))
        }
    }

    suspend fun enqueueSettlement(request: SettlePaymentsRequestDTO) {
        // Settlements have no document number of their own; the documents they pay and the amounts
        // are inside the payload.
        val entity = OfflineOutboxEntity(
            kind = "SETTLEMENT",
            operationType = 0,
            clientAcct = 0,
            payloadJson = gson.toJson(request)
        )
        insertOutboxAndBackup(entity)
        // The cached open debts are reduced right away, so screens show the payment before it is
        // uploaded.
        applySettlementToOpenDebtsCache(request)
    }

    suspend fun pendingSettlementAmountsByDoc(): Map<Pair<Int, Int>, Double> = settledAmountByDoc()

    suspend fun enqueueFiscalEcrReceipt(request: RecordEcrReceiptRequestDTO) {
        // The receipt is cached first, so localFiscalSourceReceipt finds it without parsing the
        // outbox; the entry is keyed by the sale's own type and number.
        OfflineFiscalSourceReceiptCache.saveFromEcrRecord(context, request)
        val entity = OfflineOutboxEntity(
            kind = "FISCAL_ECR",
            operationType = request.operationType,
            clientAcct = request.documentNumber,
            payloadJson = gson.toJson(request)
        )
        insertOutboxAndBackup(entity)
    }

    /**
     * Looks in the receipt cache first. Otherwise it scans queued FISCAL_ECR entries for the same
     * number with a compatible sale type and a positive receipt id, caches the first hit and
     * returns it.
     */
    suspend fun localFiscalSourceReceipt(operationType: Int, documentNumber: Int): FiscalSourceReceiptDTO? {
        if (documentNumber <= 0) return null
        OfflineFiscalSourceReceiptCache.read(context, operationType, documentNumber)?.let { return it }
        dao.outboxByKinds(listOf("FISCAL_ECR")).forEach { entity ->
            val request = runCatching { gson.fromJson(entity.payloadJson, RecordEcrReceiptRequestDTO::class.java) }
                .getOrNull()
                ?: return@forEach
            if (request.documentNumber != documentNumber) return@forEach
            if (!OfflineFiscalSourceReceiptCache.saleOperationTypesCompatible(request.operationType, operationType)) return@forEach
            if (request.receiptId <= 0) return@forEach
            val fiscal = OfflineFiscalSourceReceiptCache.fiscalSourceFromEcrRecord(request)
            OfflineFiscalSourceReceiptCache.save(context, fiscal)
            return fiscal
        }
        return null
    }

    suspend fun enqueueDeliveryInvoice(request: CreateDeliveryInvoiceReceiptRequestDTO) {
        // Keyed by the first delivery's document number under operation type 1, or number 0 when
        // the request lists no deliveries.
        val firstDoc = request.deliveries.firstOrNull()?.documentNumber ?: 0
        val entity = OfflineOutboxEntity(
            kind = "DELIVERY_INVOICE",
            operationType = 1,
            clientAcct = firstDoc,
            payloadJson = gson.toJson(request)
        )
        insertOutboxAndBackup(entity)
    }

    suspend fun enqueueInvoice(request: CreateInvoiceRequestDTO): String {
        val saleSummary = request.sales.joinToString(",") { "${it.operationType}/${it.documentNumber}" }
        DetailedOpsLog.settlementInvoice(
            "enqueueInvoice start objectId=${request.objectId} partnerId=${request.partnerId} sales=[$saleSummary]"
        )
        // If any sale in the request already has a queued invoice, that invoice's number is
        // returned and no new invoice is queued for the request.
        for (sale in request.sales) {
            val existingNo = findPendingSaleInvoiceNumber(sale.operationType, sale.documentNumber)
            if (existingNo != null) {
                DetailedOpsLog.settlementInvoice(
                    "enqueueInvoice reuse pending op=${sale.operationType} doc=${sale.documentNumber} no=$existingNo"
                )
                return existingNo
            }
        }
        try {
            // Invoice numbers come from the type 101 counter and are zero-padded to ten digits.
            val nextNo = allocateNextInvoiceNumber(request.objectId)
            val payload = OfflineInvoiceOutboxPayload(request, nextNo)
            // The invoice number lives only in the payload (clientAcct 0), so lookups by
            // clientAcct never match invoice entries.
            val entity = OfflineOutboxEntity(
                kind = "INVOICE",
                operationType = 0,
                clientAcct = 0,
                payloadJson = gson.toJson(payload)
            )
            insertOutboxAndBackup(entity)
            DetailedOpsLog.settlementInvoice("enqueueInvoice OK no=$nextNo sales=[$saleSummary]")
            return nextNo
        } catch (e: Exception) {
            DetailedOpsLog.settlementInvoice("enqueueInvoice FAIL: ${e.message}")
            throw e
        }
    }

    /** Номер на фактура за КИ от неизпратен запис в опашката за дадения документ. */
    suspend fun findPendingCreditNoteInvoiceNumber(creditNoteDocumentNumber: Int): String? {
        // Matches by clientAcct, which holds the credit note's own document number for these
        // entries; blank stored numbers are ignored and SENT entries skipped.
        if (creditNoteDocumentNumber <= 0) return null
        return dao.outboxByKinds(listOf("CREDIT_NOTE_INVOICE"))
            .filter { it.status != "SENT" }
            .firstNotNullOfOrNull { row ->
                if (row.clientAcct != creditNoteDocumentNumber) return@firstNotNullOfOrNull null
                gson.fromJson(row.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                    ?.creditNoteNumber
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
    }

    suspend fun enqueueCreditNoteInvoice(request: CreateCreditNoteRequestDTO): String {
        val documentNumber = request.creditNote.documentNumber
        // Calling again for the same credit note returns its pending number instead of drawing a
        // new one.
        findPendingCreditNoteInvoiceNumber(documentNumber)?.let { return it }

        // The request must carry either the related invoice number or a positive source sale
        // number.
        if (request.relatedInvoiceNumber.trim().isEmpty() && request.sourceSaleDocumentNumber <= 0) {
            throw IllegalStateException(
                "КИ фактура: липсва номер на фактурата към продажбата (Op.27 #${documentNumber}).",
            )
        }

        val creditNoteNumber = allocateCreditNoteInvoiceNumber(
            request.objectId,
            request.relatedInvoiceNumber,
        )
        val payload = OfflineCreditNoteInvoiceOutboxPayload(
            request = request,
            creditNoteNumber = creditNoteNumber,
        )
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "CREDIT_NOTE_INVOICE",
                clientAcct = documentNumber,
                operationType = 0,
                payloadJson = gson.toJson(payload),
            ),
        )
        return creditNoteNumber
    }

    suspend fun enqueueLocalPartner(request: CreatePartnerRequestDTO): PartnerDTO {
        // A partner with the same company name, Bulstat or VAT number among cached partners or
        // queued partner creations is rejected with a message naming the match.
        findDuplicateCachedPartner(request)?.let { dup ->
            throw IllegalStateException(formatDuplicatePartnerMessage(dup, request))
        }

        val cache = OfflineMasterDataCache.readPartners(context)
        // Локалните контрагенти получават отрицателни временни номера.
        val temporaryId = (cache.filter { it.id < 0 }.minOfOrNull { it.id } ?: 0) - 1
        // A non-positive group id is stored as no group.
        val groupId = request.groupId.takeIf { it > 0 }
        // Local partner code is L followed by the positive value of the id, for example id -3
        // gives L3.
        val local = PartnerDTO(
            id = temporaryId,
            company = request.company.trim(),
            city = request.city?.trim()?.takeIf { it.isNotEmpty() },
            phone = request.phone?.trim()?.takeIf { it.isNotEmpty() },
            groupId = groupId,
            partnerType = 1,
            balance = 0.0,
            code = "L${-temporaryId}",
            bulstat = request.bulstat?.trim()?.takeIf { it.isNotEmpty() },
            address = request.address?.trim()?.takeIf { it.isNotEmpty() },
            taxNo = request.taxNo?.trim()?.takeIf { it.isNotEmpty() },
            mol = request.mol?.trim()?.takeIf { it.isNotEmpty() },
        )
        // The payload keeps the temporary id so the upload can replace it with the server id in
        // later entries.
        val payload = OfflinePartnerOutboxPayload(localPartnerId = temporaryId, request = request)
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "PARTNER",
                clientAcct = temporaryId,
                operationType = 0,
                payloadJson = gson.toJson(payload),
            ),
        )
        // The partner goes into the cache after the outbox insert and can be picked in new
        // documents at once.
        OfflineMasterDataCache.appendPartner(context, local)
        return local
    }

    suspend fun enqueueLocalGood(request: CreateGoodRequestDTO): ItemDTO {
        val existingItems = OfflineMasterDataCache.readItems(context)
        val barcode = request.barcode1.orEmpty().trim()
        // Barcode duplicates are checked trimmed and case-insensitively against all three barcodes
        // of every cached item, hidden (deleted) items included.
        if (barcode.isNotEmpty()) {
            val dup = existingItems.find { item ->
                listOf(item.barcode, item.barcode2, item.barcode3)
                    .any { it?.trim().equals(barcode, ignoreCase = true) }
            }
            if (dup != null) {
                val msg = if (dup.deleted) {
                    "Тази стока съществува с име: ${dup.name}, но е скрита."
                } else {
                    "Тази стока съществува с име: ${dup.name}"
                }
                error(msg)
            }
        }
        // A blank code is replaced by the lowest free positive numeric code among cached items.
        val assignedCode = request.code.orEmpty().trim().ifEmpty {
            suggestLocalGoodsCode(minFree = true)
        }
        // An exact trimmed, case-sensitive code match against a cached item is rejected.
        if (assignedCode.isNotEmpty()) {
            val duplicateCode = existingItems.any { it.code.orEmpty().trim() == assignedCode }
            if (duplicateCode) {
                error("Кодът „$assignedCode“ вече съществува.")
            }
        }
        // Local items get negative ids, one below the lowest existing local id.
        val nextLocalId = (existingItems.filter { it.id < 0 }.minOfOrNull { it.id } ?: 0) - 1
        // The measure defaults when blank, and all prices start at zero until the server returns
        // the created item.
        val measure = request.measure.orEmpty().trim().ifEmpty { "бр." }
        val barcode1 = request.barcode1
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val catalog1 = request.catalog1
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        val displayName = request.name.trim()
        val localItem = ItemDTO(
            id = nextLocalId,
            code = assignedCode,
            barcode = barcode1,
            barcode2 = null,
            barcode3 = null,
            catalog1 = catalog1,
            name = displayName,
            nameAtLang = request.name.trim(),
            description = request.description
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            measure = measure,
            valueCreate = 0.0,
            valueUpdate = 0.0,
            price = 0.0,
            priceAtLang = 0.0,
            priceVip = 0.0,
            priceOpt = 0.0,
            sum = 0.0,
            sale = 0.0,
            saleAtLang = 0.0,
            saleVip = 0.0,
            saleOpt = 0.0,
            groupId = request.groupId.takeIf { it > 0 } ?: 1,
            deleted = false,
            group = null,
            labels = null,
        )
        // The queued request carries the same code, measure and group as the cached item, so
        // server and cache receive matching values.
        val outReq = request.copy(
            code = assignedCode,
            measure = measure,
            groupId = localItem.groupId ?: 1,
        )
        val payloadJson = gson.toJson(
            OfflineGoodOutboxPayload(localGoodId = nextLocalId, request = outReq),
        )
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "GOOD",
                operationType = 0,
                clientAcct = nextLocalId,
                payloadJson = payloadJson,
            ),
        )
        // The item is added to the cache after the outbox insert and is usable in new documents
        // straight away.
        OfflineMasterDataCache.appendItem(context, localItem)
        return localItem
    }

    /** Следващ свободен/макс. код от items в кеш. */
    fun suggestLocalGoodsCode(minFree: Boolean): String {
        // Only positive integer codes count; codes with letters are ignored. With codes 1, 2 and
        // 4, minFree gives 3 and otherwise 5; with no numeric codes both give 1.
        val used = OfflineMasterDataCache.readItems(context)
            .mapNotNull { it.code?.trim() }
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
            .toSet()
        if (minFree) {
            var slot = 1
            while (slot in used) slot++
            return slot.toString()
        }
        val maxUsed = used.maxOrNull() ?: 0
        return (maxUsed + 1).toString()
    }

    fun loadLocalPartnerItemMarkers(partnerId: Int) =
        OfflinePartnerMarkersCache.read(context, partnerId)

    suspend fun savePartnerItemMarkersFromApi(
        partnerId: Int,
        rows: List<PartnerItemMarkerDTO>,
    ) {
        savePartnerItemMarkersMerged(partnerId, rows)
    }

    /**
     * След сървърен sync: записва snapshot, но прилага ФАВОРИТ от чакащи outbox операции.
     */
    suspend fun savePartnerItemMarkersMerged(
        partnerId: Int,
        rows: List<PartnerItemMarkerDTO>,
    ) {
        // Non-positive (local) partner ids are not cached.
        if (partnerId <= 0) return
        val merged = mergeServerMarkersWithPendingFavorites(partnerId, rows)
        OfflinePartnerMarkersCache.saveSnapshot(context, partnerId, merged)
    }

    private suspend fun mergeServerMarkersWithPendingFavorites(
        partnerId: Int,
        serverRows: List<PartnerItemMarkerDTO>,
    ): OfflinePartnerMarkersCache.Snapshot {
        // The server rows become two maps: marker type per good and favorite order per good.
        val (serverTypes, serverFavOrder) = serverRows.toPartnerItemMarkerMaps()
        val types = serverTypes.toMutableMap()
        val favOrder = serverFavOrder.toMutableMap()
        val sorted = pendingFavoritePayloadsForPartner(partnerId)
        for (payload in sorted) {
            val gid = payload.request.goodId
            if (gid <= 0) continue
            // Pending actions replay in outbox id order. ADD marks the good as type 71 with order
            // 0 unless the server already has type 72 for it; REMOVE drops it only when its type
            // is 71, so a 72 marker survives.
            when (payload.action.uppercase(Locale.ROOT)) {
                "ADD" -> {
                    val st = types[gid]
                    if (st != 72) {
                        types[gid] = 71
                        favOrder[gid] = 0.0
                    }
                }
                "REMOVE" -> {
                    if (types[gid] == 71) {
                        types.remove(gid)
                        favOrder.remove(gid)
                    }
                }
            }
        }
        return OfflinePartnerMarkersCache.Snapshot(types, favOrder)
    }

    private suspend fun pendingFavoritePayloadsForPartner(
        partnerId: Int,
    ): List<OfflineFavoriteOutboxPayload> {
        // Unsent favorite entries in id order, parsed, then filtered to this partner.
        return dao.outboxByKinds(listOf("FAVORITE")).asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .sortedBy { it.id }
            .mapNotNull { e ->
                gson.fromJson(e.payloadJson, OfflineFavoriteOutboxPayload::class.java)
            }
            .filter { it.request.partnerId == partnerId }
            .toList()
    }

    /** Партнёры с локально добавленными/удалёнными на телефоне избранными, ещё не отправленными. */
    private suspend fun pendingFavoritePartnerIds(): Set<Int> {
        return dao.outboxByKinds(listOf("FAVORITE"))
            .asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .mapNotNull { entity ->
                gson.fromJson(entity.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                    ?.request
                    ?.partnerId
            }
            .filter { it > 0 }
            .toSet()
    }

    /**
     * Перечитать товары с pick/favorite для всех известных партнёров, контрагентов
     * с задолженностями и контрагентов с локальной избранностью.
     */
    suspend fun refreshPartnerItemMarkersAfterSync(
        pack: OfflineSyncPackDTO,
        onProgress: ((String) -> Unit)? = null
    ) {
        // Insertion-ordered set: partners already cached, partners with open debts in the pack,
        // then partners with unsent favorites; duplicates collapse.
        val ids = linkedSetOf<Int>()
        ids.addAll(OfflinePartnerMarkersCache.cachedPartnerIds(context))
        ids.addAll(pack.openDebts.map { it.partnerId }.filter { it > 0 })
        ids.addAll(pendingFavoritePartnerIds())
        if (ids.isEmpty()) return
        val total = ids.size
        // All partners are fetched in parallel on the IO dispatcher; one failing fetch cancels the
        // others and the exception leaves this function.
        coroutineScope {
            ids.mapIndexed { index, pid ->
                async(Dispatchers.IO) {
                    onProgress?.invoke("сведения о выборе · ${index + 1}/$total (${pid})")
                    refreshPartnerMarkers(pid)
                    pid
                }
            }.awaitAll()
        }
    }

    /**
     * Обновить отметки pick/favorite для указанных контрагентов (id > 0, без повторов).
     * Не пересобирает весь пак.
     */
    suspend fun refreshPartnerItemMarkersForPartners(partnerIds: Collection<Int>) {
        // Same per-partner fetch as after a download, but each failure is caught, so the remaining
        // partners still refresh.
        val ids = partnerIds.filter { it > 0 }.distinct()
        if (ids.isEmpty()) return
        coroutineScope {
            ids.map { pid ->
                async(Dispatchers.IO) { runCatching { refreshPartnerMarkers(pid) } }
            }.awaitAll()
        }
    }

    /** Отметките на партньора от Мениджъра, заедно с неизпратените локални любими. */
    private suspend fun refreshPartnerMarkers(partnerId: Int) {
        // requireBody throws on an HTTP error or empty body, and the partner's cached markers are
        // then left as they were.
        savePartnerItemMarkersMerged(partnerId, requireBody(api.getPartnerItemMarkers(partnerId)))
    }

    /** Лайк избранного: сразу в кэш телефона и в очередь на сервер при следующей отправке. */
    suspend fun toggleLocalFavoriteItem(
        request: FavoriteItemRequestDTO,
        add: Boolean
    ): OfflinePartnerMarkersCache.Snapshot {
        // The cache changes first, and the returned snapshot reflects the toggle whether or not a
        // new outbox entry is kept.
        val snap = OfflinePartnerMarkersCache.toggleFavorite(
            context = context,
            partnerId = request.partnerId,
            goodId = request.goodId,
            favorite = add
        )
        enqueueFavoriteOutbox(request, add)
        return snap
    }

    private suspend fun enqueueFavoriteOutbox(request: FavoriteItemRequestDTO, add: Boolean) {
        // Example: liking a good that has a queued REMOVE deletes that REMOVE and queues nothing;
        // liking it twice leaves a single ADD.
        val neg = if (add) "REMOVE" else "ADD"
        val wanted = if (add) "ADD" else "REMOVE"
        val related = dao.outboxByKinds(listOf("FAVORITE"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        for (e in related) {
            val p = gson.fromJson(e.payloadJson, OfflineFavoriteOutboxPayload::class.java) ?: continue
            if (p.request.partnerId != request.partnerId || p.request.goodId != request.goodId) continue
            // Противоположное действие ещё не отправлено: оба взаимно гасятся.
            if (p.action == neg) {
                dao.deleteOutboxEntry(e.id)
                return
            }
            if (p.action == wanted) return
        }
        // clientAcct holds the good id; 71 is also the marker type written for favorites in
        // mergeServerMarkersWithPendingFavorites.
        insertOutboxAndBackup(
            OfflineOutboxEntity(
                kind = "FAVORITE",
                operationType = 71,
                clientAcct = request.goodId,
                payloadJson = gson.toJson(
                    OfflineFavoriteOutboxPayload(
                        action = wanted,
                        request = request
                    )
                )
            )
        )
    }

    suspend fun allocateNextInvoiceNumber(objectId: Int): String {
        DetailedOpsLog.settlementInvoice("allocateNextInvoiceNumber objectId=$objectId (OperType=101)")
        return try {
            val raw = allocateClientAcct(
                operationType = 101,
                objectId = objectId
            )
            // For example raw 42 becomes 0000000042.
            val formatted = formatInvoiceNumber(raw)
            DetailedOpsLog.settlementInvoice("allocateNextInvoiceNumber OK raw=$raw formatted=$formatted")
            formatted
        } catch (e: Exception) {
            DetailedOpsLog.settlementInvoice("allocateNextInvoiceNumber FAIL objectId=$objectId: ${e.message}")
            throw e
        }
    }

    suspend fun allocateCreditNoteInvoiceNumber(objectId: Int, relatedInvoiceNumber: String): String {
        // Корректировки используют ту же нумерацию, что и продажи; relatedInvoiceNumber не используется.
        return allocateNextInvoiceNumber(objectId)
    }

    /**
     * Moves the counter to one past a number the server used and never lowers it. Example: counter
     * 50, server used 57 gives 58; server used 45 leaves 50.
     */
    private suspend fun advanceAcctCounterAfterServerAcct(operationType: Int, objectId: Int, serverAcct: Int) {
        if (objectId <= 0 || operationType <= 0 || serverAcct <= 0) return
        allocationMutex.withLock {
            // ensureAcctCounterExists can throw when no snapshot row exists; the exception leaves
            // the lock and reaches the upload loop.
            ensureAcctCounterExists(operationType, objectId)
            val counter = dao.getAcctCounter(operationType, objectId) ?: return
            val desired = maxOf(counter.nextAcct, serverAcct + 1)
            if (desired > counter.nextAcct) {
                dao.updateAcctNext(operationType, objectId, desired)
                updateAcctCountersSnapshotEntry(operationType, objectId, desired)
            }
        }
    }

    /**
     * Matches a snapshot row of the same type for this object or one without an object; maxAcct
     * and nextAcct only grow, so an existing nextAcct 30 with a new value 25 stays 30.
     */
    private fun updateAcctCountersSnapshotEntry(operationType: Int, objectId: Int, nextAcct: Int) {
        // The numberByObject flag is read and saved back unchanged together with the updated list.
        val numberByObject = OfflineMasterDataCache.readNumberByObject(context)
        val list = OfflineMasterDataCache.readAcctCountersSnapshot(context).toMutableList()
        val index = list.indexOfFirst {
            it.operationType == operationType &&
                (it.objectId == objectId || it.objectId <= 0)
        }
        // maxAcct is one below nextAcct, never negative.
        val maxAcct = maxOf(0, nextAcct - 1)
        if (index >= 0) {
            val existing = list[index]
            list[index] = existing.copy(
                objectId = if (existing.objectId > 0) existing.objectId else objectId,
                maxAcct = maxOf(existing.maxAcct, maxAcct),
                nextAcct = maxOf(existing.nextAcct, nextAcct)
            )
        } else {
            list.add(
                OfflineAcctCounterDTO(
                    operationType = operationType,
                    objectId = objectId,
                    maxAcct = maxAcct,
                    nextAcct = nextAcct
                )
            )
        }
        OfflineMasterDataCache.saveAcctCountersSnapshot(context, list, numberByObject)
    }

    /**
     * Prefers the object in sync meta, then the first payload row's object, then the object saved
     * in app_settings.
     */
    private suspend fun resolveObjectIdForOutboxEntry(entry: OfflineOutboxEntity): Int {
        dao.getSyncMetaCore()?.objectId?.takeIf { it > 0 }?.let { return it }
        val dtos = runCatching {
            gson.fromJson<List<CreateOperationDTO>>(
                entry.payloadJson,
                object : TypeToken<List<CreateOperationDTO>>() {}.type
            )
        }.getOrNull().orEmpty()
        return dtos.firstOrNull()?.objectId?.takeIf { it > 0 }
            ?: resolveSyncObjectId(0)
    }

    private fun OfflineOutboxKind.toCounterOperationType(): Int? = when (this) {
        OfflineOutboxKind.DELIVERY -> 1
        OfflineOutboxKind.SALE -> 2
        OfflineOutboxKind.CREDIT,
        OfflineOutboxKind.RECLAMATION -> 27
        OfflineOutboxKind.STORNO -> 34
        else -> null
    }

    /**
     * Raises each counter past the highest number this session used for that operation type, on
     * the synced object; nothing happens without one.
     */
    private suspend fun reconcileAcctCountersAfterUpload(sessionStats: OfflineUploadSessionStats) {
        val objectId = resolveSyncObjectId(0)
        if (objectId <= 0) return
        sessionStats.opAcctRanges.forEach { (operationType, range) ->
            if (operationType > 0) {
                advanceAcctCounterAfterServerAcct(operationType, objectId, range.last)
            }
        }
    }

    /**
     * Завантажує лічильники документів із сервера та застосовує їх,
     * якщо відповідь успішна й містить лічильники.
     */
    internal suspend fun refreshAcctCountersFromServer(objectId: Int, userId: Int) {
        val response = api.getOfflineAcctCounters(objectId, userId)
        if (!response.isSuccessful) return
        val body = response.body() ?: return
        if (!body.ok || body.acctCounters.isEmpty()) return
        applyAlignedServerCounters(objectId, body.acctCounters, body.numberByObject)
    }

    /** Номер накладної з offline-даних за типом операції та номером документа. */
    suspend fun lookupInvoiceNumberForSale(operationType: Int, documentNumber: Int): String? {
        if (documentNumber <= 0) return null
        val keys = saleInvoiceKeys()
        return keys[operationType to documentNumber]
            ?: keys[2 to documentNumber]
            ?: keys[16 to documentNumber]
    }

    private suspend fun applyAlignedServerCounters(
        objectId: Int,
        counters: List<OfflineAcctCounterDTO>,
        numberByObject: Boolean
    ) {
        // Each server row is aligned with pending outbox numbers and the local counter, written to
        // the DB one at a time, and also collected for the cached snapshot.
        val normalizedRows = counters.mapNotNull { dto ->
            val entity = toAcctCounterEntity(dto, objectId) ?: return@mapNotNull null
            // Operation type 101 takes its pending maximum from invoice numbers
            val pendingMax = if (entity.operationType == 101) {
                maxPendingInvoiceNumberValue()
            } else {
                maxPendingAcctForOperation(entity.operationType)
            }
            // The current local counter is read before the upsert, so it takes part in the
            // alignment.
            val localNext = dao.getAcctCounter(entity.operationType, entity.objectId)?.nextAcct
            val alignedNext = computeAlignedNextAcct(
                serverNext = entity.nextAcct,
                maxPending = pendingMax,
                localNext = localNext
            ) ?: entity.nextAcct
                
            val alignedEntity = entity.copy(nextAcct = alignedNext)
            dao.upsertAcctCounters(listOf(alignedEntity))
            
            // The snapshot row keeps maxAcct at least alignedNext - 1.
            dto.copy(
                objectId = alignedEntity.objectId,
                maxAcct = maxOf(dto.maxAcct, alignedNext - 1),
                nextAcct = alignedNext
            )
        }
            
        // An empty result leaves the previous snapshot in place.
        if (normalizedRows.isNotEmpty()) {
            OfflineMasterDataCache.saveAcctCountersSnapshot(context, normalizedRows, numberByObject)
        }
    }

    /**
     * Leading zeros are stripped, so 0000000042 gives 42; a value of only zeros becomes blank
     * after stripping and the second parse reads it as 0; non-numeric text gives null.
     */
    private fun invoiceNumberToLong(value: String): Long? {
        val normalized = value.trim()
        if (normalized.isEmpty()) return null
        return normalized.trimStart('0').toLongOrNull() ?: normalized.toLongOrNull()
    }

    /**
     * Values below 1 become 1 and are left-padded with zeros to ten digits; longer values are not
     * cut.
     */
    private fun formatInvoiceNumber(value: Long): String =
        value.coerceAtLeast(1L).toString().padStart(10, '0')

    private fun formatInvoiceNumber(value: Int): String =
        formatInvoiceNumber(value.toLong())

    suspend fun loadLocalOpenDebts(partnerId: Int, objectId: Int): List<LocalOpenDebt> {
        if (partnerId <= 0) return emptyList()
        // Queued settlements are subtracted from outbox documents inside buildOutboxOpenDebts;
        // cached debts were already reduced when each settlement was enqueued.
        val settled = settledAmountByDoc()
        val fromOutbox = buildOutboxOpenDebts(partnerId, objectId, settled)
        val keysFromOutbox = fromOutbox.map { it.operationType to it.documentNumber }.toSet()
        val merged = linkedMapOf<Pair<Int, Int>, LocalOpenDebt>()
        OfflineMasterDataCache.readOpenDebts(context)
            .filter { it.partnerId == partnerId }
            .forEach { debt ->
                val key = debt.operationType to debt.documentNumber
                // A cached row is kept only when no outbox document has the same (type, number)
                // and it is more than 0.01 away from zero.
                if (key !in keysFromOutbox) {
                    val remaining = debt.openAmount
                    if (!(abs(remaining) <= 0.01)) {
                        merged[key] = debt.copy(openAmount = remaining)
                    }
                }
            }
        fromOutbox.forEach { debt ->
            merged[debt.operationType to debt.documentNumber] = debt
        }
        // Sorted by operation type, then document number.
        return merged.values.sortedWith(
            compareBy<LocalOpenDebt> { it.operationType }
                .thenBy { it.documentNumber }
        )
    }

    /**
     * Sum of open amounts of unpaid documents (operation types 2, 26 and 16) whose due date,
     * or document date when no due date is set, is before today.
     */
    suspend fun unpaidDocumentsSumForPriceRules(
        partnerId: Int,
        objectId: Int
    ): Double {
        if (partnerId <= 0) return 0.0
        val today = LocalDate.now()
        // A negative object id is treated as 0, which means every object.
        val safeObjectId = objectId.coerceAtLeast(0)
        val debts = loadLocalOpenDebts(partnerId, safeObjectId)
        var sum = 0.0
        debts.asSequence()
            .filter { debt ->
                when (debt.operationType) {
                    2, 26, 16 -> true
                    else -> false
                }
            }
            .filter { it.openAmount > 0.01 }
            .filter { debt ->
                val dueDate = parseOpenDebtDate(debt.endDate) ?: parseOpenDebtDate(debt.date)
                dueDate?.isBefore(today) == true
            }
            .forEach { sum += it.openAmount }
        return sum.coerceAtLeast(0.0)
    }

    /**
     * Reads the first ten characters as yyyy-MM-dd, then as dd.MM.yyyy; anything shorter or in
     * another format gives null.
     */
    private fun parseOpenDebtDate(raw: String?): LocalDate? {
        val trimmed = raw?.trim()?.take(10).orEmpty()
        if (trimmed.length < 10) return null
        return runCatching { LocalDate.parse(trimmed) }.getOrNull()
            ?: runCatching {
                LocalDate.parse(
                    trimmed,
                    DateTimeFormatter.ofPattern("dd.MM.yyyy")
                )
            }.getOrNull()
    }

    /**
     * Union of partners with a cached debt beyond ±0.01 and partners whose unsent documents are
     * not fully covered by queued settlements.
     */
    suspend fun partnerIdsWithLocalOpenDebt(objectId: Int): Set<Int> {
        val settled = settledAmountByDoc()
        val ids = mutableSetOf<Int>()
        OfflineMasterDataCache.readOpenDebts(context).forEach { debt ->
            if (debt.partnerId > 0 && abs(debt.openAmount) > 0.01) {
                ids += debt.partnerId
            }
        }
        listOf(
            OfflineOutboxKind.SALE,
            OfflineOutboxKind.DELIVERY,
            OfflineOutboxKind.STORNO,
            OfflineOutboxKind.CREDIT,
            OfflineOutboxKind.RECLAMATION
        ).forEach { kind ->
            dao.outboxByKinds(listOf(kind.name))
                .filter { it.status != "SENT" }
                .forEach { entity ->
                    val rows = parseOperationRows(entity.payloadJson)
                    if (rows.isNullOrEmpty()) return@forEach
                    val pid = rows.firstOrNull()?.partnerId ?: 0
                    if (pid <= 0) return@forEach
                    if (objectId > 0 && rows.first().objectId != objectId) return@forEach
                    val acct = entity.clientAcct.takeIf { it > 0 }
                        ?: rows.first().requestedAcct
                        ?: return@forEach
                    val opType = entity.operationType.takeIf { it > 0 }
                        ?: rows.first().operationType
                    val total = documentTotalFromRows(rows)
                    val key = opType to acct
                    val paid = settled[key] ?: 0.0
                    // withSign gives the paid amount the document's sign, so a refund total of -50
                    // with 50 paid leaves 0, and a sale of 120 with 100 paid leaves 20.
                    val remaining = total - paid.withSign(total)
                    if (abs(remaining) > 0.01) {
                        ids += pid
                    }
                }
        }
        return ids
    }

    /**
     * Keyed by (partner, type, number): cached debts first, then outbox-derived rows replace
     * matching keys.
     */
    suspend fun loadAllLocalOpenDebts(objectId: Int): List<LocalOpenDebt> {
        val settledByDoc = settledAmountByDoc()
        val result = mutableMapOf<Triple<Int, Int, Int>, LocalOpenDebt>()
        for (d in OfflineMasterDataCache.readOpenDebts(context)) {
            if (d.partnerId <= 0 || kotlin.math.abs(d.openAmount) <= 0.01) continue
            result[Triple(d.partnerId, d.operationType, d.documentNumber)] = d
        }
        val partnerIds = result.keys.map { it.first }.toMutableSet().apply {
            addAll(partnerIdsWithLocalOpenDebt(objectId))
        }
        for (partnerId in partnerIds) {
            val local = buildOutboxOpenDebts(partnerId, objectId, settledByDoc)
            for (row in local) {
                if (kotlin.math.abs(row.openAmount) <= 0.01) continue
                result[Triple(row.partnerId, row.operationType, row.documentNumber)] = row
            }
        }
        return result.values.toList()
    }

    /**
     * Open debts of one partner from outbox documents not yet sent, less the amounts already settled.
     */
    private suspend fun buildOutboxOpenDebts(
        partnerId: Int,
        objectId: Int,
        settledByDoc: Map<Pair<Int, Int>, Double>,
    ): List<LocalOpenDebt> {
        val out = mutableListOf<LocalOpenDebt>()
        val kinds = listOf(
            OfflineOutboxKind.SALE.name,
            OfflineOutboxKind.DELIVERY.name,
            OfflineOutboxKind.STORNO.name,
            OfflineOutboxKind.CREDIT.name,
            OfflineOutboxKind.RECLAMATION.name,
        )
        for (kind in kinds) {
            for (row in dao.outboxByKinds(listOf(kind)).filter { it.status != "SENT" }) {
                val rows = parseOperationRows(row.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                if ((first.partnerId ?: 0) != partnerId) continue
                if (objectId > 0 && first.objectId != objectId) continue
                // The document number comes from the entry, else the first row's requestedAcct;
                // entries with neither are skipped.
                val acct = when {
                    row.clientAcct > 0 -> row.clientAcct
                    first.requestedAcct != null -> first.requestedAcct
                    else -> continue
                }
                // The operation type comes from the entry when positive, else from the first row.
                val opType = row.operationType.takeIf { it > 0 } ?: first.operationType
                val total = documentTotalFromRows(rows)
                // Example: total 120.0 with 100.0 settled leaves 20.0 open; 120.0 settled leaves
                // nothing, so the document is skipped. A refund brings a negative total towards zero.
                val paid = settledByDoc[(opType to acct)] ?: 0.0
                val open = total - paid.withSign(total)
                if (abs(open) <= 0.01) continue
                out.add(
                    LocalOpenDebt(
                        partnerId = first.partnerId ?: partnerId,
                        operationType = opType,
                        documentNumber = acct,
                        openAmount = open,
                        date = first.date.take(10),
                    ),
                )
            }
        }
        return out
    }

    suspend fun localUninvoicedSales(partnerId: Int, objectId: Int, apiKind: String): List<UninvoicedSaleDTO> {
        if (partnerId <= 0) return emptyList()
        // apiKind deliveries switches both the invoice keys and the outbox kind to deliveries; any
        // other value means sales.
        val invoiced = if (apiKind == "deliveries") deliveryInvoiceKeys() else saleInvoiceKeys()
        val kinds = if (apiKind == "deliveries") {
            listOf(OfflineOutboxKind.DELIVERY)
        } else {
            listOf(OfflineOutboxKind.SALE)
        }
        val locations = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val importerName = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("user_name", null)?.trim()?.takeIf { it.isNotEmpty() }
        // Payment types of queued settlements, attached to each listed document when known.
        val paymentTypeByDoc = settlementPaymentTypeByDoc()
        val result = mutableListOf<UninvoicedSaleDTO>()
        for (kind in kinds) {
            val entities = dao.outboxByKinds(listOf(kind.name)).filter { it.status != "SENT" }
            for (entity in entities) {
                val rows = parseOperationRows(entity.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                if ((first.partnerId ?: 0) != partnerId) continue
                if (objectId > 0 && first.objectId != objectId) continue
                val documentNumber = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
                val docType = entity.operationType.takeIf { it > 0 } ?: first.operationType
                // Documents that already have a queued invoice are left out.
                if (invoiced.containsKey(docType to documentNumber)) continue
                val total = documentTotalFromRows(rows)
                // The transaction time shown is when the entry was queued, in device local time.
                val transacToShow = formatUserRealTime(entity.createdAtEpochMs)
                val loc = locations[first.objectId]
                result.add(
                    UninvoicedSaleDTO(
                        operationType = docType,
                        documentNumber = documentNumber,
                        date = first.date.take(10),
                        total = total,
                        importer = importerName,
                        branchOfficeName = loc?.name,
                        transacDateTime = transacToShow,
                        settlementPaymentType = paymentTypeByDoc[docType to documentNumber]
                    )
                )
            }
        }
        // Newest first, ties broken by document number.
        return result.sortedWith(
            compareBy<UninvoicedSaleDTO> { it.date }.reversed()
                .thenBy { it.documentNumber }
        )
    }

    /**
     * Later settlements overwrite earlier ones for the same document, so the last in DAO order
     * wins; settlements with a non-positive payment type are ignored.
     */
    private suspend fun settlementPaymentTypeByDoc(): Map<Pair<Int, Int>, Int> {
        val out = LinkedHashMap<Pair<Int, Int>, Int>()
        dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status != "SENT" }
            .forEach { entity ->
                val request = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
                val paymentType = request.paymentType.takeIf { it > 0 } ?: return@forEach
                request.documents.forEach { doc ->
                    out[doc.operationType to doc.documentNumber] = paymentType
                }
            }
        return out
    }

    /**
     * When the invoice should take its payment type from settlements, a single distinct type
     * across its sales is used; with none or several, the request's own type stays. The flag is
     * cleared in both cases.
     */
    private suspend fun resolveInvoiceRequestForUpload(request: CreateInvoiceRequestDTO): CreateInvoiceRequestDTO {
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        val resolved = request.sales
            .mapNotNull { sale -> byDoc[sale.operationType to sale.documentNumber] }
            .distinct()
        return if (resolved.size == 1) {
            request.copy(paymentType = resolved.first(), useSettlementPaymentType = false)
        } else {
            request.copy(useSettlementPaymentType = false)
        }
    }

    /**
     * Same for a credit note, looked up by its own (type, number).
     */
    private suspend fun resolveCreditNoteRequestForUpload(request: CreateCreditNoteRequestDTO): CreateCreditNoteRequestDTO {
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        val resolved = byDoc[request.creditNote.operationType to request.creditNote.documentNumber]
        return if (resolved != null && resolved > 0) {
            request.copy(paymentType = resolved, useSettlementPaymentType = false)
        } else {
            request.copy(useSettlementPaymentType = false)
        }
    }

    /**
     * Yerel "Qəbul edilmiş fakturalar" siyahısı.
     *
     * Yerli outbox-da hələ göndərilməmiş, faktura açarı olan çatdırılma sənədləri.
     */
    suspend fun localReceivedDeliveryInvoices(
        partnerId: Int,
        objectId: Int,
    ): List<UninvoicedSaleDTO> {
        if (partnerId <= 0) {
            return emptyList()
        }
        // Only deliveries covered by a queued delivery invoice are listed, with that invoice
        // number; without any such invoice the list is empty.
        val invoiceKeys = deliveryInvoiceKeys()
        if (invoiceKeys.isEmpty()) {
            return emptyList()
        }
        val locationsById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val userName = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("user_name", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val result = ArrayList<UninvoicedSaleDTO>()
        val entities = dao.outboxByKinds(listOf("DELIVERY")).filter { it.status != "SENT" }
        for (entity in entities) {
            val rows = parseOperationRows(entity.payloadJson)
            if (rows.isNullOrEmpty()) {
                continue
            }
            val first = rows.first()
            if ((first.partnerId ?: 0) != partnerId || (objectId > 0 && first.objectId != objectId)) {
                continue
            }
            // Sənəd nömrəsi: əvvəlcə outbox sətri, yoxdursa payload-dakı sorğu nömrəsi.
            val acct = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
            val operationType = entity.operationType.takeIf { it > 0 } ?: first.operationType
            val invoiceNumber = invoiceKeys[operationType to acct] ?: continue
            result.add(
                UninvoicedSaleDTO(
                    operationType,
                    acct,
                    first.date.take(10),
                    documentTotalFromRows(rows),
                    userName,
                    locationsById[first.objectId]?.name,
                    formatUserRealTime(entity.createdAtEpochMs),
                    isLocal = true,
                    invoiceNumber = invoiceNumber,
                )
            )
        }
        return result.sortedWith(
            compareBy<UninvoicedSaleDTO> { it.date }.reversed().thenBy { it.documentNumber }
        )
    }

    /**
     * Yerel "İstifadəçi hesabatları" faktura siyahısı.
     * Yerli outbox sənədləri, ən yenisi əvvəl.
     */
    suspend fun localReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
    ): List<SaleDocumentMetaDTO> {
        // The list is then sorted newest first by userRealTime, falling back to document date.
        val since = effectiveReportsSinceEpochMs()
        return buildLocalOutboxReportDocuments(reportKind, userRealTimeFilter, objectId, since)
            .sortedByDescending { documentMetaEpochMs(it) }
    }

    /**
     * Hesabatın başlanğıc epoch ms-i.
     */
    private suspend fun effectiveReportsSinceEpochMs(): Long {
        // Offline kassa növbəsində gözləyən sətir varsa, onları FULL (bütün tarix) göstər.
        val pending = dao.pendingOutboxCount()
        if (pending > 0) {
            return 0L
        }
        // Yalnız barışıb qurtarmış sessiya: son növbəti başlanğıc.
        return OfflineMasterDataCache.reportsSessionSinceEpochMs(context)
    }

    /**
     * Starts a new reports session: clears the reports and print caches, deletes SENT outbox rows,
     * then stores the server's last-seven-days document lists for each report kind.
     */
    suspend fun refreshReportsSessionAfterSync(objectId: Int, userId: Int) {
        val now = System.currentTimeMillis()
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, now)
        OfflineTradeDocumentPrintCache.clearAll(context)
        dao.deleteSentOutbox()
        // The manager's lists of the last week, which now hold what was sent, for the offline reports.
        val (from, to) = OrdersUserRealTimeFilter.sqlRange(OrdersUserRealTimeFilter.LAST_7_DAYS)
        OrdersViewModel.ReportsLoadKind.entries.forEach { kind ->
            val docs = requireBody(api.getSaleDocumentsMeta(objectId, userId.takeIf { it > 0 }, from, to, document_type_code = kind.metaKind))
            OfflineMasterDataCache.saveReportsCache(context, kind.offlineCacheKind, docs)
        }
    }

    /**
     * Yerel "Ödəniş hesabatları" siyahısı.
     */
    suspend fun localSettlementPaymentsReport(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        direction: SettlementPaymentDirectionFilter,
        paymentMethod: SettlementPaymentMethodFilter,
    ): List<SettlementPaymentReportDTO> {
        val since = effectiveReportsSinceEpochMs()
        return buildLocalSettlementPaymentRows(userRealTimeFilter, since)
            .filter { matchesSettlementFilters(it, direction, paymentMethod) }
            .sortedByDescending { documentMetaEpochMs(
                SaleDocumentMetaDTO(
                    operationType = it.operationType,
                    documentNumber = it.documentNumber,
                    userRealTime = it.userRealTime,
                )
            ) }
    }

    suspend fun buildLocalRecapitulationReport(objectId: Int): RecapitulationReportDTO {
        val sinceMs = effectiveReportsSinceEpochMs()
        val saleOutbox = buildLocalRecapitulationReportOutboxEntries(
            sinceMs,
            arrayOf(OfflineOutboxKind.SALE, OfflineOutboxKind.INVOICE),
        ).filter { it.kind == OfflineOutboxKind.SALE.name }
        val deliveryOutbox = buildLocalRecapitulationReportOutboxEntries(
            sinceMs,
            arrayOf(OfflineOutboxKind.DELIVERY),
        )
        val stornoOutbox = buildLocalRecapitulationReportOutboxEntries(
            sinceMs,
            arrayOf(OfflineOutboxKind.STORNO),
        )

        // Пары (operation_type, acct) уже известных ЗН-доков, по которым локальные
        // credit/reclamation entries делятся на «сопоставленные» и «несопоставленные».
        val creditNoteMetaByDoc = creditNoteInvoiceMetaByDoc()

        val allCreditReclaimOutbox = buildLocalRecapitulationReportOutboxEntries(
            sinceMs,
            arrayOf(OfflineOutboxKind.CREDIT, OfflineOutboxKind.RECLAMATION),
        )

        val matchedCreditNotesOutbox = mutableListOf<OfflineOutboxEntity>()
        val unmatchedCreditNotesOutbox = mutableListOf<OfflineOutboxEntity>()
        // Credit and reclamation entries are split by whether a credit-note invoice is queued for
        // their (type, number); entries without a number always go to the unmatched group.
        allCreditReclaimOutbox.forEach { entity ->
            val row = parseOperationRows(entity.payloadJson)?.firstOrNull()
            val refAcct = entity.clientAcct.takeIf { it > 0 } ?: row?.requestedAcct ?: 0
            // Без типа операции в записи и в payload берётся тип 27.
            val refOpType = entity.operationType.takeIf { it > 0 } ?: row?.operationType ?: 27
            val target =
                if (refAcct > 0 && creditNoteMetaByDoc.containsKey(refOpType to refAcct))
                    matchedCreditNotesOutbox else unmatchedCreditNotesOutbox
            target.add(entity)
        }

        fun aggOutbox(items: List<OfflineOutboxEntity>): Pair<Int, Double> =
            buildLocalRecapitulationReportDocAgg(objectId, items)

        val (saleCnt, saleSum) = aggOutbox(saleOutbox)
        val (deliveryCnt, deliverySum) = aggOutbox(deliveryOutbox)
        val (stornoCnt, stornoSum) = aggOutbox(stornoOutbox)
        val (matchedCnt, matchedSum) = aggOutbox(matchedCreditNotesOutbox)
        val (unmatchedCnt, unmatchedSum) = aggOutbox(unmatchedCreditNotesOutbox)

        // Берёт ЗП (sales) и ДОТ (deliveries) из локального outbox.
        val salesDocs = buildLocalOutboxReportDocuments(
            reportKind = OrdersViewModel.ReportsLoadKind.SALES,
            userRealTimeFilter = OrdersUserRealTimeFilter.TODAY,
            objectId = objectId,
            sinceMs = sinceMs,
            ignoreUserRealTimeFilter = true,
        )
        val deliveryDocs = buildLocalOutboxReportDocuments(
            reportKind = OrdersViewModel.ReportsLoadKind.DELIVERIES,
            userRealTimeFilter = OrdersUserRealTimeFilter.TODAY,
            objectId = objectId,
            sinceMs = sinceMs,
            ignoreUserRealTimeFilter = true,
        )
        // Invoice counts use distinct invoice numbers: one invoice covering three sales counts
        // once, while all three sale totals are summed.
        val invoicedSalesDocs = salesDocs.filter { isInvoiced(it) }
        val invoicedDeliveries = deliveryDocs.filter { isInvoiced(it) }
        val salesInvoiceCount = invoicedSalesDocs.mapNotNull { it.invoiceNumber?.trim() }
            .filter { it.isNotEmpty() }.distinct().size
        val salesInvoiceSum = invoicedSalesDocs.sumOf { it.documentTotal }
        val deliveryInvoiceCount = invoicedDeliveries.mapNotNull { it.invoiceNumber?.trim() }
            .filter { it.isNotEmpty() }.distinct().size
        val deliveryInvoiceSum = invoicedDeliveries.sumOf { it.documentTotal }

        val settlementRows = buildLocalSettlementPaymentRows(
            userRealTimeFilter = OrdersUserRealTimeFilter.TODAY,
            sinceEpochMs = sinceMs,
            ignoreUserRealTimeFilter = true,
        )
        val settlementForObj = if (objectId > 0) {
            settlementRows.filter {
                val ts = documentMetaEpochMs(
                    SaleDocumentMetaDTO(operationType = it.operationType, documentNumber = it.documentNumber, userRealTime = it.userRealTime)
                )
                ts >= sinceMs || sinceMs <= 0L
            }
        } else {
            settlementRows
        }
        // Income and expense are split by the paid document's operation type; the cash balance is
        // income minus expense.
        val incomeInReport = settlementForObj
            .filter { OrdersViewModel.isSettlementIncomeOperation(it.operationType) }
            .sumOf { it.amount }
        val expenseInReport = settlementForObj
            .filter { !OrdersViewModel.isSettlementIncomeOperation(it.operationType) }
            .sumOf { it.amount }
        val cashBalance = incomeInReport - expenseInReport

        // Stock value comes from the full local stock report, without a search filter and
        // including rows with zero stock.
        val stockRows = buildLocalStockReport(objectId = objectId, searchQuery = null, onlyPositive = false)
        val stockValueSum = stockRows.totalValue

        return RecapitulationReportDTO(
            saleCount = saleCnt, saleSum = saleSum,
            salesInvoiceCount = salesInvoiceCount, salesInvoiceSum = salesInvoiceSum,
            deliveryCount = deliveryCnt, deliverySum = deliverySum,
            deliveryInvoiceCount = deliveryInvoiceCount, deliveryInvoiceSum = deliveryInvoiceSum,
            stornoCount = stornoCnt, stornoSum = stornoSum,
            creditNotesReportedCount = matchedCnt, creditNotesReportedSum = matchedSum,
            creditNotesUnreportedCount = unmatchedCnt, creditNotesUnreportedSum = unmatchedSum,
            salesCashIncome = incomeInReport, salesCashExpense = expenseInReport,
            salesCashBalance = cashBalance,
            stockValueSum = stockValueSum,
        )
    }

    suspend fun buildLocalStockReport(
        objectId: Int,
        searchQuery: String?,
        onlyPositive: Boolean
    ): StockReportDTO {
        // Offline stock balance per object, valued at the catalog sale price for the object's price group.
        val stockByItem = OfflineMasterDataCache.readStoreMap(context)
        val catalog = OfflineMasterDataCache.readItems(context)
        // The object's price group selects which catalog sale price values the stock; an unknown
        // object uses group 0.
        val location = OfflineMasterDataCache.readLocations(context).firstOrNull { it.id == objectId }
        val objectPriceGroup = location?.priceGroup ?: 0
        val q = searchQuery?.trim()?.lowercase().orEmpty()
        val rows = catalog
            .mapNotNull { item ->
                val qty = stockByItem[item.id] ?: 0.0
                // With onlyPositive, quantities at or below 1e-4 are dropped.
                if (onlyPositive && qty <= 1e-4) return@mapNotNull null
                // Search is a lowercase substring match over name, code, all barcodes and catalog
                // number.
                if (q.isNotEmpty()) {
                    val hay = listOf(item.name, item.code, item.barcode, item.barcode2, item.barcode3, item.catalog1)
                        .joinToString(" ")
                        .lowercase()
                    if (!hay.contains(q)) return@mapNotNull null
                }
                val salePrice = item.catalogSalePriceForObjectPriceGroup(objectPriceGroup)
                // Each row is rounded with roundMoney, and the total is rounded again after
                // summing.
                val stockValue = OperationDocumentTotals.roundMoney(qty * salePrice)
                StockReportRowDTO(
                    goodId = item.id,
                    itemCode = item.code,
                    itemBarcode = item.barcode,
                    itemName = item.name,
                    measure = item.measure,
                    quantity = qty,
                    salePrice = salePrice,
                    stockValue = stockValue
                )
            }
            .sortedBy {
                // Items are ordered by the leading number in their name; names without one go last
                // and keep catalog order, because sortedBy is stable.
                extractArticleFolderPrefixNumber(it.itemName ?: "") ?: Int.MAX_VALUE
            }

        val total = OperationDocumentTotals.roundMoney(rows.sumOf { it.stockValue })
        return StockReportDTO(objectId = objectId, totalValue = total, rows = rows)
    }

    /** Водещото число в името на артикула („12. Мляко“ → 12), или null без такова. */
    private fun extractArticleFolderPrefixNumber(name: String): Int? =
        Regex("^\\s*(\\d+)").find(name)?.groupValues?.get(1)?.toIntOrNull()

    suspend fun buildLocalExpiringLotsReport(
        objectId: Int,
        searchQuery: String?
    ): ExpiringLotsReportDTO {
        val lotsByItem = OfflineMasterDataCache.readStoreLotsByItem(context)
        val items = OfflineMasterDataCache.readItems(context)
        return buildExpiringLotsFromStoreLots(objectId, lotsByItem, items, searchQuery)
    }

    /** Builds the expiring-lots report from store lots; rows are sorted by end date, item name, then lot label. */
    fun buildExpiringLotsFromStoreLots(
        objectId: Int,
        lotsByItem: Map<Int, List<StoreDTO>>,
        items: List<ItemDTO>,
        searchQuery: String?
    ): ExpiringLotsReportDTO {
        val itemsById = items.associateBy { it.id }
        val q = searchQuery?.trim()?.lowercase().orEmpty()
        val rows = ArrayList<ExpiringLotReportRowDTO>()
        for ((itemId, stores) in lotsByItem) {
            val item = itemsById[itemId] ?: continue
            for (s in stores) {
                val qty = s.quantity ?: 0.0
                // Lines with quantity at or below 1e-4 are skipped; lines without an object id
                // pass any object filter.
                if (qty <= 1e-4) continue
                if (objectId > 0 && s.objectId != null && s.objectId != objectId) continue
                if (q.isNotEmpty()) {
                    val hay = listOf(
                        item.name,
                        item.code,
                        item.barcode,
                        s.lot,
                        s.serialNumber,
                        s.storageLocation
                    ).joinToString(" ").lowercase()
                    if (!hay.contains(q)) continue
                }
                rows += ExpiringLotReportRowDTO(
                    itemId = itemId,
                    itemCode = item.code,
                    name = item.name,
                    measure = item.measure,
                    lot = s.lot,
                    endDate = s.endDate,
                    serialNumber = s.serialNumber,
                    productionDate = s.productionDate,
                    storageLocation = s.storageLocation,
                    quantity = qty
                )
            }
        }
        val sorted = rows.sortedWith(
            compareBy(
                { parseLotEndDateSortKey(it.endDate) },
                { (it.name ?: "").lowercase() },
                { (expiringLotDisplayLabel(it.lot)).lowercase() }
            )
        )
        return ExpiringLotsReportDTO(objectId = objectId, rows = sorted)
    }

    /**
     * Missing or unparsable end dates sort last; others sort by the start of that day in the
     * device zone.
     */
    private fun parseLotEndDateSortKey(raw: String?): Long {
        if (raw.isNullOrBlank()) return Long.MAX_VALUE
        return runCatching {
            LocalDate.parse(raw.trim().take(10), DateTimeFormatter.ISO_LOCAL_DATE)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrDefault(Long.MAX_VALUE)
    }

    /**
     * Blank lot names and NA in any case all sort as NA.
     */
    private fun expiringLotDisplayLabel(lot: String?): String {
        val t = lot?.trim().orEmpty()
        if (t.isEmpty() || t.equals("NA", ignoreCase = true)) return "NA"
        return t
    }

    private suspend fun buildLocalRecapitulationReportOutboxEntries(
        fromEpochMs: Long,
        kinds: Array<OfflineOutboxKind>
    ): List<OfflineOutboxEntity> {
        // Unsent outbox entries of the given kinds, created at or after fromEpochMs (all when fromEpochMs <= 0).
        val pendingKinds =
            kinds.flatMap { k -> dao.outboxByKinds(listOf(k.name)) }
        return pendingKinds
            .filter { it.status != "SENT" }
            .filter { fromEpochMs <= 0L || it.createdAtEpochMs >= fromEpochMs }
    }

    // Document count and summed document totals; objectId <= 0 takes every object.
    private fun buildLocalRecapitulationReportDocAgg(
        objectId: Int,
        entries: List<OfflineOutboxEntity>
    ): Pair<Int, Double> {
        var docCount = 0
        var amount = 0.0
        for (o in entries) {
            val rows = parseOperationRows(o.payloadJson) ?: continue
            if (rows.isEmpty()) continue
            val first = rows.first()
            if (objectId > 0 && first.objectId != objectId) continue
            docCount += 1
            amount += documentTotalFromRows(rows)
        }
        return docCount to amount
    }

    // Builds report rows from settlement outbox entries that have not been sent yet.
    private suspend fun buildLocalSettlementPaymentRows(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        sinceEpochMs: Long,
        ignoreUserRealTimeFilter: Boolean = false
    ): List<SettlementPaymentReportDTO> {
        val partnerMap = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        // A non-positive since value means no cutoff.
        val cutoff = if (sinceEpochMs > 0L) sinceEpochMs else 0L
        return dao.outboxByKinds(listOf("SETTLEMENT"))
            .asSequence()
            .filter { it.status != "SENT" }
            .filter { cutoff <= 0L || it.createdAtEpochMs >= cutoff }
            .filter { ignoreUserRealTimeFilter || matchesUserRealTimeFilter(it.createdAtEpochMs, userRealTimeFilter) }
            .mapNotNull { entity ->
                val req = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@mapNotNull null
                // A row takes the first document of the settlement; with none, type 2 and number 0
                // are shown.
                val docType = req.documents.firstOrNull()?.operationType ?: 2
                val docNumber = req.documents.firstOrNull()?.documentNumber ?: 0
                val (paymentName, paymentId) = paymentTypeLabel(req.paymentType)
                // id is the outbox entry id, and the amount is the whole settlement amount.
                SettlementPaymentReportDTO(
                    entity.id.toInt(),
                    docType,
                    docNumber,
                    req.partnerId,
                    partnerMap[req.partnerId]?.company.orEmpty(),
                    req.amount,
                    req.paymentType,
                    paymentName,
                    paymentId,
                    formatUserRealTime(entity.createdAtEpochMs)
                )
            }
            .toList()
    }

    private fun settlementRowKey(row: SettlementPaymentReportDTO): String =
        "${row.id}|${row.operationType}|${row.documentNumber}"

    /**
     * CASH matches payment method 1 and CARD method 3; method 2 (bank transfer) only shows under
     * ALL.
     */
    private fun matchesSettlementFilters(
        row: SettlementPaymentReportDTO,
        directionFilter: SettlementPaymentDirectionFilter,
        paymentMethodFilter: SettlementPaymentMethodFilter
    ): Boolean {
        val directionMatches = when (directionFilter) {
            SettlementPaymentDirectionFilter.ALL -> true
            SettlementPaymentDirectionFilter.INCOME -> OrdersViewModel.isSettlementIncomeOperation(row.operationType)
            SettlementPaymentDirectionFilter.EXPENSE -> !OrdersViewModel.isSettlementIncomeOperation(row.operationType)
        }
        val methodMatches = when (paymentMethodFilter) {
            SettlementPaymentMethodFilter.ALL -> true
            SettlementPaymentMethodFilter.CASH -> row.paymentMethod == 1
            SettlementPaymentMethodFilter.CARD -> row.paymentMethod == 3
        }
        return directionMatches && methodMatches
    }

    // Maps a payment type id to its display label and payment-method code.
    private fun paymentTypeLabel(paymentTypeId: Int): Pair<String, Int> = when (paymentTypeId) {
        // Ids 1 to 3 have their own labels; any other id, 0 included, gets the other-type label
        // with method 3, so the CARD filter also matches it.
        1 -> "Плащане в брой" to 1
        2 -> "Превод по сметка" to 2
        3 -> "Дебитна/Кредитна карта" to 3
        else -> "Друг тип плащане" to 3
    }

    private suspend fun buildLocalOutboxReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
        sinceMs: Long,
        ignoreUserRealTimeFilter: Boolean = false
    ): List<SaleDocumentMetaDTO> {
        val outboxKind = reportKindToOutboxKind(reportKind) ?: return emptyList()
        // Reclamation reports also cover credit entries still waiting in the outbox.
        val kindNames = when (reportKind) {
            // RECLAMATION reads RECLAMATION and CREDIT entries; every other report kind reads its
            // single mapped kind.
            OrdersViewModel.ReportsLoadKind.RECLAMATION ->
                listOf("RECLAMATION", "CREDIT")

            else -> listOf(outboxKind.name)
        }
        // Unsent entries created at or after sinceMs, or all of them when sinceMs <= 0.
        val rows = dao.outboxByKinds(kindNames).filter { entity ->
            entity.status != "SENT" &&
                (sinceMs <= 0L || entity.createdAtEpochMs >= sinceMs)
        }
        // Lookup maps are built once before the loop, not per entry.
        val settledAmountByDoc = settledAmountByDoc()
        val saleInvoiceKeysForCn = saleInvoiceKeys()
        val deliveryKeysForCn = deliveryInvoiceKeys()
        val creditMetaByDoc = creditNoteInvoiceMetaByDoc()
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        return rows.mapNotNull { entity ->
            if (!ignoreUserRealTimeFilter &&
                !matchesUserRealTimeFilter(entity.createdAtEpochMs, userRealTimeFilter)
            ) {
                return@mapNotNull null
            }
            val kinds = parseOperationRows(entity.payloadJson)
            if (kinds.isNullOrEmpty()) return@mapNotNull null
            val kind = kinds.first()
            if (objectId > 0 && kind.objectId != objectId) return@mapNotNull null
            // Entries with no clientAcct and no requestedAcct in the first row are left out.
            val objAcct = (entity.clientAcct.takeIf { it > 0 } ?: kind.requestedAcct) ?: return@mapNotNull null
            val operationType = entity.operationType.takeIf { it > 0 } ?: kind.operationType
            val partnerId = kind.partnerId ?: 0
            val partner = partnersById[partnerId]
            val documentTotal = documentTotalFromRows(kinds)
            val key = operationType to objAcct
            val payerName = partner?.company
            val userRealTimeText = formatUserRealTime(entity.createdAtEpochMs)
            val cnMeta = creditMetaByDoc[key]
            // CREDIT_NOTE lists only documents with a queued credit-note invoice; RECLAMATION
            // lists only those without one.
            when (reportKind) {
                OrdersViewModel.ReportsLoadKind.CREDIT_NOTE -> if (cnMeta == null) return@mapNotNull null
                OrdersViewModel.ReportsLoadKind.RECLAMATION -> if (cnMeta != null) return@mapNotNull null
                else -> Unit
            }
            val saleSrcDocId = kind.srcDocId?.takeIf { it > 0 }
            // Invoice of the source sale (or delivery) document a credit note refers to.
            val saleInvoiceKeyForCn =
                if (reportKind == OrdersViewModel.ReportsLoadKind.CREDIT_NOTE && saleSrcDocId != null) {
                    // For credit notes, the invoice of the source sale is looked up as type 2,
                    // then type 16, with srcDocId as the number.
                    saleInvoiceKeysForCn[2 to saleSrcDocId]
                        ?: saleInvoiceKeysForCn[16 to saleSrcDocId]
                } else {
                    null
                }
            // Invoice number precedence: the credit-note invoice, then a sale invoice, then a
            // delivery invoice for the same (type, number).
            val effectiveInvoiceKey = when {
                cnMeta != null -> cnMeta.first
                key in saleInvoiceKeysForCn -> saleInvoiceKeysForCn[key]
                key in deliveryKeysForCn -> deliveryKeysForCn[key]
                else -> null
            }
            val invoiced = !effectiveInvoiceKey.isNullOrBlank()
            val settled = settledAmountByDoc[key] ?: 0.0
            // openAmount is the total minus queued settlements, floored at 0, so negative totals
            // show 0 open.
            SaleDocumentMetaDTO(
                operationType = operationType,
                documentNumber = objAcct,
                hasInvoice = invoiced,
                invoiceNumber = effectiveInvoiceKey,
                openAmount = (documentTotal - settled).coerceAtLeast(0.0),
                relatedInvoiceNumber = cnMeta?.second ?: saleInvoiceKeyForCn,
                relatedInvoiceDate = cnMeta?.third,
                documentDate = kind.date.take(10),
                partnerId = partnerId,
                partnerName = payerName,
                userRealTime = userRealTimeText,
                documentTotal = documentTotal
            )
        }
    }

    /**
     * Parses userRealTime as local yyyy-MM-dd HH:mm:ss, accepting a T separator; if it is missing
     * or fails, uses the start of documentDate; 0 when neither parses.
     */
    private fun documentMetaEpochMs(doc: SaleDocumentMetaDTO): Long {
        doc.userRealTime?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            runCatching {
                java.time.LocalDateTime.parse(raw.replace('T', ' ').take(19), fmt)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }.getOrNull()?.takeIf { it > 0L }?.let { return it }
        }
        val day = doc.documentDate?.trim()?.take(10).orEmpty()
        if (day.length < 10) return 0L
        return runCatching {
            LocalDate.parse(day)
                .atStartOfDay(java.time.ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrDefault(0L)
    }

    /**
     * Продажи по товарам из неотправленной очереди за 7..90 дн. для [TransferRequestSuggestMerge].
     * Продажа считается со знаком +1, сторно/возврат — со знаком -1; дни учитываются только по продажам.
     */
    suspend fun localTransferSuggestSoldByGood(objectId: Int, analysisDays: Int): Map<Int, TransferRequestSuggestMerge.LocalSold> {
        if (objectId <= 0) return emptyMap()
        // Example: 3 days is raised to 7 and 120 is cut to 90.
        val days = analysisDays.coerceIn(7, 90)
        val today = LocalDate.now()
        val from = today.minusDays(days.toLong())
        // The window runs from today minus the days through today inclusive.
        val toExclusive = today.plusDays(1)
        val qtyByGood = LinkedHashMap<Int, Double>()
        val datesByGood = LinkedHashMap<Int, MutableSet<String>>()
        dao.outboxByKinds(listOf("SALE", "STORNO", "CREDIT", "RECLAMATION"))
            .filter { it.status != "SENT" }
            .forEach { entity ->
                val lines = parseOperationRows(entity.payloadJson)
                if (lines.isNullOrEmpty()) return@forEach
                val first = lines.first()
                if (first.objectId != objectId) return@forEach
                val opType = entity.operationType.takeIf { it > 0 } ?: first.operationType
                // Types 2 and 16 add quantity, 27 and 34 subtract it; any other type is ignored.
                val sign = when (opType) {
                    2, 16 -> 1
                    27, 34 -> -1
                    else -> return@forEach
                }
                // The day comes from the first row's userRealTime when it has at least ten
                // characters, else from its date.
                val dayKey = transferSuggestDayKey(first)
                if (dayKey.isEmpty()) return@forEach
                val d = try {
                    LocalDate.parse(dayKey.take(10))
                } catch (_: Throwable) {
                    null
                } ?: return@forEach
                if (d.isBefore(from) || !d.isBefore(toExclusive)) return@forEach
                lines.forEach { row ->
                    val gid = row.goodId
                    // The row's own sign is ignored; the document type alone sets the direction.
                    val q = row.qtty.absoluteValue
                    if (gid <= 0 || q <= 1e-9) return@forEach
                    qtyByGood[gid] = (qtyByGood[gid] ?: 0.0) + sign * q
                    if (sign > 0) {
                        // Distinct sale days are counted only for sales, not for returns.
                        datesByGood.getOrPut(gid) { mutableSetOf() }.add(dayKey.take(10))
                    }
                }
            }
        // Goods whose net quantity is not positive are dropped, for example 5 sold and 5 returned.
        return qtyByGood.mapNotNull { (gid, q) ->
            if (q <= 1e-9) return@mapNotNull null
            val ud = datesByGood[gid]?.size ?: 0
            gid to TransferRequestSuggestMerge.LocalSold(q, ud)
        }.toMap()
    }

    private fun transferSuggestDayKey(row: CreateOperationDTO): String {
        val u = row.userRealTime?.trim().orEmpty()
        if (u.length >= 10) return u.take(10)
        val dt = row.date.trim().take(10)
        return dt
    }

    suspend fun localPartnerSaleOperationsForStorno(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): List<OperationDTO> {
        val sales = dao.outboxByKinds(listOf("SALE"))
            .filter { it.status != "SENT" }
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        val locationsById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val out = mutableListOf<OperationDTO>()
        sales.forEach { entity ->
            val lines = parseOperationRows(entity.payloadJson)
            if (lines.isNullOrEmpty()) return@forEach
            val docDate = lines.first().date.take(10)
            // yyyy-MM-dd strings compare lexicographically in date order; both bounds are
            // inclusive.
            if (docDate < dateFrom || docDate > dateTo) return@forEach
            val first = lines.first()
            if (first.partnerId != partnerId) return@forEach
            if (objectId > 0 && first.objectId != objectId) return@forEach
            val opType = entity.operationType.takeIf { it > 0 } ?: first.operationType
            // Only type 2 and 16 sales are offered for storno.
            if (opType != 2 && opType != 16) return@forEach
            val acct = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: return@forEach
            // Every row of the document becomes its own OperationDTO with a 1-based position id.
            lines.forEachIndexed { idx, row ->
                val p = row.partnerId?.let { partnersById[it] }
                val l = locationsById[row.objectId]
                out += row.toOperationDto(
                    documentNumber = acct,
                    fallbackId = idx + 1,
                    partner = p,
                    selectedObjectName = l?.name,
                    createdAtEpochMs = entity.createdAtEpochMs,
                )
            }
        }
        return out
    }

    /** Офлайн продажи, чей номер накладной совпадает с введённым (сравнение по нормализованной строке). */
    suspend fun localSalesForInvoiceNumber(invoiceNumber: String): List<InvoiceSaleRefDTO> {
        val q = normalizeInvoiceNumberForMatch(invoiceNumber)
        if (q.isEmpty()) return emptyList()
        // The same normalization is applied to the query and to every stored number, so 42 finds
        // 0000000042.
        return saleInvoiceKeys()
            .filterValues { stored -> normalizeInvoiceNumberForMatch(stored) == q }
            .keys
            .map { (optype, docnum) -> InvoiceSaleRefDTO(optype, docnum) }
            .distinctBy { it.operationType to it.documentNumber }
            .sortedBy { it.documentNumber }
    }

    /** Нормализация номера: «42» == «0000000042». */
    private fun normalizeInvoiceNumberForMatch(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return t
        // Positive numbers are padded to ten digits, so 42 gives 0000000042; non-numeric text or
        // zero is only trimmed.
        return t.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.let { String.format(Locale.US, "%010d", it) }
            ?: t
    }

    /** Пары (тип, номер) продаж в очереди с их номером накладной. */
    suspend fun localInvoicedSaleKeys(): Map<Pair<Int, Int>, String> = saleInvoiceKeys()

    /**
     * Пары (тип операции, номер документа), по которым в очереди есть чек ЭККА (FISCAL_ECR).
     */
    suspend fun localFiscalBonSaleKeys(): Set<Pair<Int, Int>> {
        val out = mutableSetOf<Pair<Int, Int>>()
        dao.outboxByKinds(listOf("FISCAL_ECR")).forEach { e ->
            val dto = runCatching { gson.fromJson(e.payloadJson, RecordEcrReceiptRequestDTO::class.java) }.getOrNull()
                ?: return@forEach
            // Entries without a positive document number or receipt id are ignored.
            if (dto.documentNumber <= 0 || dto.receiptId <= 0L) return@forEach
            out.add(dto.operationType to dto.documentNumber)
        }
        return out
    }

    /**
     * Numery dokumentów sprzedaży z lokalnych kluczy paragonów fiskalnych
     * oraz z cache paragonów źródłowych.
     */
    suspend fun localFiscalBonSaleAccts(): Set<Int> {
        // Only the document numbers are kept, so sales with the same number but different types
        // merge.
        val fromOutbox = localFiscalBonSaleKeys().mapTo(mutableSetOf()) { it.second }
        val fromCache = OfflineFiscalSourceReceiptCache.cachedSaleDocumentNumbers(context)
        return fromOutbox + fromCache
    }

    /** Payment type label per settle document key from outbox settlements created in the given period. */
    suspend fun localSettlementPaymentTypesForPeriod(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String
    ): Map<Pair<Int, Int>, String> {
        val result = mutableMapOf<Pair<Int, Int>, String>()
        val settlements = dao.outboxByKinds(listOf("SETTLEMENT"))
        for (entity in settlements) {
            val request = runCatching { gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) }.getOrNull()
                ?: continue
            if (request.partnerId != partnerId) continue
            if (objectId > 0 && request.objectId != objectId) continue
            val doc = request.documents.firstOrNull() ?: continue
            // The entry's creation day in the device zone is compared as a string against the
            // inclusive range.
            val createdDate = Instant.ofEpochMilli(entity.createdAtEpochMs)
                .atZone(java.time.ZoneId.systemDefault())
                .toLocalDate()
                .toString()
            if (createdDate < dateFrom || createdDate > dateTo) continue
            // Only settlements whose first document is a type 2 or 16 sale count; later
            // settlements overwrite earlier labels for the same document.
            if (doc.operationType != 2 && doc.operationType != 16) continue
            val (label, _) = paymentTypeLabel(request.paymentType)
            result[doc.operationType to doc.documentNumber] = label
        }
        return result
    }

    suspend fun localDocumentOperations(documentNumber: Int, operationType: Int): List<OperationDTO> {
        // Takes the first entry of the kinds mapped from the type whose clientAcct, or first row's
        // requestedAcct, equals the number; status is not checked here.
        val kinds = OfflineOutboxKind.kindsForOperationLookup(operationType)
        val entity = dao.outboxByKinds(kinds.map { it.name }).firstOrNull { outbox ->
            outbox.clientAcct == documentNumber || parseOperationRows(outbox.payloadJson)
                ?.firstOrNull()
                ?.requestedAcct == documentNumber
        } ?: return emptyList()
        val rows = parseOperationRows(entity.payloadJson) ?: return emptyList()
        // A non-positive clientAcct is displayed as the number that was asked for.
        val displayAcct = if (entity.clientAcct > 0) entity.clientAcct else documentNumber
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        val locationsById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        return rows.mapIndexed { index, row ->
            row.toOperationDto(
                documentNumber = displayAcct,
                fallbackId = index + 1,
                partner = row.partnerId?.let { partnersById[it] },
                selectedObjectName = locationsById[row.objectId]?.name,
                createdAtEpochMs = entity.createdAtEpochMs
            )
        }
    }

    suspend fun localSaleDocumentMeta(
        documentNumber: Int,
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int
    ): SaleDocumentMetaDTO? {
        // Goes through the full report list, so the same session cutoff, filters and invoice data
        // apply.
        return localReportDocuments(reportKind, userRealTimeFilter, objectId)
            .firstOrNull { it.documentNumber == documentNumber }
    }

    private fun reportKindToOutboxKind(reportKind: OrdersViewModel.ReportsLoadKind): OfflineOutboxKind = when (reportKind) {
        OrdersViewModel.ReportsLoadKind.SALES -> OfflineOutboxKind.SALE
        OrdersViewModel.ReportsLoadKind.RECLAMATION -> OfflineOutboxKind.RECLAMATION
        OrdersViewModel.ReportsLoadKind.CREDIT_NOTE -> OfflineOutboxKind.CREDIT
        OrdersViewModel.ReportsLoadKind.DELIVERIES -> OfflineOutboxKind.DELIVERY
        OrdersViewModel.ReportsLoadKind.STORNO -> OfflineOutboxKind.STORNO
    }

    fun applySettlementToOpenDebtsCache(request: SettlePaymentsRequestDTO) {
        applySettlementToOpenDebtsCacheInternal(request)
    }

    /**
     * Zapisuje lokalne rozliczenia w nakładce sesji, sumując kwoty dla każdego dokumentu.
     */
    fun recordSessionSettlementOverlay(request: SettlePaymentsRequestDTO) {
        if (request.amount <= 0.0001) return
        val list = OfflineMasterDataCache.readSessionSettlementOverlay(context).toMutableList()
        // The amount is spread over the documents in order, each taking at most its own amount:
        // 100 over documents of 60 and 70 records 60 and 40.
        var remaining = request.amount
        for (doc in request.documents) {
            if (remaining <= 0.0001) break
            val cap = doc.amount ?: 0.0
            if (cap <= 0.0001) continue
            val apply = minOf(remaining, cap)
            remaining -= apply
            val idx = list.indexOfFirst { it.operationType == doc.operationType && it.documentNumber == doc.documentNumber }
            if (idx >= 0) {
                list[idx] = list[idx].copy(amount = list[idx].amount + apply)
            } else {
                list += SessionSettlementEntry(doc.operationType, doc.documentNumber, apply)
            }
        }
        OfflineMasterDataCache.writeSessionSettlementOverlay(context, list)
    }

    /**
     * Same spreading as the overlay. Each share moves the cached open amount toward zero (added to
     * negative amounts, subtracted from positive ones), and rows within 0.01 of zero are removed.
     */
    private fun applySettlementToOpenDebtsCacheInternal(request: SettlePaymentsRequestDTO) {
        if (request.amount <= 0.0001) return
        var remaining = request.amount
        val list = OfflineMasterDataCache.readOpenDebts(context).toMutableList()
        for (doc in request.documents) {
            if (remaining <= 0.0001) break
            val cap = doc.amount ?: 0.0
            if (cap <= 0.0001) continue
            val apply = minOf(remaining, cap)
            remaining -= apply
            val idx = list.indexOfFirst {
                it.operationType == doc.operationType && it.documentNumber == doc.documentNumber
            }
            // A document missing from the cache still uses up its share of the amount.
            if (idx < 0) continue
            val d = list[idx]
            val newOpen = when {
                d.openAmount < 0 -> d.openAmount + apply
                else -> d.openAmount - apply
            }
            if (abs(newOpen) <= 0.01) list.removeAt(idx) else list[idx] = d.copy(openAmount = newOpen)
        }
        OfflineMasterDataCache.writeOpenDebts(context, list)
    }

    private fun reapplySessionSettlementOverlay() {
        val overlay = OfflineMasterDataCache.readSessionSettlementOverlay(context)
        if (overlay.isEmpty()) return
        for (e in overlay) {
            if (e.amount <= 0.0001) continue
            val fake = SettlePaymentsRequestDTO(
                partnerId = 0,
                objectId = 0,
                paymentType = 0,
                amount = e.amount,
                documents = listOf(
                    SettleDocumentRequestDTO(
                        operationType = e.operationType,
                        documentNumber = e.documentNumber,
                        amount = e.amount
                    )
                )
            )
            applySettlementToOpenDebtsCacheInternal(fake)
        }
        pruneSessionSettlementOverlay()
    }

    /**
     * Убираем local overlay только тогда, когда долг реально исчез из локального open-debts cache.
     */
    private fun pruneSessionSettlementOverlay() {
        val debts = OfflineMasterDataCache.readOpenDebts(context)
            .map { it.operationType to it.documentNumber }
            .toSet()
        val overlay = OfflineMasterDataCache.readSessionSettlementOverlay(context)
        val pruned = overlay.filter { (it.operationType to it.documentNumber) in debts }
        if (pruned.size != overlay.size) {
            OfflineMasterDataCache.writeSessionSettlementOverlay(context, pruned)
        }
    }

    /**
     * Called right after the debts cache is replaced, so each queued settlement is applied once on
     * top of fresh server balances.
     */
    private suspend fun reapplyPendingSettlementsToOpenDebtsCache() {
        val rows = dao.outboxByKinds(listOf("SETTLEMENT")).filter { it.status != "SENT" }
        rows.forEach { row ->
            val request = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
            applySettlementToOpenDebtsCache(request)
        }
    }

    /**
     * Суммы ещё не отправленных расчётов из outbox, распределённые по документам.
     */
    private suspend fun settledAmountByDoc(): MutableMap<Pair<Int, Int>, Double> {
        val map = mutableMapOf<Pair<Int, Int>, Double>()
        dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status != "SENT" }
            .forEach { row ->
                val request = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
                // Same spreading as in the cache: a settlement of 100 over documents needing 60
                // and 70 credits 60 and 40, and amounts from several settlements add up per
                // document.
                var remaining = request.amount
                request.documents.forEach { doc ->
                    if (remaining <= 0.0001) return@forEach
                    val need = doc.amount ?: 0.0
                    if (need <= 0.0001) return@forEach
                    val covered = minOf(remaining, need)
                    if (covered <= 0.0001) return@forEach
                    val key = doc.operationType to doc.documentNumber
                    map[key] = (map[key] ?: 0.0) + covered
                    remaining -= covered
                }
            }
        return map
    }

    /** Сумма локальных расчётов из outbox по документу и метка типа оплаты последнего из них. */
    suspend fun localSettlementForDocument(
        operationType: Int,
        documentNumber: Int,
        partnerId: Int = 0,
        objectId: Int? = null
    ): Pair<Double, String?>? {
        // Counts only the shares of settlements that list this document; status is not filtered
        // here, so any SENT settlements the DAO still returns are included.
        var total = 0.0
        var paymentTypeLabel: String? = null
        dao.outboxByKinds(listOf("SETTLEMENT"))
            .forEach { row ->
                val request = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java)
                    ?: return@forEach
                if (partnerId > 0 && request.partnerId != partnerId) return@forEach
                if (objectId != null && objectId > 0 && request.objectId != objectId) return@forEach
                if (request.documents.isEmpty()) {
                    return@forEach
                }
                val matchesDocument = request.documents.any {
                    it.documentNumber == documentNumber && it.operationType == operationType
                }
                if (!matchesDocument) return@forEach
                val label = paymentTypeLabel(request.paymentType).first
                // Other documents in the same settlement are skipped rather than charged, so the
                // whole settlement amount is available to this document's entries.
                var remaining = request.amount
                request.documents.forEach { document ->
                    if (remaining <= 0.0001) return@forEach
                    if (document.documentNumber != documentNumber || document.operationType != operationType) return@forEach
                    val need = document.amount ?: 0.0
                    if (need <= 0.0001) return@forEach
                    val covered = minOf(remaining, need)
                    if (covered <= 0.0001) return@forEach
                    total += covered
                    remaining -= covered
                    paymentTypeLabel = label
                }
            }
        // Returns null when nothing was covered; otherwise the total with the label of the last
        // contributing settlement.
        if (total <= 0.0001 && paymentTypeLabel.isNullOrBlank()) return null
        return total to paymentTypeLabel
    }

    /**
     * The first queued invoice that lists this sale decides: its payment type when positive,
     * otherwise null without looking at later invoices.
     */
    suspend fun findInvoicePaymentTypeId(operationType: Int, documentNumber: Int): Int? {
        dao.outboxByKinds(listOf("INVOICE"))
            .forEach { row ->
                val payload = gson.fromJson(row.payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: return@forEach
                payload.request.sales.firstOrNull {
                    it.operationType == operationType && it.documentNumber == documentNumber
                } ?: return@forEach
                val paymentTypeId = payload.request.paymentType
                if (paymentTypeId > 0) return paymentTypeId
                return null
            }
        return null
    }

    suspend fun pendingInvoiceDocKeys(kind: String): Set<Pair<Int, Int>> {
        return when (kind) {
            "deliveries" -> deliveryInvoiceKeys().keys
            else -> saleInvoiceKeys().keys
        }
    }

    suspend fun findPendingSaleInvoiceNumber(operationType: Int, documentNumber: Int): String? {
        return saleInvoiceKeys()[operationType to documentNumber]
    }

    // Deletes the first pending invoice outbox entry that covers the given sale document.
    suspend fun removePendingSaleInvoice(operationType: Int, documentNumber: Int): Boolean {
        val pending = dao.outboxByKinds(listOf(KIND_INVOICE))
            .filter { it.status != STATUS_SENT }
        for (e in pending) {
            val env = gson.fromJson(e.payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: continue
            val matches = env.request.sales.any { op ->
                op.operationType == operationType && op.documentNumber == documentNumber
            }
            if (matches) {
                dao.deleteOutboxEntry(e.id)
                return true
            }
        }
        return false
    }

    /**
     * Reads every INVOICE entry the DAO returns, including SENT ones not yet deleted; a sale
     * listed in several invoices keeps the last one.
     */
    private suspend fun saleInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = linkedMapOf<Pair<Int, Int>, String>()
        dao.outboxByKinds(listOf(KIND_INVOICE)).forEach { e ->
            val env = gson.fromJson(e.payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: return@forEach
            val reserved = env.invoiceNumber
            env.request.sales.forEach { op ->
                out[op.operationType to op.documentNumber] = reserved
            }
        }
        return out
    }

    /**
     * Maps the credit note's (type, number) to its reserved number, related invoice number and
     * related invoice date; blank related fields become null.
     */
    private suspend fun creditNoteInvoiceMetaByDoc(): Map<Pair<Int, Int>, Triple<String, String?, String?>> {
        val out = linkedMapOf<Pair<Int, Int>, Triple<String, String?, String?>>()
        dao.outboxByKinds(listOf(KIND_CREDIT_NOTE_INVOICE))
            .filter { it.status != STATUS_SENT }
            .forEach { e ->
                val env = gson.fromJson(e.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java) ?: return@forEach
                val reserved = env.creditNoteNumber.trim().takeIf { it.isNotEmpty() } ?: return@forEach
                val cn = env.request.creditNote
                val relInv = env.request.relatedInvoiceNumber.trim().ifEmpty { null }
                val relDate = env.request.relatedInvoiceDate?.trim()?.takeIf { it.isNotEmpty() }
                out[cn.operationType to cn.documentNumber] = Triple(reserved, relInv, relDate)
            }
        return out
    }

    /**
     * Reserved numbers of unsent sales invoices and credit-note invoices together, because both
     * draw from the type 101 counter.
     */
    private suspend fun collectPendingInvoiceNumbers(): Set<String> {
        val out = linkedSetOf<String>()
        dao.outboxByKinds(listOf(KIND_INVOICE, KIND_CREDIT_NOTE_INVOICE))
            .filter { it.status != STATUS_SENT }
            .forEach { e ->
                when (e.kind) {
                    KIND_INVOICE -> gson.fromJson(e.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                        ?.let { out += it.invoiceNumber }
                    KIND_CREDIT_NOTE_INVOICE -> gson.fromJson(e.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                        ?.let { out += it.creditNoteNumber }
                }
            }
        return out
    }

    /**
     * Invoice numbers are trimmed; a delivery listed in several receipts keeps the last.
     */
    private suspend fun deliveryInvoiceKeys(): Map<Pair<Int, Int>, String> {
        val out = linkedMapOf<Pair<Int, Int>, String>()
        dao.outboxByKinds(listOf(KIND_DELIVERY_INVOICE)).forEach { e ->
            val payload = gson.fromJson(e.payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java) ?: return@forEach
            val invoiceNumber = payload.invoiceNumber.trim()
            payload.deliveries.forEach { d ->
                out[d.operationType to d.documentNumber] = invoiceNumber
            }
        }
        return out
    }

    /**
     * Any parse failure, including a payload that is a JSON object rather than a list, gives null
     * instead of throwing.
     */
    private fun parseOperationRows(payloadJson: String): List<CreateOperationDTO>? {
        val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
        return runCatching { gson.fromJson<List<CreateOperationDTO>>(payloadJson, type) }.getOrNull()
    }

    /**
     * A filter without both bounds matches every time.
     */
    private fun matchesUserRealTimeFilter(epochMs: Long, filter: OrdersUserRealTimeFilter): Boolean {
        val (urtFrom, urtTo) = OrdersUserRealTimeFilter.sqlRange(filter)
        if (urtFrom.isNullOrBlank() || urtTo.isNullOrBlank()) return true
        return matchesUrtStringRange(epochMs, urtFrom, urtTo)
    }

    /**
     * The range is start-inclusive and end-exclusive in device local time; both bounds must be
     * yyyy-MM-dd HH:mm:ss.
     */
    private fun matchesUrtStringRange(epochMs: Long, urtFrom: String, urtTo: String): Boolean {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val from = LocalDateTime.parse(urtFrom, formatter)
        val to = LocalDateTime.parse(urtTo, formatter)
        val dt = Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
        return !dt.isBefore(from) && dt.isBefore(to)
    }

    private fun formatUserRealTime(epochMs: Long): String {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        return Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(formatter)
    }

    /**
     * Each lookup reads the whole item cache; zero or negative VAT rates give null.
     */
    private fun vatRateForGoodId(goodId: Int): Double? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatRatePercent
            ?.takeIf { it > 0.0 }
    }

    /**
     * Blank measures give null.
     */
    private fun measureForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.measure?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun vatGroupForGoodId(goodId: Int): String? {
        if (goodId <= 0) return null
        return OfflineMasterDataCache.readItems(context)
            .firstOrNull { it.id == goodId }
            ?.vatGroup?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun CreateOperationDTO.toOperationDto(
        documentNumber: Int,
        fallbackId: Int,
        partner: PartnerDTO?,
        selectedObjectName: String?,
        createdAtEpochMs: Long? = null
    ): OperationDTO {
        // Discount is clamped to 0–100 percent and applied to priceOut, for example priceOut 10
        // with discount 15 gives 8.5; priceIn is discounted only for types 1 and 42.
        val appliedDiscount = discount.coerceIn(0.0, 100.0)
        val appliedPriceOut = (priceOut * (1.0 - (appliedDiscount / 100.0))).coerceAtLeast(0.0)
        val appliedPriceIn = when (operationType) {
            1, 42 -> (priceIn * (1.0 - (appliedDiscount / 100.0))).coerceAtLeast(0.0)
            else -> priceIn
        }

        return OperationDTO(
            id = fallbackId,
            operationType = operationType,
            fiscalDocNumber = documentNumber,
            date = date,
            partnerId = partnerId,
            partnerCompany = partner?.company,
            partnerCompany2 = partner?.company2,
            partnerBulstat = partner?.bulstat,
            partnerCity = partner?.city,
            partnerCity2 = partner?.city2,
            partnerAddress = partner?.address,
            partnerAddress2 = partner?.address2,
            partnerMol = partner?.mol,
            partnerMol2 = partner?.mol2,
            partnerTaxNo = partner?.taxNo,
            objectId = objectId,
            objectName = selectedObjectName,
            userId = userId,
            goodId = goodId,
            goodName = goodName,
            goodCatalog1 = goodCatalog1,
            measure = measureForGoodId(goodId),
            qtty = qtty,
            priceIn = appliedPriceIn,
            priceOut = appliedPriceOut,
            lot = lot,
            lotId = lotId,
            lotEndDate = lotEndDate,
            lotProductionDate = lotProductionDate,
            storageLocation = storageLocation,
            discount = appliedDiscount,
            note = note,
            userRealTime = resolveOperationUserRealTime(this, createdAtEpochMs),
            vatRate = vatRateForGoodId(goodId),
            vatGroup = vatGroupForGoodId(goodId)
        )
    }

    /**
     * Falls back from the row's userRealTime to the entry's creation time, then to the row date
     * with T replaced by a space and cut to 19 characters.
     */
    private fun resolveOperationUserRealTime(row: CreateOperationDTO, recordedAtEpochMs: Long?): String {
        row.userRealTime?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (recordedAtEpochMs != null && recordedAtEpochMs > 0L) {
            return formatUserRealTime(recordedAtEpochMs)
        }
        return row.date.replace('T', ' ').take(19)
    }

    /**
     * Removes all whitespace and upper-cases, so bg 123 456 matches BG123456.
     */
    private fun normalizePartnerMatchField(raw: String?): String =
        raw?.trim()?.replace(Regex("\\s+"), "")?.uppercase(Locale.ROOT).orEmpty()

    /**
     * Deleted partners never match. A match is an equal company name ignoring case, an equal
     * normalized Bulstat, or an equal normalized VAT number, each counted only when both sides are
     * non-empty.
     */
    private fun partnerMatchesCreateRequest(
        partner: PartnerDTO,
        request: CreatePartnerRequestDTO
    ): Boolean {
        if (partner.deleted) return false
        if (request.company.trim().let { it.isNotEmpty() } &&
            partner.company.trim().equals(request.company.trim(), ignoreCase = true)
        ) {
            return true
        }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        if (requestBulstat.isNotEmpty()) {
            val partnerBulstat = normalizePartnerMatchField(partner.bulstat)
            if (partnerBulstat.isNotEmpty() && partnerBulstat == requestBulstat) return true
        }
        val requestTaxNoRaw = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNoRaw.isNotEmpty()) {
            val partnerTaxNoRaw = normalizePartnerMatchField(partner.taxNo)
            if (partnerTaxNoRaw.isNotEmpty() && partnerTaxNoRaw == requestTaxNoRaw) return true
        }
        return false
    }

    /** Looks for a matching partner in the cached master data, then among unsent partner creations in the outbox. */
    private suspend fun findDuplicateCachedPartner(request: CreatePartnerRequestDTO): PartnerDTO? {
        val fromMaster = OfflineMasterDataCache.readPartners(context)
            .firstOrNull { partnerMatchesCreateRequest(it, request) }
        if (fromMaster != null) return fromMaster

        dao.outboxByKinds(listOf("PARTNER"))
            .filter { it.status != "SENT" }
            .forEach { entity ->
                val payload = gson.fromJson(entity.payloadJson, OfflinePartnerOutboxPayload::class.java) ?: return@forEach
                // A queued duplicate is returned from the cache when present, else rebuilt from
                // its queued request.
                if (partnerRequestsDuplicate(payload.request, request)) {
                    val existing = OfflineMasterDataCache.readPartners(context)
                        .firstOrNull { it.id == payload.localPartnerId }
                    if (existing != null) return existing
                    return PartnerDTO(
                        id = payload.localPartnerId,
                        company = payload.request.company.trim(),
                        city = payload.request.city?.trim()?.takeIf { it.isNotEmpty() },
                        phone = payload.request.phone?.trim()?.takeIf { it.isNotEmpty() },
                        groupId = payload.request.groupId?.takeIf { it > 0 },
                        code = "L${-payload.localPartnerId}",
                        bulstat = payload.request.bulstat?.trim()?.takeIf { it.isNotEmpty() },
                        taxNo = payload.request.taxNo?.trim()?.takeIf { it.isNotEmpty() }
                    )
                }
            }

        return null
    }

    /**
     * Wraps the queued request in a PartnerDTO so the same matching rules apply to queued and
     * cached partners.
     */
    private fun partnerRequestsDuplicate(
        existing: CreatePartnerRequestDTO,
        incoming: CreatePartnerRequestDTO
    ): Boolean {
        val existingPartner = PartnerDTO(
            id = 0,
            company = existing.company.trim(),
            city = existing.city?.trim()?.takeIf { it.isNotEmpty() },
            phone = existing.phone?.trim()?.takeIf { it.isNotEmpty() },
            groupId = existing.groupId?.takeIf { it > 0 },
            code = null,
            bulstat = existing.bulstat?.trim()?.takeIf { it.isNotEmpty() },
            taxNo = existing.taxNo?.trim()?.takeIf { it.isNotEmpty() }
        )
        return partnerMatchesCreateRequest(existingPartner, incoming)
    }

    private fun formatDuplicatePartnerMessage(
        existing: PartnerDTO,
        request: CreatePartnerRequestDTO
    ): String {
        // The message names the first reason that holds, checked in order: Bulstat, VAT number,
        // then name.
        val name = existing.company.trim().ifBlank { existing.code?.takeIf { it.isNotBlank() } ?: "—" }
        val requestBulstat = normalizePartnerMatchField(request.bulstat)
        if (requestBulstat.isNotEmpty() &&
            normalizePartnerMatchField(existing.bulstat) == requestBulstat
        ) {
            return "Вече има клиент с Булстат $requestBulstat: $name."
        }
        val requestTaxNo = normalizePartnerMatchField(request.taxNo)
        if (requestTaxNo.isNotEmpty() &&
            normalizePartnerMatchField(existing.taxNo) == requestTaxNo
        ) {
            return "Вече има клиент с ДДС № $requestTaxNo: $name."
        }
        return "Вече има клиент с име: $name."
    }

    internal fun documentTotalFromRows(rows: List<CreateOperationDTO>): Double {
        // VAT-included defaults to true when unset; rates come from cached items clamped to 0–100,
        // and goods missing from the cache count as 0 percent.
        val vatIncludedInPrice = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getBoolean("vat_included", true)
        val itemsById = OfflineMasterDataCache.readItems(context).associateBy { it.id }
        return OperationDocumentTotals.totalFromSubmitRows(
            rows = rows,
            vatIncludedInPrice = vatIncludedInPrice,
            vatRateForGoodId = { goodId ->
                itemsById[goodId]?.vatRatePercent?.coerceIn(0.0, 100.0) ?: 0.0
            }
        )
    }

    fun applyLocalStockAfterOperation(rows: List<CreateOperationDTO>) {
        if (rows.isEmpty()) return
        val map = OfflineMasterDataCache.readStoreMap(context).toMutableMap()
        val op = rows.first().operationType
        // Types 1, 42, 34 and 27 add stock, 2 and 16 remove it, and any other type changes
        // nothing. The quantity's own sign is ignored.
        val sign = when (op) {
            1, 42 -> 1
            34 -> 1
            2, 16 -> -1
            27 -> 1
            else -> 0
        }
        if (sign == 0) return
        val objectId = rows.first().objectId
        rows.forEach { row ->
            val goodId = row.goodId
            val qty = abs(row.qtty)
            if (goodId <= 0 || qty <= 1e-9) return@forEach
            // Totals never go below zero: selling 5 with 3 on hand leaves 0.
            map[goodId] = ((map[goodId] ?: 0.0) + sign * qty).coerceAtLeast(0.0)
        }
        OfflineMasterDataCache.writeStoreMap(context, map)
        adjustLocalStoreLotsAfterOperation(rows, sign, objectId)
        // Purchases (1 and 42) also copy the row cost into the cached item prices.
        if (op == 1 || op == 42) {
            updateLocalItemPricesAfterPurchase(rows)
        }
    }

    /**
     * Lot name (blank counts as NA, case-insensitive) and price within 1e-6 must match. When both
     * lot ids are non-null and non-zero, they decide the match.
     */
    private fun localStoreLotMatches(item: StoreDTO, row: CreateOperationDTO): Boolean {
        val rowLot = row.lot.trim().ifBlank { "NA" }
        val itemLot = item.lot.orEmpty().trim().ifBlank { "NA" }
        if (!itemLot.equals(rowLot, ignoreCase = true)) return false
        if (abs((item.price ?: 0.0) - row.priceIn) >= 1e-6) return false
        val rowLotId = row.lotId
        val itemLotId = item.lotId
        if (rowLotId != null && itemLotId != null && rowLotId != 0 && itemLotId != 0) {
            return rowLotId == itemLotId
        }
        // Otherwise end date and serial must agree, and a value present on only one side fails the
        // match.
        val rowEnd = row.lotEndDate?.trim()?.take(10).orEmpty()
        val itemEnd = item.endDate?.trim()?.take(10).orEmpty()
        if (rowEnd != itemEnd && (rowEnd.isNotEmpty() || itemEnd.isNotEmpty())) return false
        val rowSerial = row.lotSerialNo?.trim().orEmpty()
        val itemSerial = item.serialNumber?.trim().orEmpty()
        if (rowSerial != itemSerial && (rowSerial.isNotEmpty() || itemSerial.isNotEmpty())) {
            return false
        }
        val rowId = rowLotId?.takeIf { it > 1 }
        val itemId = itemLotId?.takeIf { it > 1 }
        if (rowId != null && itemId != null) return rowId == itemId
        return true
    }

    private fun adjustLocalStoreLotsAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        val workMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("work_mode", 0)
        // Work modes 0 and 1 take the lotless path below.
        if (workMode == 0 || workMode == 1) {
            adjustLocalStoreLotsLotlessAfterOperation(rows, sign, objectId)
            return
        }

        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            if (row.goodId <= 0) return@forEach
            // A null or 0 lot id is stored as 1 and a blank lot name as NA.
            val resolvedLotId = row.lotId?.takeIf { it != 0 } ?: 1
            val resolvedLot = row.lot.trim().ifBlank { "NA" }
            val list = map[row.goodId].orEmpty().toMutableList()
            var idx = list.indexOfFirst { line -> localStoreLotMatches(line, row) }
            val delta = sign * abs(row.qtty)
            if (delta <= 0.000000001 && idx < 0) {
                return@forEach
            }
            if (idx >= 0) {
                val existing = list[idx]
                val prev = existing.quantity ?: 0.0
                // A matching line is updated in place, even down to zero quantity, and takes the
                // row's price, lot id and any batch fields the row has.
                val nextQty = (prev + delta).coerceAtLeast(0.0)
                list[idx] = existing.copy(
                    quantity = nextQty,
                    price = row.priceIn,
                    lotId = resolvedLotId,
                    endDate = row.lotEndDate ?: existing.endDate,
                    serialNumber = row.lotSerialNo ?: existing.serialNumber,
                    productionDate = row.lotProductionDate ?: existing.productionDate,
                    storageLocation = row.storageLocation ?: existing.storageLocation,
                )
            } else if (delta > 0.0001) {
                // A new line is added only for an increase above 0.0001.
                list += StoreDTO(
                    objectId = objectId.takeIf { it > 0 },
                    goodId = row.goodId,
                    quantity = delta,
                    price = row.priceIn,
                    lot = resolvedLot,
                    lotId = resolvedLotId,
                    endDate = row.lotEndDate,
                    serialNumber = row.lotSerialNo,
                    productionDate = row.lotProductionDate,
                    storageLocation = row.storageLocation,
                )
            }
            if (list.isEmpty()) map.remove(row.goodId) else map[row.goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    /** Non-lot mode: rows are merged into lotless store entries, matched by price first. */
    private fun adjustLocalStoreLotsLotlessAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            if (row.goodId <= 0) return@forEach
            val incomingPrice = row.priceIn
            val list = map[row.goodId].orEmpty().toMutableList()
            // Prefers a lotless line (blank or NA name, id 1 or null) at the same price, then any
            // blank-named line with id 1. For example, a sale at 4.50 with only a 4.20 line
            // reduces the 4.20 line.
            val idx = list.indexOfFirst { line ->
                val lotEmpty = (line.lot.orEmpty().trim().isEmpty() || line.lot.orEmpty().trim().equals("NA", ignoreCase = true))
                lotEmpty && (line.lotId ?: 1) == 1 && abs((line.price ?: 0.0) - incomingPrice) < 0.000001
            }.takeIf { it >= 0 }
                ?: list.indexOfFirst { line ->
                    line.lot.orEmpty().trim().isEmpty() && (line.lotId ?: 1) == 1
                }
            val delta = sign * abs(row.qtty)
            if (idx >= 0) {
                val existing = list[idx]
                val newQty = ((existing.quantity ?: 0.0) + delta).coerceAtLeast(0.0)
                // A line at or below 0.0001 is removed; a kept line takes the row's price and
                // object and is marked lotless.
                if (newQty <= 0.0001) {
                    list.removeAt(idx)
                } else {
                    list[idx] = existing.copy(
                        objectId = objectId.takeIf { it > 0 },
                        quantity = newQty,
                        price = incomingPrice,
                        lot = "",
                        lotId = 1,
                    )
                }
            } else if (delta > 0.0001) {
                list += StoreDTO(
                    objectId = objectId.takeIf { it > 0 },
                    goodId = row.goodId,
                    quantity = delta,
                    price = incomingPrice,
                    lot = "",
                    lotId = 1,
                )
            }
            if (list.isEmpty()) map.remove(row.goodId) else map[row.goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    /**
     * Both priceIn and priceOut of the cached item are set to the purchase cost; rows with
     * non-positive cost are skipped, and the items file is written only when something changed.
     */
    private fun updateLocalItemPricesAfterPurchase(rows: List<CreateOperationDTO>) {
        val items = OfflineMasterDataCache.readItems(context).toMutableList()
        var changed = false
        rows.forEach { row ->
            if (row.priceIn <= 0.0) return@forEach
            val idx = items.indexOfFirst { it.id == row.goodId }
            if (idx < 0) return@forEach
            val item = items[idx]
            items[idx] = item.copy(priceIn = row.priceIn, priceOut = row.priceIn)
            changed = true
        }
        if (changed) {
            OfflineMasterDataCache.writeItems(context, items)
        }
    }

    /**
     * Returns (object name, user name) from app_settings, sent as the sync log's source and
     * detail.
     */
    private fun syncLogContext(): Pair<String, String> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return Pair(
            prefs.getString("object_name", "")?.trim().orEmpty(),
            prefs.getString("user_name", "")?.trim().orEmpty(),
        )
    }

    /**
     * A cached code is used first. A successful server answer is cached (EUR when blank), while an
     * error response or exception returns EUR without caching it.
     */
    private suspend fun resolveBaseCurrencyCode(): String {
        OfflineMasterDataCache.readBaseCurrencyCode(context)?.let { return it }
        return try {
            val response = api.getBaseCurrency()
            if (!response.isSuccessful) {
                "EUR"
            } else {
                val code = response.body()?.currency?.trim().orEmpty().ifBlank { "EUR" }
                OfflineMasterDataCache.saveBaseCurrencyCode(context, code)
                code
            }
        } catch (_: Throwable) {
            "EUR"
        }
    }

    /**
     * A positive argument wins; otherwise the id saved in app_settings, 0 when absent.
     */
    private fun resolveSyncUserId(explicitUserId: Int): Int =
        if (explicitUserId > 0) explicitUserId
        else context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("user_id", 0)

    /**
     * Same rule for the object id.
     */
    private fun resolveSyncObjectId(explicitObjectId: Int): Int =
        if (explicitObjectId > 0) explicitObjectId
        else context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", 0)

    /**
     * Writes a mandatory sync entry to the application log. The post is tried up to three
     * times with a growing pause between attempts; if every attempt fails, the last error
     * message is thrown.
     */
    suspend fun writeSyncApplicationLogMandatory(
        userId: Int,
        objectId: Int,
        mode: OfflineSyncLogMode,
        sessionStats: OfflineUploadSessionStats,
    ) {
        val resolvedUserId = resolveSyncUserId(userId)
        if (resolvedUserId <= 0) {
            throw IllegalStateException("Липсва user_id за запис в ApplicationLog.")
        }
        val resolvedObjectId = resolveSyncObjectId(objectId)
        val (logSource, logDetail) = syncLogContext()
        val modeLabel = when (mode) {
            OfflineSyncLogMode.UPLOAD_ONLY -> "upload"
            OfflineSyncLogMode.FULL -> "full"
        }
        // Each kind's range of numbers used this session is sent as first and last values.
        val acctRanges = sessionStats.acctRanges.map { (kind, range) ->
            MobileSyncAcctRangeDTO(kind.name, range.first, range.last)
        }
        // Invoice numbers sort as strings, and the ten-digit padding keeps them in numeric order;
        // only the first and last are sent.
        val invoiceNumbers = sessionStats.issuedInvoiceNumbers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sortedBy { it }
        val request = MobileSyncLogRequestDTO(
            resolvedUserId,
            resolvedObjectId,
            logSource,
            logDetail,
            modeLabel,
            sessionStats.settledAmountBgn,
            acctRanges,
            invoiceNumbers.firstOrNull(),
            invoiceNumbers.lastOrNull(),
            sessionStats.receivedInvoiceCount,
        )
        var lastError = "неизвестна грешка"
        // Retry schedule: waits 400 ms after the first failure and 800 ms after the second; the
        // third failure ends the loop and throws.
        repeat(3) { attempt ->
            val result = runCatching { postMobileSyncLog(request) }
            if (result.isSuccess) return
            lastError = result.exceptionOrNull()?.message ?: lastError
            if (attempt < 2) {
                delay((attempt + 1) * 400L)
            }
        }
        throw IllegalStateException("Не е записан лог в ApplicationLog: $lastError")
    }

    /**
     * Tries the sync-log endpoint; on rejection it rebuilds the session stats from the request and
     * posts a plain application log message, and throws only if both posts fail.
     */
    private suspend fun postMobileSyncLog(request: MobileSyncLogRequestDTO) {
        val resp = api.insertMobileSyncLog(request)
        if (resp.isSuccessful) return

        // Fall back to a plain application log entry when the sync-log endpoint rejects the request.
        val issuedFilter = request.acctRanges.mapNotNull { r ->
            val kind = runCatching { OfflineOutboxKind.valueOf(r.kind) }.getOrNull() ?: return@mapNotNull null
            kind to (r.minAcct..r.maxAcct)
        }.toMap()

        // Only the first and last invoice numbers are available from the request, deduplicated
        // when equal.
        val stats = OfflineUploadSessionStats(
            settledAmountBgn = request.settledAmount,
            acctRanges = issuedFilter,
            issuedInvoiceNumbers = listOfNotNull(
                request.issuedInvoiceMin?.trim()?.takeIf { it.isNotEmpty() },
                request.issuedInvoiceMax?.trim()?.takeIf { it.isNotEmpty() },
            ).distinct(),
            receivedInvoiceCount = request.receivedInvoiceCount,
        )
        val baseCurrency = resolveBaseCurrencyCode()
        val legacyMessage = OfflineSyncLogMessage.build(
            operationLabel = request.objectName.orEmpty(),
            deviceName = request.deviceName.orEmpty(),
            mode = if (request.mode == "upload") OfflineSyncLogMode.UPLOAD_ONLY else OfflineSyncLogMode.FULL,
            stats = stats,
            currencyCode = baseCurrency,
        )
        val fallback = api.insertApplicationLog(
            ApplicationLogInsertRequestDTO(
                userId = request.userId,
                message = legacyMessage,
                objectName = "FastSale",
            ),
        )
        if (fallback.isSuccessful) return

        // A 404 from the sync-log endpoint is reported as an outdated server; otherwise the
        // sync-log HTTP code and body are reported.
        val status = resp.code()
        val detail = when {
            status == 404 -> "обновете Мениджъра (липсва /api/proxy/offline/sync-log)"
            !resp.isSuccessful -> "HTTP ${resp.code()}: ${resp.errorBody()?.string().orEmpty()}"
            else -> "HTTP ${fallback.code()}: ${fallback.errorBody()?.string().orEmpty()}"
        }
        error(detail)
    }

    /**
     * Same reset as refreshReportsSessionAfterSync but without downloading the server's document
     * lists.
     */
    suspend fun clearReportsSessionAfterUpload() {
        val now = System.currentTimeMillis()
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, now)
        OfflineTradeDocumentPrintCache.clearAll(context)
        dao.deleteSentOutbox()
    }

    /**
     * Only a negative local id mapped to a positive server id is handled; each unsent entry is
     * rewritten only when its payload changes.
     */
    private suspend fun remapPartnerIdInPendingOutbox(localId: Int, serverId: Int) {
        if (localId >= 0 || serverId <= 0) return
        val entries = dao.pendingOutboxOrdered().filter { it.status != "SENT" }
        for (entry in entries) {
            val newJson = remapPartnerIdInPayload(entry.kind, entry.payloadJson, localId, serverId)
            if (newJson != entry.payloadJson) {
                dao.updateOutboxPayload(entry.id, newJson)
            }
        }
    }

    /** Стоките, създадени офлайн, към Мениджъра, както при пълното качване (с местните им id в опашката). */
    internal suspend fun uploadPendingGoods() {
        // Goods go up one by one; successes are marked SENT, and failures stay as they are without
        // being marked ERROR.
        for (entry in dao.pendingOutboxOrdered().filter { it.kind == OfflineOutboxKind.GOOD.name }) {
            val outcome = uploadOutboxEntry(entry)
            if (outcome is OutboxUploadAttempt.Success) dao.markOutboxSent(entry.id, outcome.serverAcct)
        }
    }

    private suspend fun remapGoodIdInPendingOutbox(localId: Int, serverId: Int) {
        // Same rule as partner remapping: negative local id to positive server id, and only
        // changed payloads are written.
        if (localId >= 0 || serverId <= 0) return
        val entries = dao.pendingOutboxOrdered().filter { it.status != "SENT" }
        for (entry in entries) {
            val newJson = remapGoodIdInPayload(entry.kind, entry.payloadJson, localId, serverId)
            if (newJson != entry.payloadJson) {
                dao.updateOutboxPayload(entry.id, newJson)
            }
        }
    }

    /**
     * Operation kinds replace goodId in every row, FAVORITE replaces the good in its request, and
     * GOOD and other kinds are returned unchanged. The original string comes back when nothing
     * changes, so callers can skip the write.
     */
    private fun remapGoodIdInPayload(
        kind: String,
        payloadJson: String,
        localId: Int,
        serverId: Int,
    ): String {
        return when (kind) {
            "SALE",
            "STORNO",
            "RECLAMATION",
            "DELIVERY",
            "CREDIT",
            -> {
                val type = object : TypeToken<List<CreateOperationDTO>>() {}.type
                val list: List<CreateOperationDTO> = gson.fromJson(payloadJson, type) ?: return payloadJson
                if (list.isEmpty() || list.none { it.goodId == localId }) return payloadJson
                val remapped = list.map { op ->
                    if (op.goodId == localId) op.copy(goodId = serverId) else op
                }
                gson.toJson(remapped)
            }
            "GOOD" -> payloadJson
            "FAVORITE" -> {
                val fav = gson.fromJson(payloadJson, OfflineFavoriteOutboxPayload::class.java) ?: return payloadJson
                if (fav.request.goodId != localId) return payloadJson
                gson.toJson(fav.copy(request = fav.request.copy(goodId = serverId)))
            }
            else -> payloadJson
        }
    }

    /**
     * Partner ids are rewritten in invoice, credit-note invoice, settlement and delivery-invoice
     * requests and in every row of operation payloads; PARTNER payloads keep their local id.
     */
    private fun remapPartnerIdInPayload(
        kind: String,
        payloadJson: String,
        localId: Int,
        serverId: Int,
    ): String {
        val opListType = object : TypeToken<MutableList<CreateOperationDTO>>() {}.type
        return when (kind) {
            KIND_PARTNER -> payloadJson
            KIND_INVOICE -> {
                val p = gson.fromJson(payloadJson, OfflineInvoiceOutboxPayload::class.java) ?: return payloadJson
                val r = p.request
                if (r.partnerId != localId) return payloadJson
                gson.toJson(p.copy(request = r.copy(partnerId = serverId)))
            }
            KIND_CREDIT_NOTE_INVOICE -> {
                val p = gson.fromJson(payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java) ?: return payloadJson
                val r = p.request
                if (r.partnerId != localId) return payloadJson
                gson.toJson(p.copy(request = r.copy(partnerId = serverId)))
            }
            KIND_SETTLEMENT -> {
                val r = gson.fromJson(payloadJson, SettlePaymentsRequestDTO::class.java) ?: return payloadJson
                if (r.partnerId != localId) return payloadJson
                gson.toJson(r.copy(partnerId = serverId))
            }
            KIND_DELIVERY_INVOICE -> {
                val r = gson.fromJson(payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java) ?: return payloadJson
                if (r.partnerId != localId) return payloadJson
                gson.toJson(r.copy(partnerId = serverId))
            }
            else -> {
                // Any other kind carries a list of operations.
                val ops = gson.fromJson(payloadJson, opListType) as? MutableList<CreateOperationDTO> ?: return payloadJson
                if (ops.isEmpty()) return payloadJson
                if (ops.none { (it.partnerId ?: 0) == localId }) return payloadJson
                val patched = ops.map { op ->
                    if ((op.partnerId ?: 0) == localId) {
                        op.copy(partnerId = serverId)
                    } else {
                        op
                    }
                }
                gson.toJson(patched)
            }
        }
    }

    /**
     * A failure whose error says the entry was restored from an emergency backup counts as
     * success, keeping the entry's client number as the server number.
     */
    private fun normalizeEmergencyRestoreAttempt(attempt: OutboxUploadAttempt): OutboxUploadAttempt {
        val failure = attempt as? OutboxUploadAttempt.Failure ?: return attempt
        val isEmergencyRestored =
            OfflineSyncErrorMessage.isEmergencyRestoredError(failure.outboxError) ||
                OfflineSyncErrorMessage.isEmergencyRestoredError(failure.message)
        return if (isEmergencyRestored) {
            OutboxUploadAttempt.Success(
                entry = failure.entry,
                serverAcct = failure.entry.clientAcct,
            )
        } else {
            failure
        }
    }

    /**
     * Asks whether a device backup was restored; if so, pending entries matching a restored
     * fingerprint are marked SENT under their client number. Any error or unsuccessful answer does
     * nothing.
     */
    private suspend fun acknowledgeEmergencyRestoredOutbox() {
        val response = runCatching { api.getOfflineDeviceBackupStatus() }.getOrNull() ?: return
        if (!response.isSuccessful) return
        val status = response.body() ?: return
        if (!status.restored || status.entries.isEmpty()) return

        dao.pendingOutboxOrdered().forEach { entry ->
            if (!matchesEmergencyRestoreFingerprint(entry, status.entries)) return@forEach
            dao.markOutboxSent(entry.id, entry.clientAcct)
        }
    }

    private fun matchesEmergencyRestoreFingerprint(
        entry: OfflineOutboxEntity,
        fingerprints: List<OfflineDeviceBackupRestoredEntryDTO>,
    ): Boolean {
        val clientOpId = extractClientOpId(entry.payloadJson)

        // A fingerprint matches by same id, kind and creation time; or by kind, type, positive
        // client number and creation time; or by an equal non-blank client_op_id.
        return fingerprints.any { fingerprint ->
            if (fingerprint.id == entry.id &&
                fingerprint.kind.equals(entry.kind, ignoreCase = true) &&
                fingerprint.createdAtEpochMs == entry.createdAtEpochMs
            ) {
                return@any true
            }
            if (fingerprint.kind.equals(entry.kind, ignoreCase = true) &&
                fingerprint.operationType == entry.operationType &&
                fingerprint.clientAcct == entry.clientAcct &&
                fingerprint.clientAcct > 0 &&
                fingerprint.createdAtEpochMs == entry.createdAtEpochMs
            ) {
                return@any true
            }
            !fingerprint.clientOpId.isNullOrBlank() && clientOpId == fingerprint.clientOpId.trim()
        }
    }

    /**
     * client_op_id is read from the first element of an array payload, or from the object itself,
     * then from its request field; null when absent, JSON null, blank or unparsable.
     */
    private fun extractClientOpId(payloadJson: String): String? = runCatching {
        val root = gson.fromJson(payloadJson, JsonElement::class.java) ?: return null
        when {
            root.isJsonArray -> root.asJsonArray.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.let(::extractClientOpIdFromObj)
            root.isJsonObject -> {
                val obj = root.asJsonObject
                extractClientOpIdFromObj(obj)
                    ?: obj["request"]?.takeIf { it.isJsonObject }?.asJsonObject?.let(::extractClientOpIdFromObj)
            }
            else -> null
        }
    }.getOrNull()

    private fun extractClientOpIdFromObj(obj: JsonObject?): String? {
        val value = obj?.get("client_op_id") ?: return null
        if (value.isJsonNull) return null
        return value.asString.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Поправя [goodId] на редовете за продажба по баркод или каталожен номер от сървърния каталог
     * и проверява дали стоките имат ДДС група.
     */
    private suspend fun repairSaleGoodIdsFromServerCatalog(
        rows: List<CreateOperationDTO>,
    ): Pair<List<CreateOperationDTO>, String?> {
        val first = rows.firstOrNull() ?: return rows to null
        // Only sales (types 2 and 16) are checked; other types come back unchanged without an
        // error.
        if (first.operationType != 2 && first.operationType != 16) {
            return rows to null
        }
        // The whole item list is fetched from the server; if that fails, repair and check are both
        // skipped and the upload goes ahead.
        val itemsResp = try {
            api.getItems(limit = 20_000)
        } catch (e: Throwable) {
            null
        }
        if (itemsResp == null || !itemsResp.isSuccessful) return rows to null
        val serverItems = itemsResp.body().orEmpty().filter { !it.deleted }
        if (serverItems.isEmpty()) return rows to null
        // As a side effect, the server list without deleted items replaces the item cache.
        OfflineMasterDataCache.writeItems(context, serverItems)
        val byId = serverItems.associateBy { it.id }
        // The first item carrying a barcode keeps it.
        val byBarcode = serverItems
            .flatMap { item ->
                listOfNotNull(item.barcode, item.barcode2, item.barcode3)
                    .mapNotNull { barcode -> barcode.trim().takeIf { it.isNotEmpty() }?.let { it to item } }
            }
            .distinctBy { it.first }
            .toMap()

        var repaired = false
        val out = rows.map { row ->
            if (row.goodId in byId) return@map row
            val codes = listOf(row.goodBarcode1, row.goodBarcode2, row.goodBarcode3)
                .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            var serverItem = codes.firstOrNull()?.let { byBarcode[it] }
            if (serverItem == null) {
                val catalog1 = row.goodCatalog1?.trim()?.takeIf { it.isNotEmpty() }
                if (catalog1 != null) {
                    serverItem = serverItems.firstOrNull { item ->
                        item.catalog1?.trim()?.equals(catalog1, ignoreCase = true) == true
                    }
                }
            }
            if (serverItem != null && serverItem.id != row.goodId) {
                repaired = true
                row.copy(goodId = serverItem.id)
            } else {
                row
            }
        }
        // After repair, each row must name a server item with a VAT rate above 0.0001 or a VAT
        // group; the first row failing either returns an error and the document is not sent.
        for (row in out) {
            val item = byId[row.goodId]
            val displayName = row.goodName?.trim().orEmpty().ifBlank { item?.name.orEmpty() }
                .ifBlank { "ID ${row.goodId}" }
            if (item == null) {
                return out to "Стока „$displayName“ (ID ${row.goodId}) липсва в Microinvest. Обновете " +
                    "каталога в приложението или коригирайте стоката в Склад Pro."
            }
            val vatRate = item.vatRatePercent ?: 0.0
            val vatGroup = item.vatGroup?.trim()?.ifEmpty { null }
            if (vatRate <= 0.0001 && vatGroup == null) {
                return out to "На стока „$displayName“ (ID ${row.goodId}) липсва ДДС група в " +
                    "Microinvest. Задайте данъчна група в Склад Pro и опитайте отново."
            }
        }
        // The original list is returned when no row changed.
        return (if (repaired) out else rows) to null
    }

    /**
     * Локален ремонт за sale без мрежа: лот от кеша (достъпна наличност),
     * себестойност от кеша на номенклатурата.
     */
    private fun repairSalePayloadFromLocalCatalog(
        rows: List<CreateOperationDTO>,
        lotsByItemOverride: Map<Int, List<StoreDTO>>? = null,
    ): List<CreateOperationDTO> {
        val first = rows.firstOrNull() ?: return rows
        if (first.operationType != 2 && first.operationType != 16) {
            return rows
        }
        val workMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getInt("work_mode", 0)
        val itemsById = OfflineMasterDataCache.readItems(context).associateBy { it.id }
        // Server lots fetched for this upload are used in place of the cached lots when given.
        val lotsByItem = lotsByItemOverride ?: OfflineMasterDataCache.readStoreLotsByItem(context)
        return rows.map { row ->
            repairSaleRowFromLocalCatalog(row, workMode, itemsById, lotsByItem)
        }
    }

    private fun repairSaleRowFromLocalCatalog(
        row: CreateOperationDTO,
        workMode: Int,
        itemsById: Map<Int, ItemDTO>,
        lotsByItem: Map<Int, List<StoreDTO>>,
    ): CreateOperationDTO {
        // Only lines with positive quantity are candidates for the lotless price match.
        val cached = lotsByItem[row.goodId].orEmpty().filter { (it.quantity ?: 0.0) > 1e-9 }
        // Lotless modes take the stocked line with the same price, else the first stocked line;
        // lot modes search by lot identity.
        val match = if (workMode == 0 || workMode == 1) {
            cached.firstOrNull { abs((it.price ?: 0.0) - row.priceIn) < 1e-6 } ?: cached.firstOrNull()
        } else {
            findServerLotForSaleRepair(row, cached, lotsByItem[row.goodId].orEmpty())
        }
        val withLot = if (match != null) {
            val unitPrice = match.price ?: 0.0
            // The row's cost is aligned to the chosen line's price.
            val priceAligned = if (abs(row.priceIn - unitPrice) > 1e-6) {
                row.copy(priceIn = unitPrice)
            } else {
                row
            }
            // Lotless modes clear the lot name and take the line's id (1 when null); lot modes
            // take the line's lot name and id and fill missing batch fields from it.
            if (workMode == 0 || workMode == 1) {
                priceAligned.copy(
                    lot = "",
                    lotId = match.lotId ?: 1,
                )
            } else {
                val matchedLot = match.lot?.trim()?.ifBlank { "NA" } ?: "NA"
                priceAligned.copy(
                    lot = matchedLot,
                    lotId = match.lotId?.takeIf { it > 0 } ?: 1,
                    lotEndDate = priceAligned.lotEndDate ?: match.endDate,
                    lotSerialNo = priceAligned.lotSerialNo ?: match.serialNumber,
                    lotProductionDate = priceAligned.lotProductionDate ?: match.productionDate,
                    storageLocation = priceAligned.storageLocation ?: match.storageLocation,
                )
            }
        } else if (workMode == 0 || workMode == 1) {
            // Без наличен лот: себестойност от последната доставка или от номенклатурата.
            val priceFix = if (row.priceIn > 1e-9) {
                // Example: row cost 3.00 with last delivery cost 3.40 becomes 3.40; a row cost of
                // 0 is left as it is.
                val last = itemsById[row.goodId]?.lastDeliveryPriceIn?.takeIf { it > 1e-9 }
                    ?: itemsById[row.goodId]?.priceIn?.takeIf { it > 1e-9 }
                if (last != null && abs(row.priceIn - last) > 1e-6) row.copy(priceIn = last) else row
            } else {
                row
            }
            val legacyLot = priceFix.lot.trim()
            // A legacy NA lot name is cleared in lotless modes.
            if (legacyLot.equals("NA", ignoreCase = true)) {
                priceFix.copy(lot = "", lotId = priceFix.lotId?.takeIf { it > 0 } ?: 1)
            } else {
                priceFix
            }
        } else {
            row
        }
        return withLot
    }

    /**
     * Ищет партию в ОС по идентичности продажи.
     */
    private fun findServerLotForSaleRepair(
        row: CreateOperationDTO,
        stockedLots: List<StoreDTO>,
        allLots: List<StoreDTO>
    ): StoreDTO? {
        // Search order: exact match among stocked lots, then sale identity among stocked lots,
        // then the same two checks over all lots, empty ones included.
        stockedLots.firstOrNull { localStoreLotMatches(it, row) }?.let { return it }
        stockedLots.firstOrNull { storeLotMatchesSaleIdentity(it, row) }?.let { return it }
        allLots.firstOrNull { localStoreLotMatches(it, row) }?.let { return it }
        allLots.firstOrNull { storeLotMatchesSaleIdentity(it, row) }?.let { return it }

        val lotName = row.lot.trim().ifBlank { "NA" }
        val lotId = row.lotId?.takeIf { it > 0 } ?: 1
        val needQty = abs(row.qtty)

        // Та же партия: имя (без учёта регистра) и ID партии.
        fun sameLotIdentity(lotName: String, lotId: Int, store: StoreDTO): Boolean {
            val storeLot = store.lot?.trim().orEmpty().ifBlank { "NA" }
            if (!storeLot.equals(lotName, ignoreCase = true)) return false
            val storeLotId = store.lotId?.takeIf { it > 0 } ?: 1
            return storeLotId == lotId
        }

        // Last resort among stocked lots with the same name and id: same price with enough
        // quantity, then any price with enough quantity, then the first one.
        val pool = stockedLots.filter { sameLotIdentity(lotName, lotId, it) }
        if (pool.isEmpty()) return null

        val samePrice = pool.firstOrNull { s ->
            abs((s.price ?: 0.0) - row.priceIn) < 1e-6 &&
                (s.quantity ?: 0.0) + 1e-9 >= needQty
        }
        if (samePrice != null) return samePrice

        val anyPriceSameQty = pool.firstOrNull { s ->
            (s.quantity ?: 0.0) + 1e-9 >= needQty
        }
        if (anyPriceSameQty != null) return anyPriceSameQty

        return pool.firstOrNull()
    }

    /**
     * Name, price, end date, serial and storage location must all agree; a value present on only
     * one side fails the match.
     */
    private fun storeLotMatchesSaleIdentity(store: StoreDTO, row: CreateOperationDTO): Boolean {
        val lotName = row.lot.trim().ifBlank { "NA" }
        val storeLot = store.lot?.trim().orEmpty().ifBlank { "NA" }
        if (!lotName.equals(storeLot, ignoreCase = true)) return false
        if (abs((store.price ?: 0.0) - row.priceIn) >= 1e-6) return false
        val ed1 = row.lotEndDate?.trim()?.take(10) ?: ""
        val ed2 = store.endDate?.trim()?.take(10) ?: ""
        if (ed1 != ed2 && (ed1.isNotEmpty() || ed2.isNotEmpty())) return false
        val sn1 = row.lotSerialNo?.trim().orEmpty()
        val sn2 = store.serialNumber?.trim().orEmpty()
        if (sn1 != sn2 && (sn1.isNotEmpty() || sn2.isNotEmpty())) return false
        val sl1 = row.storageLocation?.trim().orEmpty()
        val sl2 = store.storageLocation?.trim().orEmpty()
        return sl1 == sl2 || (sl1.isEmpty() && sl2.isEmpty())
    }

    /**
     * Остатки кассы с сервера, сгруппированные по товару.
     * При ошибке возвращаем null.
     */
    private suspend fun fetchStoreLotsFromServer(objectId: Int): Map<Int, List<StoreDTO>>? {
        if (objectId <= 0) return null
        return try {
            // Up to 50000 store rows, grouped by good id without aggregation; any failure gives
            // null and is logged.
            val resp = api.getStore(objectId, 50000)
            if (!resp.isSuccessful) return null
            val rows = resp.body().orEmpty()
            rows.groupBy { it.goodId }
        } catch (e: Throwable) {
            Log.w("OfflineSync", "fetchStoreLotsFromServer: ${e.message}")
            null
        }
    }

    /**
     * Применяет к локальной копии ОС все непосланные операции (PENDING/ERROR)
     * для кассы, кроме элемента [excludeOutboxId].
     */
    private suspend fun applyPendingOutboxStockToLocalStore(
        objectId: Int,
        excludeOutboxId: Long? = null
    ) {
        if (objectId <= 0) return
        val kinds = listOf("SALE", "DELIVERY", "STORNO", "CREDIT", "RECLAMATION")
        val listType = object : TypeToken<List<CreateOperationDTO>>() {}.type
        val pending = dao.outboxByKinds(kinds)
        for (dto in pending) {
            if (excludeOutboxId != null && dto.id == excludeOutboxId) continue
            // Only PENDING and ERROR entries of this object are replayed, in DAO order.
            if (dto.status != "PENDING" && dto.status != "ERROR") continue
            val rows: List<CreateOperationDTO> = try {
                gson.fromJson<List<CreateOperationDTO>>(dto.payloadJson, listType) ?: emptyList()
            } catch (e: Throwable) {
                emptyList()
            }
            if (rows.isEmpty()) continue
            if (rows.first().objectId != objectId) continue
            applyLocalStockAfterOperation(rows)
        }
    }

    /**
     * Перезагружает локальные остатки кассы с сервера и заново применяет
     * непосланные операции из очереди.
     */
    private suspend fun refreshLocalStoreFromServer(objectId: Int) {
        // Server stock replaces both caches only on a successful answer, then unsent documents are
        // replayed so they still count. Errors are logged and the caches kept.
        if (objectId <= 0) return
        try {
            val resp = api.getStore(objectId, 50000)
            if (resp.isSuccessful) {
                val rows = resp.body().orEmpty()
                val (storeMap, lotsMap) = StoreQuantityRules.aggregateStoreRows(rows)
                OfflineMasterDataCache.replaceStoreAndLots(context, storeMap, lotsMap)
                applyPendingOutboxStockToLocalStore(objectId)
            }
        } catch (e: Throwable) {
            Log.w("OfflineSync", "refreshLocalStoreFromServer: ${e.message}")
        }
    }

    /**
     * Ремапва DocumentNumber в pending/error settlement outbox payload-ите
     * от клиентския към сървърния номер на документа.
     */
    private suspend fun remapPendingSettlementsForOperation(
        operationType: Int,
        oldDocumentNumber: Int,
        newDocumentNumber: Int
    ) {
        // Rewrites only the matching document entries; other documents in the same settlement keep
        // their numbers.
        if (operationType <= 0 || oldDocumentNumber <= 0 || newDocumentNumber <= 0) return
        if (oldDocumentNumber == newDocumentNumber) return

        val settlements = dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }

        for (entity in settlements) {
            val request = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java)
                ?: continue

            val docs = request.documents
            if (docs.none {
                    it.operationType == operationType &&
                        it.documentNumber == oldDocumentNumber
                }
            ) continue

            val remapped = docs.map { doc ->
                if (doc.operationType == operationType && doc.documentNumber == oldDocumentNumber) {
                    doc.copy(documentNumber = newDocumentNumber)
                } else {
                    doc
                }
            }
            val updated = request.copy(documents = remapped)
            dao.updateOutboxPayload(entity.id, gson.toJson(updated))
        }
    }

    /**
     * Проверява дали документите в разплащането са качени в Microinvest.
     * Връща съобщение за грешка за първия некачен документ или null.
     */
    private suspend fun validateSettlementRequest(request: SettlePaymentsRequestDTO): String? {
        for (doc in request.documents) {
            // Documents with non-positive keys are not checked.
            if (doc.operationType <= 0 || doc.documentNumber <= 0) continue
            if (isOperationDocumentUploaded(doc.operationType, doc.documentNumber)) continue
            return buildString {
                append("Документ № ")
                append(doc.documentNumber)
                append(" (OperType ")
                append(doc.operationType)
                append(") не е качен в Microinvest. ")
                append("Премахнете разплащането или качете операцията първо.")
            }
        }
        return null
    }

    private suspend fun isOperationDocumentUploaded(operationType: Int, documentNumber: Int): Boolean {
        if (operationType <= 0 || documentNumber <= 0) return false
        val kinds = OfflineOutboxKind.kindsForOperationLookup(operationType).map { it.name }

        val candidates = dao.outboxByKinds(kinds)
        val sent = candidates.filter { it.status == "SENT" }
        val pending = candidates.filter { it.status != "SENT" }

        // A SENT entry carrying this number as client or server number means uploaded; an unsent
        // one with it blocks the settlement.
        if (sent.any { it.serverAcct == documentNumber || it.clientAcct == documentNumber }) {
            return true
        }

        if (pending.any { it.serverAcct == documentNumber || it.clientAcct == documentNumber }) {
            return false
        }

        // Документ без outbox запис — не блокираме.
        return true
    }

    /**
     * Sends each sale price update saved for this delivery; failures are only logged, and the
     * saved updates are removed afterwards either way.
     */
    private suspend fun pushPendingSalePriceUpdatesForDelivery(clientAcct: Int) {
        val updates = OfflineMasterDataCache.readPendingSalePriceUpdates(context)[clientAcct]
            .orEmpty()
        if (updates.isEmpty()) return
        for (update in updates) {
            try {
                val response = api.updateItemSalePrice(
                    UpdateSalePriceRequestDTO(
                        itemId = update.itemId,
                        objectPriceGroup = update.objectPriceGroup,
                        newPrice = update.newPrice
                    )
                )
                if (!response.isSuccessful) {
                    Log.w(
                        "OfflineSync",
                        "update-sale-price item=${update.itemId} → HTTP ${response.code()} ${response.errorBody()?.string().orEmpty()}"
                    )
                }
            } catch (e: Exception) {
                Log.w("OfflineSync", "update-sale-price item=${update.itemId}: ${e.message}")
            }
        }
        OfflineMasterDataCache.removePendingSalePriceUpdates(context, clientAcct)
    }

    /**
     * Cancellation is rethrown so a cancelled sync stops at once. Network-type errors become
     * TransientInterruption, and other exceptions become a Failure that names the document number.
     */
    private suspend fun uploadOutboxEntry(entry: OfflineOutboxEntity): OutboxUploadAttempt {
        return try {
            performOutboxUpload(entry)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (OfflineSyncErrorMessage.isTransientSyncInterruption(e)) {
                val detail = e.message ?: "timeout/мрежа"
                OutboxUploadAttempt.TransientInterruption(
                    entry,
                    "Връзката с Мениджъра прекъсна ($detail)."
                )
            } else {
                OutboxUploadAttempt.Failure(
                    entry,
                    "Док. ${entry.clientAcct}: ${e.message}",
                    e.message ?: "Грешка"
                )
            }
        }
    }

    private suspend fun performOutboxUpload(entry: OfflineOutboxEntity): OutboxUploadAttempt {
        // Non-operation kinds are handled in this when and each branch returns; anything else
        // falls through to the operation upload below.
        when (entry.kind) {
            "INVOICE" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineInvoiceOutboxPayload::class.java)
                val invReq = payload?.request
                // A missing request or blank reserved number fails without contacting the server.
                if (payload == null || invReq == null || payload.invoiceNumber.isBlank()) {
                    return OutboxUploadAttempt.Failure(entry, "Фактура: празен payload", "Празен invoice payload")
                }
                // The reserved number and the current gap setting are sent with the request.
                val toSend = resolveInvoiceRequestForUpload(invReq).copy(
                    invoiceNumber = payload.invoiceNumber,
                    allowOfflineNumberGaps = isAllowOfflineNumberGapsEnabled()
                )
                val invResp = api.createInvoice(toSend)
                return if (invResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0, invoiceNumber = payload.invoiceNumber.trim())
                } else {
                    val errStr = invResp.errorBody()?.string() ?: ""
                    // A reply that the sale is already invoiced counts as success, so a repeated
                    // upload does not end in ERROR.
                    if (OfflineSyncErrorMessage.isSaleAlreadyInvoicedError(errStr)) {
                        OutboxUploadAttempt.Success(entry, 0, invoiceNumber = payload.invoiceNumber.trim())
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Фактура: HTTP ${invResp.code()}",
                            "HTTP ${invResp.code()}: $errStr"
                        )
                    }
                }
            }

            "DELIVERY_INVOICE" -> {
                val deliveryReq = gson.fromJson(entry.payloadJson, CreateDeliveryInvoiceReceiptRequestDTO::class.java)
                    ?: return OutboxUploadAttempt.Failure(
                        entry,
                        "Доставна фактура: празен payload",
                        "Празен delivery invoice payload"
                    )
                val deliveryResp = api.receiveDeliveryInvoice(deliveryReq)
                return if (deliveryResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0, deliveryInvoiceReceived = true)
                } else {
                    val errStr = deliveryResp.errorBody()?.string() ?: ""
                    // Likewise, an already-registered delivery invoice counts as received.
                    if (OfflineSyncErrorMessage.isDeliveryInvoiceAlreadyRegisteredError(errStr)) {
                        OutboxUploadAttempt.Success(entry, 0, deliveryInvoiceReceived = true)
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Доставна фактура: HTTP ${deliveryResp.code()}",
                            "HTTP ${deliveryResp.code()}: $errStr"
                        )
                    }
                }
            }

            "PARTNER" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflinePartnerOutboxPayload::class.java)
                val partnerReq = payload?.request
                // Only entries with a negative local id are uploaded.
                if (payload == null || partnerReq == null || payload.localPartnerId >= 0) {
                    return OutboxUploadAttempt.Failure(entry, "Партньор: празен payload", "Празен partner payload")
                }
                val partnerResp = api.createPartner(partnerReq)
                return if (partnerResp.isSuccessful) {
                    val created = partnerResp.body()?.partner
                    if (created != null && created.id > 0) {
                        // Later entries are switched to the server id before the cache entry is
                        // replaced, so documents queued with the temporary id go up with the real
                        // one.
                        remapPartnerIdInPendingOutbox(payload.localPartnerId, created.id)
                        OfflineMasterDataCache.replaceLocalPartner(context, payload.localPartnerId, created)
                        OutboxUploadAttempt.Success(entry, 0)
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Партньор: празен отговор",
                            "Празен отговор при създаване на партньор"
                        )
                    }
                } else {
                    val errStr = partnerResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Партньор: HTTP ${partnerResp.code()}",
                        "HTTP ${partnerResp.code()}: $errStr"
                    )
                }
            }

            "GOOD" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineGoodOutboxPayload::class.java)
                val goodReq = payload?.request
                if (payload == null || goodReq == null || payload.localGoodId >= 0) {
                    return OutboxUploadAttempt.Failure(entry, "Стока: празен payload", "Празен good payload")
                }
                val goodResp = api.createGood(goodReq)
                return if (goodResp.isSuccessful) {
                    val created = goodResp.body()?.item
                    if (created != null && created.id > 0) {
                        // Same order for goods: pending payloads first, then the cached item.
                        remapGoodIdInPendingOutbox(payload.localGoodId, created.id)
                        OfflineMasterDataCache.replaceLocalItem(context, payload.localGoodId, created)
                        OutboxUploadAttempt.Success(entry, 0)
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "Стока: празен отговор",
                            "Празен отговор при създаване на стока"
                        )
                    }
                } else {
                    val errStr = goodResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Стока: HTTP ${goodResp.code()}",
                        "HTTP ${goodResp.code()}: $errStr"
                    )
                }
            }

            "FISCAL_ECR" -> {
                val ecrReq = gson.fromJson(entry.payloadJson, RecordEcrReceiptRequestDTO::class.java)
                    ?: return OutboxUploadAttempt.Failure(
                        entry,
                        "Фискален бон: празен payload",
                        "Празен fiscal ECR payload"
                    )
                val ecrResp = api.recordEcrReceipt(ecrReq)
                return if (ecrResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0)
                } else {
                    val errStr = ecrResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Фискален бон: HTTP ${ecrResp.code()}",
                        "HTTP ${ecrResp.code()}: $errStr"
                    )
                }
            }

            "SETTLEMENT" -> {
                val settleReq = gson.fromJson(entry.payloadJson, SettlePaymentsRequestDTO::class.java)
                    ?: return OutboxUploadAttempt.Failure(
                        entry,
                        "Разплащане: празен payload",
                        "Празен settlement payload"
                    )
                // Fails before sending when a paid document is still waiting in the outbox.
                validateSettlementRequest(settleReq)?.let { reason ->
                    return OutboxUploadAttempt.Failure(entry, "Разплащане: $reason", reason)
                }
                val settleResp = api.settlePayments(settleReq)
                return if (settleResp.isSuccessful) {
                    // The settled amount feeds the session total written to the sync log.
                    OutboxUploadAttempt.Success(entry, 0, settleReq.amount)
                } else {
                    val errStr = settleResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Разплащане: HTTP ${settleResp.code()}",
                        "HTTP ${settleResp.code()}: $errStr"
                    )
                }
            }

            "CREDIT_NOTE_INVOICE" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineCreditNoteInvoiceOutboxPayload::class.java)
                val cnReq = payload?.request
                if (payload == null || cnReq == null || payload.creditNoteNumber.isBlank()) {
                    return OutboxUploadAttempt.Failure(
                        entry,
                        "КИ фактура: празен payload",
                        "Празен credit note invoice payload"
                    )
                }
                val resolvedCn = resolveCreditNoteRequestForUpload(cnReq).copy(
                    creditNoteNumber = payload.creditNoteNumber,
                    allowOfflineNumberGaps = isAllowOfflineNumberGapsEnabled()
                )
                val cnResp = api.createCreditNote(resolvedCn)
                return if (cnResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0, creditNoteNumber = payload.creditNoteNumber.trim())
                } else {
                    val errStr = cnResp.errorBody()?.string() ?: ""
                    if (OfflineSyncErrorMessage.isCreditNoteAlreadyIssuedError(errStr)) {
                        OutboxUploadAttempt.Success(entry, 0, creditNoteNumber = payload.creditNoteNumber.trim())
                    } else {
                        OutboxUploadAttempt.Failure(
                            entry,
                            "КИ фактура: HTTP ${cnResp.code()}",
                            "HTTP ${cnResp.code()}: $errStr"
                        )
                    }
                }
            }

            "FAVORITE" -> {
                val payload = gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
                val favReq = payload?.request
                if (payload == null || favReq == null || payload.action.isBlank()) {
                    return OutboxUploadAttempt.Failure(entry, "Любими: празен payload", "Празен favorite payload")
                }
                // The action is compared upper-cased; anything besides ADD or REMOVE fails without
                // a request.
                val favResp = when (payload.action.uppercase()) {
                    "ADD" -> api.addFavoriteItem(favReq)
                    "REMOVE" -> api.removeFavoriteItem(favReq)
                    else -> return OutboxUploadAttempt.Failure(
                        entry,
                        "Любими: неизвестно действие ${payload.action}",
                        "Unknown favorite action: ${payload.action}"
                    )
                }
                return if (favResp.isSuccessful) {
                    OutboxUploadAttempt.Success(entry, 0)
                } else {
                    val errStr = favResp.errorBody()?.string() ?: ""
                    OutboxUploadAttempt.Failure(
                        entry,
                        "Любими: HTTP ${favResp.code()}",
                        "HTTP ${favResp.code()}: $errStr"
                    )
                }
            }
        }

        val rows = parseOperationRows(entry.payloadJson) ?: emptyList()
        // An empty or unparsable operation payload fails without contacting the server.
        if (rows.isEmpty()) {
            return OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: празен payload", "Празен payload")
        }
        val operationType = rows.firstOrNull()?.operationType
        val objectId = rows.firstOrNull()?.objectId?.takeIf { it > 0 }
        // For sales, current server lots are fetched before repair; null when that fails, and the
        // cached lots are used instead.
        val fetchedServerLots = if ((operationType == 2 || operationType == 16) && objectId != null) {
            fetchStoreLotsFromServer(objectId)
        } else {
            null
        }

        // Server catalog repair first, then local lot and price repair, then provisional lot ids
        // are stripped for sending.
        val (repairedRows, repairErr) = repairSaleGoodIdsFromServerCatalog(rows)
        if (repairErr != null) {
            return OutboxUploadAttempt.Failure(entry, "Док. ${entry.clientAcct}: $repairErr", repairErr)
        }
        val localRepairedRows = repairSalePayloadFromLocalCatalog(repairedRows, fetchedServerLots)
        val uploadRows = stripProvisionalLotIdsForUpload(localRepairedRows)
        // Persist the repaired rows (without stripping provisional lot ids) so later retries start from them.
        if (localRepairedRows != repairedRows) {
            dao.updateOutboxPayload(entry.id, gson.toJson(localRepairedRows))
        } else if (repairedRows != rows) {
            dao.updateOutboxPayload(entry.id, gson.toJson(repairedRows))
        }

        val response = api.createOperation(uploadRows)
        return if (response.isSuccessful) {
            val rawBody = response.body()?.string().orEmpty()
            val jsonBody = runCatching { gson.fromJson(rawBody, JsonObject::class.java) }.getOrNull()
            // The server number is read from document_number, then acct, else the client number is
            // kept.
            val docNumber = jsonBody?.get("document_number")?.asInt
                ?: jsonBody?.get("acct")?.asInt
                ?: entry.clientAcct
            // Lot-tracked types take remapped lot ids from the response into this entry and later
            // ones.
            if (operationType != null && usesLotPartyResolution(operationType)) {
                applyResolvedLotIdsAfterUpload(entry, localRepairedRows, jsonBody)
            }
            // Purchases then push their pending sale price updates.
            if (operationType == 1 || operationType == 42) {
                pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
            }
            OutboxUploadAttempt.Success(entry, docNumber)
        } else {
            val errStr = runCatching { response.errorBody()?.string() ?: "" }.getOrDefault("")
            val clientOpId = uploadRows.firstOrNull()?.clientOpId?.trim()
            // A duplicate-number reply counts as success only when the payload carries a
            // client_op_id and the entry has a positive client number.
            val clientAcctDenied = !clientOpId.isNullOrEmpty() &&
                entry.clientAcct > 0 &&
                OfflineSyncErrorMessage.isRequestedAcctAlreadyExistsError(errStr)
            // The requested document number already exists on the server: the operation counts as uploaded.
            if (clientAcctDenied) {
                if (operationType == 1 || operationType == 42) {
                    pushPendingSalePriceUpdatesForDelivery(entry.clientAcct)
                }
                OutboxUploadAttempt.Success(entry, entry.clientAcct)
            } else {
                OutboxUploadAttempt.Failure(
                    entry,
                    "Док. ${entry.clientAcct}: HTTP ${response.code()}",
                    "HTTP ${response.code()}: $errStr"
                )
            }
        }
    }

    suspend fun uploadPending(onProgress: ((OfflineSyncProgress) -> Unit)?): UploadResult = coroutineScope {
        // Legacy CREDIT entries are reclassified and backup-restored entries acknowledged before
        // the queue is read.
        reclassifyLegacyReclamationOutbox()
        acknowledgeEmergencyRestoredOutbox()
        val pending = dao.pendingOutboxOrdered()
        if (pending.isEmpty()) {
            onProgress?.invoke(OfflineSyncProgress(1, 1, "Няма документи за качване", OfflinePendingCounts.ZERO))
            OfflineBackupScheduler.trigger(context)
            return@coroutineScope UploadResult(0, emptyList())
        }
        val total   = pending.size
        var pendingPreview = OfflinePendingCounts.fromPendingEntries(pending)
        val done = AtomicInteger(0)
        var sent    = 0
        var stopped = false
        var haltedOnError = false
        var settledTotal = 0.0
        var deliveryInvoicesReceived = 0
        val opRanges = linkedMapOf<Int, IntRange>()
        val kindRanges = linkedMapOf<OfflineOutboxKind, IntRange>()
        val documentNumbers = mutableListOf<String>()
        val messages = mutableListOf<String>()
        val touchedPartnerIds = mutableSetOf<Int>()
        // Guards the session counters below; entries are processed one at a time in this loop.
        val uploadMutex = Mutex()
        // Kinds left out of acct range tracking and settlement remapping.
        val nonAcctKinds = setOf(
            OfflineOutboxKind.SETTLEMENT,
            OfflineOutboxKind.FISCAL_ECR,
            OfflineOutboxKind.INVOICE,
            OfflineOutboxKind.CREDIT_NOTE_INVOICE,
            OfflineOutboxKind.DELIVERY_INVOICE,
            OfflineOutboxKind.PARTNER,
            OfflineOutboxKind.GOOD,
            OfflineOutboxKind.FAVORITE,
        )

        fun emitProgress(message: String) {
            onProgress?.invoke(OfflineSyncProgress(done.get().coerceAtMost(total), total, message, pendingPreview))
        }

        for (row in pending) {
            // Each entry is reread, so payloads rewritten by earlier remaps are used and entries
            // already SENT are skipped.
            val entry = dao.getOutboxEntry(row.id) ?: continue
            if (entry.status == "SENT") continue
            val outcome = normalizeEmergencyRestoreAttempt(uploadOutboxEntry(entry))
            uploadMutex.withLock {
                when (outcome) {
                    is OutboxUploadAttempt.Success -> {
                        dao.markOutboxSent(outcome.entry.id, outcome.serverAcct)
                        val kind = runCatching { OfflineOutboxKind.valueOf(outcome.entry.kind) }.getOrNull()
                        // After a stock-moving document, server stock is reloaded and unsent
                        // documents are replayed on top.
                        if (kind == OfflineOutboxKind.DELIVERY || kind == OfflineOutboxKind.STORNO ||
                            kind == OfflineOutboxKind.CREDIT || kind == OfflineOutboxKind.RECLAMATION ||
                            kind == OfflineOutboxKind.SALE
                        ) {
                            val objectId = resolveObjectIdForOutboxEntry(outcome.entry)
                            refreshLocalStoreFromServer(objectId)
                        }
                        // Settlements queued against the client number are switched to the server
                        // number, or kept when the server returned none.
                        if (kind != null && kind !in nonAcctKinds && outcome.entry.clientAcct > 0) {
                            val newAcct = if (outcome.serverAcct > 0) outcome.serverAcct else outcome.entry.clientAcct
                            remapPendingSettlementsForOperation(
                                outcome.entry.operationType,
                                outcome.entry.clientAcct,
                                newAcct,
                            )
                        }
                        // If the server assigned a higher number, the local counter moves past it.
                        if (outcome.serverAcct > outcome.entry.clientAcct && outcome.serverAcct > 0 &&
                            outcome.entry.operationType > 0
                        ) {
                            val objectId = resolveObjectIdForOutboxEntry(outcome.entry)
                            advanceAcctCounterAfterServerAcct(outcome.entry.operationType, objectId, outcome.serverAcct)
                        }
                        sent += 1
                        pendingPreview = pendingPreview.decrementKind(outcome.entry.kind)
                        settledTotal += outcome.settledAmountDelta
                        outcome.invoiceNumber?.takeIf { it.isNotEmpty() }?.let { documentNumbers.add(it) }
                        outcome.creditNoteNumber?.takeIf { it.isNotEmpty() }?.let { documentNumbers.add(it) }
                        if (outcome.deliveryInvoiceReceived) deliveryInvoicesReceived++
                        if (kind == OfflineOutboxKind.FAVORITE) {
                            val payload: OfflineFavoriteOutboxPayload? = gson.fromJson(
                                outcome.entry.payloadJson,
                                OfflineFavoriteOutboxPayload::class.java,
                            )
                            payload?.request?.partnerId?.takeIf { it > 0 }?.let { touchedPartnerIds += it }
                        }
                        if (kind != null && kind !in nonAcctKinds) {
                            // The number recorded in the ranges is the larger of client and server
                            // numbers: client 40 with server 43 records 43, and the ranges widen
                            // to include it.
                            val usedAcct = when {
                                outcome.serverAcct > 0 && outcome.entry.clientAcct > 0 ->
                                    maxOf(outcome.entry.clientAcct, outcome.serverAcct)
                                outcome.serverAcct > 0 -> outcome.serverAcct
                                else -> outcome.entry.clientAcct
                            }
                            if (usedAcct > 0) {
                                kindRanges[kind] = kindRanges[kind]?.let { r ->
                                    kotlin.math.min(r.first, usedAcct)..kotlin.math.max(r.last, usedAcct)
                                } ?: usedAcct..usedAcct
                                val oid = outcome.entry.operationType
                                if (oid > 0) {
                                    opRanges[oid] = opRanges[oid]?.let { r ->
                                        kotlin.math.min(r.first, usedAcct)..kotlin.math.max(r.last, usedAcct)
                                    } ?: usedAcct..usedAcct
                                }
                            }
                        }
                        Unit
                    }
                    is OutboxUploadAttempt.TransientInterruption -> {
                        // An interruption leaves the entry untouched for the next run.
                        stopped = true
                        messages.add(outcome.message)
                    }
                    is OutboxUploadAttempt.Failure -> {
                        // A failure whose text looks like a network interruption is treated as one
                        // and not marked ERROR.
                        val transient = OfflineSyncErrorMessage.isTransientSyncInterruption(outcome.outboxError) ||
                            OfflineSyncErrorMessage.isTransientSyncInterruption(outcome.message)
                        if (transient) {
                            stopped = true
                        } else {
                            dao.markOutboxError(outcome.entry.id, outcome.outboxError)
                        }
                        messages.add(outcome.message)
                    }
                }
            }
            emitProgress("Качено ${done.incrementAndGet()}/$total")
            // The loop stops at the first failure or interruption; later entries stay queued.
            if (outcome is OutboxUploadAttempt.Failure || outcome is OutboxUploadAttempt.TransientInterruption) {
                haltedOnError = true
                break
            }
        }
        when {
            stopped -> emitProgress(
                "Синхронизацията е прекъсната ($sent/$total). Документите остават в опашката — опитайте отново."
            )
            haltedOnError -> emitProgress(
                "Качването е спряно при грешка ($sent/$total качени). Останалите документи изчакват."
            )
            else -> emitProgress("Качването приключи ($sent/$total).")
        }
        // Everything went up: the manager's balances now hold this session's settlements.
        if (!stopped && !haltedOnError) OfflineMasterDataCache.clearSessionSettlementOverlay(context)
        // Partners with uploaded favorites get their markers reloaded; a failure is only logged.
        if (touchedPartnerIds.isNotEmpty()) {
            emitProgress("Обновяване на Любими след качване…")
            runCatching { refreshPartnerItemMarkersForPartners(touchedPartnerIds) }
                .onFailure { e ->
                    Log.w("OfflineSync", "refresh favorites after upload: ${e.message}")
                }
        }
        // Order of values: settled total, kind ranges, operation-type ranges, issued numbers,
        // received delivery invoices.
        val sessionStats = OfflineUploadSessionStats(
            settledTotal,
            kindRanges.toMap(),
            opRanges.toMap(),
            documentNumbers.toList(),
            deliveryInvoicesReceived,
        )
        OfflineBackupScheduler.trigger(context)
        // networkInterrupted is true only for interruptions, not for ordinary failures.
        UploadResult(
            sent,
            messages,
            sessionStats,
            stopped,
        )
    }

    /**
     * Тегли sync-pack от сървъра и го прилага локално за избрания обект.
     *
     * Ако сървърът върне 404 — използва се legacy резервният вариант.
     */
    suspend fun downloadSyncPack(
        objectId: Int,
        userId: Int,
        onProgress: ((OfflineSyncProgress) -> Unit)? = null
    ): OfflineSyncPackDTO {
        lastDownloadUsedLegacyFallback = false
        onProgress?.invoke(
            OfflineSyncProgress(0, 1, "Изтегляне на данни от Мениджъра…")
        )
        val response = api.getOfflineSyncPack(objectId, userId, 1)
        // A 404 switches to the legacy assembly and sets lastDownloadUsedLegacyFallback.
        val dto = if (response.code() == 404) {
            lastDownloadUsedLegacyFallback = true
            downloadSyncPackLegacyFallback(objectId, userId, onProgress)
        } else {
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code()}: ${response.errorBody()?.string().orEmpty()}")
            }
            response.body() ?: throw IllegalStateException("Празен sync-pack от сървъра.")
        }
        // A pack with ok = false throws with its own error message.
        if (!dto.ok) throw IllegalStateException(dto.error ?: "Sync-pack неуспешен.")
        onProgress?.invoke(
            OfflineSyncProgress(1, 1, "Запис локално…")
        )
        applyDownloadedPack(objectId, userId, dto)
        return dto
    }

    private suspend fun applyDownloadedPack(objectId: Int, userId: Int, pack: OfflineSyncPackDTO) {
        // Open debts from the dedicated endpoint replace the pack's when valid.
        val resolvedDebts = resolveOpenDebtsForSync(objectId, userId, pack.openDebts)
        val effectivePack = pack.copy(openDebts = resolvedDebts)
        OfflineMasterDataCache.applySyncPack(context, effectivePack)
        // The manager's balances already hold the payments made online, so they replace the
        // session overlay; the settlements still in the outbox are reapplied on top of them.
        OfflineMasterDataCache.clearSessionSettlementOverlay(context)
        reapplyPendingSettlementsToOpenDebtsCache()

        // With an empty outbox, server counters replace the local ones; with pending entries, they
        // are aligned so pending numbers are not issued again.
        val serverCounters = effectivePack.acctCounters.mapNotNull { toAcctCounterEntity(it, objectId) }
        val outboxEmpty = dao.pendingOutboxCount() == 0
        // Computed in both cases; it throws when a required type cannot be resolved.
        val completeCounters = resolveCompleteAcctCountersForObject(objectId, serverCounters)
        if (outboxEmpty) {
            // Nothing pending locally: server counters replace the local ones.
            dao.replaceAcctCounters(completeCounters)
            val snapshot = completeCounters.map {
                OfflineAcctCounterDTO(it.operationType, it.objectId, maxAcct = max(0, it.nextAcct - 1), nextAcct = it.nextAcct)
            }
            OfflineMasterDataCache.saveAcctCountersSnapshot(context, snapshot, effectivePack.numberByObject)
        } else {
            // Pending outbox: align with the server and only add counters that are still missing.
            applyAlignedServerCounters(objectId, effectivePack.acctCounters, effectivePack.numberByObject)
            // Only types with no local counter take the complete set's value; existing counters
            // keep their aligned values.
            val missingTypes = requiredOfflineAcctOperTypes().filter { dao.getAcctCounter(it, objectId) == null }
            if (missingTypes.isNotEmpty()) {
                val toInsert = completeCounters.filter { it.operationType in missingTypes }
                if (toInsert.isNotEmpty()) {
                    dao.upsertAcctCounters(toInsert)
                }
            }
        }
        // Final check on the stored counters; throwing here stops the download before sync meta is
        // written, so lastDownloadAtEpochMs is not updated.
        requireOfflineCountersReady(objectId)
        // Unsent documents are replayed onto the fresh stock from the pack.
        reapplyPendingOutboxStockToCache()

        // With nothing pending, the store is pinned to the pack values.
        if (dao.pendingOutboxCount() == 0) {
            OfflineMasterDataCache.pinStoreFromPack(context, effectivePack)
        }
        // The lastDownloadAtEpochMs written here is what
        // requireSuccessfulSyncBeforeOfflineAllocation checks.
        dao.upsertSyncMeta(
            OfflineSyncMetaEntity(
                lastDownloadAtEpochMs = System.currentTimeMillis(),
                dataGeneration = pack.dataGeneration,
                objectId = objectId,
                deliveryRequestsJson = gson.toJson(pack.deliveryRequests),
                customerOrdersJson = gson.toJson(pack.customerOrders),
            )
        )
        refreshFiscalUnpCounterAfterSync()

        // Marker refresh failures are logged and do not fail the download.
        runCatching { refreshPartnerItemMarkersAfterSync(effectivePack) }
            .exceptionOrNull()
            ?.let { Log.w("OfflineSync", "refreshPartnerItemMarkersAfterSync: " + it.message) }

        if (dao.pendingOutboxCount() == 0) {
            OfflineMasterDataCache.pinStoreFromPack(context, effectivePack)
        }
    }

    private suspend fun resolveOpenDebtsForSync(
        objectId: Int,
        userId: Int,
        packDebts: List<LocalOpenDebt>
    ): List<LocalOpenDebt> {
        // Priority: valid server debts, then valid pack debts, then the raw pack when the server
        // call fails or returns nothing usable; empty on both sides gives an empty list.
        val packFiltered = packDebts.filter { isValidCachedOpenDebt(it) }
        val resp = runCatching { api.getOfflineOpenDebts(objectId, null) }.getOrNull()
        if (resp == null || !resp.isSuccessful) {
            return if (packFiltered.isNotEmpty()) packFiltered else packDebts
        }
        val remoteRaw = resp.body() ?: return if (packFiltered.isNotEmpty()) packFiltered else packDebts
        val remote = remoteRaw.filter { isValidCachedOpenDebt(it) }
        if (remoteRaw.isNotEmpty() && remote.isEmpty()) {
            Log.w(
                "OfflineSync",
                "open-debts: ${remoteRaw.size} реда без валидни полета — ползваме sync-pack (${packFiltered.size})."
            )
            return if (packFiltered.isNotEmpty()) packFiltered else packDebts
        }
        if (remote.isNotEmpty()) return remote
        if (packFiltered.isNotEmpty()) return packFiltered
        return emptyList()
    }

    /** Зарежда актуалните салда от сървъра и запис в локалния кеш. */
    suspend fun refreshOpenDebtsFromServer(objectId: Int): Boolean {
        // Returns false and keeps the cache when the call fails or every returned row is invalid;
        // an empty answer clears the cached debts.
        if (objectId <= 0) return false
        return runCatching {
            val resp = api.getOfflineOpenDebts(objectId, null)
            if (!resp.isSuccessful) return false
            val raw = resp.body() ?: return false
            val valid = raw.filter { isValidCachedOpenDebt(it) }
            if (raw.isNotEmpty() && valid.isEmpty()) return false
            OfflineMasterDataCache.writeOpenDebts(context, valid)
            // The fresh balances replace the session overlay (they hold the online payments); only
            // the settlements still in the outbox are applied on top of them.
            OfflineMasterDataCache.clearSessionSettlementOverlay(context)
            reapplyPendingSettlementsToOpenDebtsCache()
            true
        }.getOrDefault(false)
    }

    /**
     * Valid means positive partner, type and number, and an open amount beyond ±0.01.
     */
    private fun isValidCachedOpenDebt(d: LocalOpenDebt): Boolean {
        if (d.partnerId <= 0 || d.operationType <= 0 || d.documentNumber <= 0) return false
        return abs(d.openAmount) > 0.01
    }

    /** Контрагенти с кеширани открити задължения (след опит за освежаване от сървъра). */
    suspend fun loadOpenPartnerIdsForSettlement(objectId: Int): Set<Int> {
        if (objectId <= 0) return emptySet()
        // In explicit offline mode the server is not asked; otherwise a refresh is tried and its
        // failure ignored.
        val lockedToLocal = OfflineConnectionMode.isExplicitOffline(context)
        if (!lockedToLocal) {
            refreshOpenDebtsFromServer(objectId)
        }
        return partnerIdsWithLocalOpenDebt(objectId)
    }

    /** Освежава брояча на фискалния УНП от сървъра след синхронизация; грешките се пренебрегват. */
    private suspend fun refreshFiscalUnpCounterAfterSync() {
        // Needs a saved user and a last ECR id; errors from the refresh are swallowed.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val ecrId = FiscalUnpLocalStore.readLastEcrId(context) ?: return
        if (userId <= 0) return
        runCatching {
            FiscalUnpAllocator.refreshFromServer(
                context,
                api,
                userId,
                ecrId,
            )
        }
    }

    private suspend fun reapplyPendingOutboxStockToCache() {
        // Uses the object from sync meta; without one nothing is replayed.
        val objectId = dao.getSyncMetaCore()?.objectId?.takeIf { it > 0 } ?: return
        applyPendingOutboxStockToLocalStore(objectId)
    }

    /**
     * Збірка з кількох API.
     */
    private suspend fun downloadSyncPackLegacyFallback(
        objectId: Int,
        userId: Int,
        onProgress: ((OfflineSyncProgress) -> Unit)?
    ): OfflineSyncPackDTO = coroutineScope {
        // Steps run one after another; tick reports the step index, then increments it. Any
        // requireBody failure aborts the whole fallback.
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
        fun tick(label: String) {
            onProgress?.invoke(OfflineSyncProgress(i, total, "Legacy sync: $label"))
            i++
        }
        // Delivery requests and customer orders are read from six days back through tomorrow.
        val from = LocalDate.now().minusDays(6).format(DateTimeFormatter.ISO_LOCAL_DATE)
        val to = LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE)

        tick(steps[0])
        val items = requireBody(api.getItems(limit = 20000))

        tick(steps[1])
        val itemsGroups = requireBody(api.getItemsGroups())

        tick(steps[2])
        val partners = requireBody(api.getPartners(limit = 50000))

        tick(steps[3])
        val partnersGroups = requireBody(api.getPartnersGroups())

        tick(steps[4])
        val locations = requireBody(api.getLocations())

        tick(steps[5])
        val locationsGroups = requireBody(api.getLocationGroups())

        tick(steps[6])
        val usersList = requireBody(api.getUsers())

        tick(steps[7])
        val usersGroups = requireBody(api.getUserGroups())

        tick(steps[8])
        val storeMap = requireBody(api.getStore(objectId = objectId, limit = 50000))

        tick(steps[9])
        // Price rules are optional here: an error or empty body gives no rules.
        val pricingDto = api.getActivePriceRules().body()
        val pricing = (pricingDto?.rules ?: emptyList()).map { r ->
            OfflinePriceRuleDTO(
                id = r.id,
                name = r.name,
                formula = r.formula,
                priority = r.priority
            )
        }

        tick(steps[10])
        // Type 12 operations fill the delivery requests and type 19 the customer orders.
        val deliveryOrders = requireBody(
            api.getOperations(
                type = 12,
                from = from,
                to = to,
                objectId = objectId,
                pageSize = 5000
            )
        )

        tick(steps[11])
        val customerOrders = requireBody(
            api.getOperations(
                type = 19,
                from = from,
                to = to,
                objectId = objectId,
                pageSize = 5000
            )
        )

        tick(steps[12])
        val acctCounters = computeAcctCountersFallback(objectId = objectId)

        // Open debts, base currency and work mode are best effort; failures give an empty list,
        // EUR and the locally saved mode.
        val openDebtsFallback = runCatching {
            val rr = api.getOfflineOpenDebts(objectId = objectId, merchantId = null)
            if (rr.isSuccessful) rr.body().orEmpty() else emptyList()
        }.getOrDefault(emptyList())

        // Базовата валута; при празна стойност се ползва EUR.
        val tenantCurrency = runCatching {
            val cr = api.getBaseCurrency()
            if (cr.isSuccessful) cr.body()?.currency?.trim().orEmpty() else ""
        }.getOrDefault("")
        val currencyCode = if (tenantCurrency.isNotBlank()) tenantCurrency else "EUR"

        val mode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getInt("work_mode", 0)

        val generatedAt = Instant.now().toString()
        OfflineSyncPackDTO(
            ok = true,
            syncedAt = generatedAt,
            objectId = objectId,
            sinceUtcTicks = 0L,
            workMode = mode,
            acctCounters = acctCounters,
            items = items,
            itemGroups = itemsGroups,
            partners = partners,
            partnerGroups = partnersGroups,
            locations = locations,
            locationGroups = locationsGroups,
            users = usersList,
            userGroups = usersGroups,
            store = storeMap,
            priceRules = pricing,
            deliveryRequests = deliveryOrders,
            customerOrders = customerOrders,
            operationsWindowDays = 7,
            baseCurrency = currencyCode,
            openDebts = openDebtsFallback
        )
    }

    /**
     * Loads the same seven types as requiredOfflineAcctOperTypes in parallel; any failure cancels
     * the rest and throws.
     */
    private suspend fun computeAcctCountersFallback(objectId: Int): List<OfflineAcctCounterDTO> =
        coroutineScope {
            listOf(1, 2, 16, 27, 34, 42, 101).map { kind ->
                async { loadAcctCounter(kind, objectId) }
            }.map { it.await() }
        }

    /** Last number among the manager's operations of this type for the object; next is one past it. */
    private suspend fun loadAcctCounter(operationType: Int, objectId: Int): OfflineAcctCounterDTO {
        // Example: highest fiscal number 118 gives maxAcct 118 and nextAcct 119; no operations
        // give 0 and 1.
        val maxAcct = requireBody(api.getOperations(type = operationType, objectId = objectId))
            .maxOfOrNull { it.fiscalDocNumber ?: 0 } ?: 0
        return OfflineAcctCounterDTO(operationType, objectId, maxAcct = maxAcct, nextAcct = maxAcct + 1)
    }

    /**
     * Throws with the HTTP code and error body on failure, or an error when the body is empty.
     */
    private fun <T> requireBody(resp: Response<T>): T {
        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string().orEmpty()
            error("HTTP ${resp.code()}: $err")
        }
        return resp.body() ?: error("\u041f\u0440\u0430\u0437\u0435\u043d \u043e\u0442\u0433\u043e\u0432\u043e\u0440 \u043e\u0442 \u0441\u044a\u0440\u0432\u044a\u0440\u0430.")
    }

    /**
     * Само синхронизация на чакащите offline операции (без презареждане на каталог, каса/банка или цени).
     */
    suspend fun runUploadOnly(
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit = { }
    ): UploadResult {
        // Counts are taken, reclassifying legacy entries, for the first progress report.
        val planned = pendingCountsByKind()
        onProgress(OfflineSyncProgress(step = 0, totalSteps = 1, message = "\u0418\u0437\u043f\u0440\u0430\u0449\u0430\u043d\u0435 \u043d\u0430 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438\u2026", pendingCounts = planned))
        val result = uploadPending(onProgress)
        // The reports session is reset only when nothing failed and the queue is empty.
        if (result.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            clearReportsSessionAfterUpload()
        }
        // Counters are moved past numbers the server used in this run.
        if (result.uploaded > 0) {
            reconcileAcctCountersAfterUpload(result.sessionStats)
        }
        val oid = resolveSyncObjectId(0)
        val uid = resolveSyncUserId(userId)
        coroutineScope {
            val acct = if (oid > 0 && result.uploaded > 0) {
                async { runCatching { computeAcctCountersFallback(oid) }.getOrDefault(emptyList()) }
            } else {
                null
            }
        }
        // Debts are reloaded from the server only after an error-free run.
        if (result.errors.isEmpty() && oid > 0) {
            refreshOpenDebtsFromServer(oid)
        }
        onProgress(OfflineSyncProgress(step = 1, totalSteps = 1, message = "\u0413\u043e\u0442\u043e\u0432\u043e.", pendingCounts = OfflinePendingCounts.ZERO))
        // Sync meta gets lastUploadAtEpochMs and presence is reported only after an error-free
        // run; a missing meta row is created with just that field.
        if (result.errors.isEmpty()) {
            val now = System.currentTimeMillis()
            val m = dao.getSyncMetaCore()
            if (m == null) {
                dao.upsertSyncMeta(OfflineSyncMetaEntity(lastUploadAtEpochMs = now))
            } else {
                dao.setSyncMetaLastUpload(now)
            }
            ManagerPresenceReporter.reportOfflineSyncActivity(context, now)
        }
        return result
    }

    private suspend fun fetchItems(): List<ItemDTO> = requireBody(api.getItems(limit = 20000))

    private suspend fun fetchItemGroups(): List<GoodsGroupDTO> = requireBody(api.getItemsGroups())

    private suspend fun fetchPartners(): List<PartnerDTO> = requireBody(api.getPartners(limit = 50000))

    private suspend fun fetchPartnerGroups(): List<PartnersGroupDTO> = requireBody(api.getPartnersGroups())

    /**
     * Unlike the legacy download, an error here fails the refresh.
     */
    private suspend fun fetchPriceRules(): List<OfflinePriceRuleDTO> =
        requireBody(api.getActivePriceRules()).rules.map { OfflinePriceRuleDTO(it.id, it.name, it.formula, it.priority) }

    /**
     * Завантажує стоки, партнерів і цінові правила з сервера паралельно.
     */
    suspend fun refreshMasterDataCache(
        onProgress: (OfflineSyncProgress) -> Unit = {}
    ): MasterDataRefreshResult = coroutineScope {
        // The five downloads run concurrently; each step message is emitted when its download
        // starts, not when it ends. If one throws, the others are cancelled and nothing is
        // written.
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
                    step = step.coerceAtMost(total),
                    totalSteps = total,
                    message = stepLabel
                )
            )
        }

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

        // Open debts are refreshed for the synced object as well.
        val syncObjectId = resolveSyncObjectId(0)
        if (syncObjectId > 0) {
            refreshOpenDebtsFromServer(syncObjectId)
        }

        onProgress(
            OfflineSyncProgress(
                step = total,
                totalSteps = total,
                message = "Готово.",
                pendingCounts = OfflinePendingCounts.ZERO
            )
        )
        ManagerPresenceReporter.reportOfflineSyncActivity(context)

        MasterDataRefreshResult(
            itemsCount = items.size,
            partnersCount = partners.size,
            priceRulesCount = rules.size
        )
    }

    suspend fun runFullSync(
        objectId: Int,
        userId: Int,
        onProgress: (OfflineSyncProgress) -> Unit,
    ): SyncRunResult {
        val pending0 = dao.pendingOutboxCount()
        // Progress uses one slot per pending entry, at least one, plus 14 for download and
        // finishing: 5 pending entries give 19 steps.
        val uploadSlots = max(1, pending0)
        val totalSteps = uploadSlots + 14
        var current = 0

        fun report(msg: String) {
            onProgress(
                OfflineSyncProgress(
                    current.coerceAtMost(totalSteps),
                    totalSteps,
                    msg,
                    OfflinePendingCounts.ZERO,
                ),
            )
        }

        report("Старт на синхронизация…")
        // Upload progress is mapped onto the first uploadSlots steps of the overall bar.
        val upload = uploadPending { p ->
            current = p.step.coerceIn(0, uploadSlots)
            onProgress(
                OfflineSyncProgress(
                    current.coerceAtMost(totalSteps),
                    totalSteps,
                    p.message,
                    p.pendingCounts,
                ),
            )
        }
        val downloadSlots = 13
        // Counters are reconciled before the interruption check, so numbers used before the break
        // still count.
        if (upload.uploaded > 0) reconcileAcctCountersAfterUpload(upload.sessionStats)
        // An interrupted upload aborts before download, using the first non-blank error as the
        // message; ordinary failures do not stop the download.
        if (upload.networkInterrupted) {
            val msg = upload.errors.firstOrNull()?.ifBlank { null }
                ?: "Синхронизацията е прекъсната (timeout/мрежа). Документите остават в опашката — опитайте отново."
            report(msg)
            throw IllegalStateException(msg)
        }
        current = uploadSlots

        report("Изтегляне на данни…")
        // Download progress follows the upload steps, limited to downloadSlots.
        val pack = downloadSyncPack(objectId, userId) { p ->
            current = uploadSlots + p.step.coerceIn(0, downloadSlots)
            onProgress(
                OfflineSyncProgress(
                    current.coerceAtMost(totalSteps),
                    totalSteps,
                    p.message,
                    p.pendingCounts,
                ),
            )
        }

        report("Обновяване на Любими…")

        val now = System.currentTimeMillis()
        // Both timestamps are set to now; without a meta row, one is created for this object.
        val existing = dao.getSyncMetaCore()
        if (existing != null) {
            dao.setSyncMetaLastUpload(now)
            dao.setSyncMetaLastDownload(now)
        } else {
            dao.upsertSyncMeta(OfflineSyncMetaEntity(lastUploadAtEpochMs = now, lastDownloadAtEpochMs = now, objectId = objectId))
        }
        ManagerPresenceReporter.reportOfflineSyncActivity(context)
        val logMode = OfflineSyncLogMode.FULL
        // The log write is mandatory: its failure throws, and the reports refresh below is
        // skipped.
        writeSyncApplicationLogMandatory(userId, objectId, logMode, upload.sessionStats)

        report("Обновяване на справки…")
        // Не блокирай цялото synchronize след успешен upload/download.
        if (upload.errors.isEmpty() && dao.pendingOutboxCount() == 0) {
            runCatching { refreshReportsSessionAfterSync(objectId, userId) }
                .onFailure { Log.w("OfflineSync", "refreshReportsSessionAfterSync: ${it.message}") }
        }

        current = totalSteps
        onProgress(
            OfflineSyncProgress(
                totalSteps,
                totalSteps,
                "Готово.",
                OfflinePendingCounts.ZERO,
            ),
        )
        return SyncRunResult(upload, pack)
    }

    /**
     * Without a saved manager_device_id no backup is built. The backup holds the pending outbox,
     * all counters and the sync meta, and the object falls back to the synced object.
     */
    suspend fun buildSilentDeviceBackup(): OfflineDeviceBackupRequestDTO? {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
        if (deviceId.isEmpty()) return null
        val objectId = prefs.getInt("object_id", 0).coerceAtLeast(0)
        val userId = prefs.getInt("user_id", 0).coerceAtLeast(0)
        val outbox = dao.pendingOutboxOrdered()
        val counters = dao.allAcctCounters()
        val core = dao.getSyncMetaCore()
        val now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        return OfflineDeviceBackupRequestDTO(
            schemaVersion = 1,
            deviceId = deviceId,
            objectId = if (objectId > 0) objectId else core?.objectId ?: 0,
            userId = userId,
            appVersion = "1.30",
            clientSavedAt = now,
            outboxItems = outbox.map { row ->
                OfflineDeviceBackupOutboxItemDTO(
                    id = row.id,
                    kind = row.kind,
                    operationType = row.operationType,
                    clientAcct = row.clientAcct,
                    payloadJson = row.payloadJson,
                    status = row.status,
                    createdAtEpochMs = row.createdAtEpochMs,
                    lastError = row.lastError,
                    serverAcct = row.serverAcct,
                )
            },
            acctCounters = counters.map { row ->
                OfflineAcctCounterDTO(
                    operationType = row.operationType,
                    objectId = row.objectId,
                    nextAcct = row.nextAcct,
                )
            },
            syncMeta = OfflineDeviceBackupSyncMetaDTO(
                id = core?.objectId ?: 0,
                lastDownloadAtEpochMs = core?.lastDownloadAtEpochMs ?: 0L,
                lastUploadAtEpochMs = core?.lastUploadAtEpochMs ?: 0L,
                dataGeneration = core?.dataGeneration ?: 0L,
            ),
        )
    }

    /**
     * Counts of items, partners and price rules written by refreshMasterDataCache.
     */
    data class MasterDataRefreshResult(
        val itemsCount: Int,
        val partnersCount: Int,
        val priceRulesCount: Int,
    )

    /**
     * Result of one entry upload: Success carries the number to store and session totals,
     * TransientInterruption leaves the entry pending and stops the run, and Failure also stops the
     * run and usually marks the entry ERROR.
     */
    private sealed class OutboxUploadAttempt {
        data class Success(
            val entry: OfflineOutboxEntity,
            val serverAcct: Int,
            val settledAmountDelta: Double = 0.0,
            val invoiceNumber: String? = null,
            val creditNoteNumber: String? = null,
            val deliveryInvoiceReceived: Boolean = false,
        ) : OutboxUploadAttempt()
        data class TransientInterruption(val entry: OfflineOutboxEntity, val message: String) : OutboxUploadAttempt()
        /**
         * message is shown to the user and collected in UploadResult.errors; outboxError is stored
         * as the entry's lastError.
         */
        data class Failure(val entry: OfflineOutboxEntity, val message: String, val outboxError: String) : OutboxUploadAttempt()
    }

    /**
     * Types 1, 42, 34 and 27 carry lot ids that get provisional values offline and may be remapped
     * from the upload response.
     */
    private fun usesLotPartyResolution(operationType: Int): Boolean =
        operationType == 1 || operationType == 42 || operationType == 34 || operationType == 27

    private fun ignoreFullSyncProgress(progress: OfflineSyncProgress) = Unit

    private fun reportFullSync(
        report: (OfflineSyncProgress) -> Unit,
        current: Int,
        total: Int,
        message: String?,
    ) {
        report(OfflineSyncProgress(current.coerceAtMost(total), total, message.orEmpty()))
    }

    // ── Результат sync-пакета ──────────────────────────────
    data class SyncRunResult(
        val upload: UploadResult,
        val pack: OfflineSyncPackDTO
    )

    // ── Результат загрузки ops на backend ──────────────────
    data class UploadResult(
        val uploaded: Int,
        val errors: List<String>,
        val sessionStats: OfflineUploadSessionStats = OfflineUploadSessionStats(),
        val networkInterrupted: Boolean = false
    )
}
