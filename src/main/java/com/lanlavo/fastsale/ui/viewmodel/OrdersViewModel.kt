/*
 * Holds the single view model behind the app's screens and the top-level reprintOrderReceipt
 * extension that reprints a trade document on the thermal printer. The view model keeps UI state
 * in MutableStateFlow fields and replaces each value with a copy, never mutating it in place. Most
 * data paths branch on the explicit offline mode: offline they read and queue through
 * OfflineRepository and OfflineMasterDataCache, online they call the Retrofit api and fall back to
 * those caches on failure. Long work runs in viewModelScope on Dispatchers.IO, and callbacks are
 * switched to Dispatchers.Main before they are invoked. Printing goes either to a thermal printer
 * as ESC/POS bytes or to a fiscal device through withFiscalDevice, which binds the driver for each
 * job.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.local.offline.OfflinePendingCounts
import com.lanlavo.fastsale.data.local.offline.OfflineRepository
import com.lanlavo.fastsale.data.local.offline.OfflineSyncProgress
import com.lanlavo.fastsale.data.local.offline.OfflineTradeDocumentPrintCache
import com.lanlavo.fastsale.data.model.BarcodeSuggestResponseDTO
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.ExpiringLotsReportDTO
import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.NomenclatureGroupDTO
import com.lanlavo.fastsale.data.model.OfflineOutboxKind
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastsale.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.PriceRuleAppliedDTO
import com.lanlavo.fastsale.data.model.PendingOfflineSalePriceUpdateDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewRequestDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.fastsale.data.model.RecapitulationReportDTO
import com.lanlavo.fastsale.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastsale.data.model.StockReportDTO
import com.lanlavo.fastsale.data.model.StockReportRowDTO
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.data.model.RegistrationDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.StartupConfigDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastsale.util.TransferRequestSuggestMerge
import com.lanlavo.fastsale.util.TransferRequestSuggestCache
import com.lanlavo.fastsale.data.model.TransferRequestSuggestLineDTO
import com.lanlavo.fastsale.data.model.TransferRequestSuggestDTO
import com.lanlavo.fastsale.data.model.UserDTO
import com.lanlavo.fastsale.data.network.MicroinvestApiService
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.offline.OfflineSyncOutcome
import com.lanlavo.fastsale.pricing.OfflinePriceRuleInterpreter
import com.lanlavo.fastsale.update.LicenseCheckOutcome
import com.lanlavo.fastsale.update.ManagerAppVersionProbe
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.PrintChannelResolver
import com.lanlavo.fastsale.util.BarcodeCatalogIndex
import com.lanlavo.fastsale.util.ElectronicDeliveryPending
import com.lanlavo.fastsale.util.ElectronicDeliveryPreferences
import com.lanlavo.fastsale.util.EscPosWriter
import com.lanlavo.fastsale.util.FiscalDevicePreferences
import com.lanlavo.fastsale.util.FiscalPrintPaymentRules
import com.lanlavo.fastsale.util.FiscalUnpAllocator
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.fastsale.util.TransferRequestPreferences
import com.lanlavo.fastsale.util.OperationDocumentTotals
import com.lanlavo.fastsale.util.OperationGpsTagHelper
import com.lanlavo.fastsale.util.OperationPermissions
import com.lanlavo.fastsale.util.OrderReceiptFormatter
import com.lanlavo.fastsale.util.SalePosModePreferences
import com.lanlavo.fastsale.util.SettingsDiagnostics
import com.lanlavo.fastsale.util.StornoFiscalBonFormData
import com.lanlavo.fastsale.util.StornoFiscalBonReason
import com.lanlavo.fastsale.util.StornoPostSettlementPrint
import com.lanlavo.fastsale.util.StornoPostSettlementScenario
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalCreditDocument
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalDeviceDriver
import com.lanlavo.fiscal.FiscalErrorMessages
import com.lanlavo.fiscal.FiscalNonFiscalDocument
import com.lanlavo.fiscal.FiscalPayment
import com.lanlavo.fiscal.FiscalPaymentKindResolver
import com.lanlavo.fiscal.FiscalPrintColumnsPolicy
import com.lanlavo.fiscal.FiscalPrintResult
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.Socket
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Reprints a trade document on the thermal printer. onFinished runs on the main thread with null
 * on success, otherwise with the error text (also when document printing is off).
 */
internal suspend fun OrdersViewModel.reprintOrderReceipt(
    app: Context,
    operationRows: List<OperationDTO>,
    documentNumber: Int,
    partnerCompanyName: String?,
    printedAt: LocalDateTime,
    onFinished: (String?) -> Unit
) = withContext(Dispatchers.IO) {
    // Two preference stores are read here: "app_settings" holds the registration and user
    // settings, while AppUserPreferences holds the printer list and the print switch.
    val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val printerPrefs = AppUserPreferences.prefs(app)
    // Printing needs both the print switch and a resolvable printer; when either is missing the
    // callback gets the missing-printer report on the main thread and nothing else runs.
    if (!OrdersViewModel.isDocumentPrintActive(printerPrefs)) {
        withContext(Dispatchers.Main) { reportThermalPrinterMissing(onFinished) }
        return@withContext
    }
    // The non-null assertion relies on isDocumentPrintActive having just resolved a printer from
    // the same preferences.
    val printer = OrdersViewModel.resolveThermalPrinter(printerPrefs)!!
    // With no rows from the caller the type falls back to 2, the sale type that
    // ReportsLoadKind.SALES also uses.
    val operationType = operationRows.firstOrNull()?.operationType ?: 2
    // A previously printed copy of this document is sent as-is.
    val cached = OfflineTradeDocumentPrintCache.readBytes(app, operationType, documentNumber)
    // A cache hit skips the fetch and the formatting: the stored bytes are sent unchanged and are
    // not saved again.
    if (cached != null) {
        val err = SettingsDiagnostics.sendThermalEscPos(app, printer.type, printer.address, cached, printer.protocol)
        withContext(Dispatchers.Main) { onFinished(err) }
        return@withContext
    }
    // Online, up to 2000 rows of the document are fetched from the manager; a thrown call, an
    // unsuccessful response or an empty body all fall back to the caller's rows. Offline, the rows
    // come from the local outbox, with the same fallback.
    val hasExplicitOffline = OfflineConnectionMode.isExplicitOffline(app)
    val resolvedRows = if (!hasExplicitOffline) {
        runCatching {
            api.getOperations(
                type = operationType,
                tradeDocument = documentNumber,
                pageSize = 2000,
            )
        }.getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty().ifEmpty { operationRows }
    } else {
        // In explicit offline mode the repository's own rows of the document are used, so a
        // document still waiting for upload can be reprinted.
        val repo = OfflineRepository.get(app)
        repo.localDocumentOperations(documentNumber, operationType).ifEmpty { operationRows }
    }
    // resolveThermalReprintRows sorts the rows, converts them to order rows, drops those with
    // quantity zero or below and pairs them with the duplicate label.
    val (reprintLabel, rows) = resolveThermalReprintRows(resolvedRows)
    // When every row had a non-positive quantity there is nothing to print, so the callback gets
    // an error text instead of a blank receipt.
    if (rows.isEmpty()) {
        withContext(Dispatchers.Main) { onFinished("Duplicate: N/A") }
        return@withContext
    }
    // A blank or unparsable registration JSON yields null rather than throwing, so the receipt is
    // still printed without the company header.
    val registration = runCatching {
        val registrationJson = prefs.getString("registration_json", null)?.trim().orEmpty()
        if (registrationJson.isEmpty()) null else Gson().fromJson(registrationJson, RegistrationDTO::class.java)
    }.getOrNull()
    // Header fields (operator, partner, object) are taken from the first resolved row; the partner
    // name passed by the caller is only a fallback.
    val orderSample = resolvedRows.firstOrNull()
    // Operator name order: userName2, then userName, then the stored user_name; blank values count
    // as missing at each step.
    val userName = orderSample?.userName2?.trim()?.ifEmpty { null }
        ?: orderSample?.userName?.trim()?.ifEmpty { null }
        ?: prefs.getString("user_name", "").orEmpty()
    // The stored discount limit is clamped to 0..100, so a stored 150 prints as 100.
    val maxDiscountPercent = prefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
    val vatIncluded = prefs.getBoolean("vat_included", true)
    val resolvedPartnerCompany = partnerCompanyForReceiptFromOperation(orderSample) ?: partnerCompanyName?.trim()?.ifEmpty { null }
    val resolvedPartnerBulstat = orderSample?.partnerBulstat?.trim()?.ifEmpty { null }
    val resolvedPartnerCity = partnerCityForReceiptFromOperation(orderSample)
    val resolvedPartnerAddress = partnerAddressForReceiptFromOperation(orderSample)
    // Type 1 is the delivery type (ReportsLoadKind.DELIVERIES), for which no partner debt is
    // printed.
    val isFromWarehouse = operationType == 1
    val resolvedPrintedObjectName = orderSample?.objectName2?.trim()?.ifEmpty { null }
        ?: orderSample?.objectName?.trim()?.ifEmpty { null }
    // The previous debt is only looked up for a positive partner id; a failed lookup
    // (computePartnerSaleOpenBalance throws on an HTTP error) becomes null, so the reprint goes on
    // without the debt line.
    val resolvedPartnerPreviousDebt = if (isFromWarehouse) {
        null
    } else {
        val partnerId = orderSample?.partnerId ?: 0
        if (partnerId <= 0) {
            null
        } else {
            runCatching { fetchPartnerOpenBalance(partnerId, orderSample?.objectId).toDouble() }.getOrNull()
        }
    }
    // The printed time is the first parsable userRealTime or date of the rows in reprint order,
    // and the caller's printedAt only when no row has one.
    val previewReceiptPrintedTime = resolvePrintedAtFromOperations(resolvedRows) ?: printedAt
    // withEscPosSettings applies the printer's protocol and code page while the receipt bytes are
    // built inside the block.
    val payload = OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
        // The document discount is passed as 0.0 and pricesIncludeCumulativeAutomaticDiscount as
        // true because prices stored on operation rows are already after discount, as
        // operationDtoToOrderRow notes.
        OrderReceiptFormatter.buildEscPos(
            registration,
            rows,
            0.0,
            maxDiscountPercent,
            userName,
            documentNumber,
            resolvedPartnerCompany,
            resolvedPartnerBulstat,
            resolvedPartnerCity,
            resolvedPartnerAddress,
            printer.paperMm,
            previewReceiptPrintedTime,
            vatIncluded,
            pricesIncludeCumulativeAutomaticDiscount = true,
            templateType = OrderReceiptFormatter.ReceiptTemplateType.SALE,
            objectDisplayName = resolvedPrintedObjectName,
            copyLabel = reprintLabel,
            unpaidBalanceForPrint = resolvedPartnerPreviousDebt,
        )
    }
    // sendThermalEscPos returns null on success and an error text otherwise; that value goes
    // straight to the callback.
    val err = SettingsDiagnostics.sendThermalEscPos(app, printer.type, printer.address, payload, printer.protocol)
    // Only a successfully sent payload is cached, so the next reprint of the same type and number
    // takes the cached path above.
    if (err == null) {
        OfflineTradeDocumentPrintCache.save(app, operationType, documentNumber, payload)
    }
    withContext(Dispatchers.Main) { onFinished(err) }
}

/**
 * Единственият view model на MainActivity и на всички екрани: лиценз, документи, номенклатура,
 * редове на новия документ, офлайн синхронизация и печат.
 */
class OrdersViewModel : ViewModel() {

    /** Контекстът на приложението, зададен от [bindContext]. */
    var appContext: Context? = null
        /**
         * Only bindContext assigns it; every entry point that needs the context calls bindContext
         * first, and methods that find it null return early or fail.
         */
        private set

    /**
     * The JVM getter is renamed to apiService because the property's default getter name would
     * clash with the explicit getApi() function below.
     */
    @get:JvmName("apiService")
    val api: MicroinvestApiService
        get() = RetrofitClient.apiService

    /**
     * Returns the same instance as api, read from RetrofitClient on every access.
     */
    fun getApi(): MicroinvestApiService = api

    /** За тежки заявки (запис на документи) с по-дълги времена на изчакване. */
    val heavyApi: MicroinvestApiService
        get() = RetrofitClient.heavyApiService

    /**
     * One service instance keeps the fiscal driver between jobs; withFiscalDevice binds it per job
     * and disconnects it afterwards unless the configured channel is BRIDGE.
     */
    val fiscalDeviceService = FiscalDeviceService()

    /**
     * The mutable flows are internal so the package's extension functions and helper classes can
     * update them, while screens only see the read-only StateFlow.
     */
    internal val _ordersState = MutableStateFlow(OrdersUiState())
    val ordersState: StateFlow<OrdersUiState> = _ordersState.asStateFlow()

    /**
     * The document being edited: catalogue, partners, rows, permissions and submit status, all
     * replaced by copy on every change.
     */
    internal val _newOrderState = MutableStateFlow(NewOrderUiState())
    val newOrderState: StateFlow<NewOrderUiState> = _newOrderState.asStateFlow()

    /**
     * Counts of queued offline documents by kind, refreshed after syncs, submits and settlements.
     */
    internal val _offlinePendingCounts = MutableStateFlow(OfflinePendingCounts.ZERO)
    val offlinePendingCounts: StateFlow<OfflinePendingCounts> = _offlinePendingCounts.asStateFlow()

    /**
     * Non-null only while a sync or cache refresh reports progress;
     * requestSilentMasterRefreshIfIdle treats a non-null value as busy.
     */
    internal val _offlineSyncProgress = MutableStateFlow<OfflineSyncProgress?>(null)
    val offlineSyncProgress: StateFlow<OfflineSyncProgress?> = _offlineSyncProgress.asStateFlow()

    /**
     * Number of outbox entries that failed to upload, reloaded by refreshOfflineSyncErrorCount.
     */
    private val _offlineSyncErrorCount = MutableStateFlow(0)
    val offlineSyncErrorCount: StateFlow<Int> = _offlineSyncErrorCount.asStateFlow()

    /**
     * Set by armSettlementAfterSaleHandoff and cleared by clearPendingSettlementAfterSale.
     */
    private val _pendingSettlementAfterSale = MutableStateFlow<PendingSettlementAfterSale?>(null)
    /** Плащане, подготвено от списъка с продажби за екрана „Разплащания“. */
    val pendingSettlementAfterSale: StateFlow<PendingSettlementAfterSale?> = _pendingSettlementAfterSale.asStateFlow()

    /** Поредност на зарежданията по вид справка; по-старите отговори се пренебрегват. */
    internal val ordersLoadGenerationByKind = ConcurrentHashMap<ReportsLoadKind, Int>()
    /**
     * Loaded report documents keyed by kind, period and object; cleared whenever the cache
     * identity, the user, the data after a sync, a submit or a settlement changes.
     */
    internal val reportsDocumentsCache = ConcurrentHashMap<ReportsCacheKey, ReportsCacheEntry>()
    /**
     * The period last requested for each report kind, read back by lastSaleReportsFilter and
     * lastReportsTimeFilterForOperation.
     */
    internal val lastReportsFilterByKind = ConcurrentHashMap<ReportsLoadKind, OrdersUserRealTimeFilter>()

    /** Снимка на документа за печат след плащане (сторно, кредитно известие, продажба). */
    var deferredSettlementReceiptPrint: DeferredSettlementReceiptPrint? = null
        /**
         * Written by the package's printing and settlement code and cleared through
         * clearDeferredSettlementReceiptInternal.
         */
        internal set
    /**
     * Storno fiscal receipt form kept for the settlement screen; it has a public setter, unlike
     * the snapshot above.
     */
    var pendingStornoFiscalBonFormForSettlement: StornoFiscalBonFormData? = null

    /**
     * Lots per good id filled by fetchStockLots; cleared after each submit and when the cache
     * identity changes, so stock figures are reloaded.
     */
    private val stockLotsCache = ConcurrentHashMap<Int, List<StoreDTO>>()
    /**
     * Time in milliseconds and result of the last 3 s manager probe, reused by
     * isManagerReachableCached for 15 s.
     */
    private var managerReachableCache: Pair<Long, Boolean>? = null
    /**
     * The running silent refresh, kept so a second request does not start another one while it is
     * active.
     */
    private var masterRefreshJob: Job? = null
    /**
     * Target of the sold-goods search, set by setSaleItemSearchTarget and read by
     * armStornoCreditFromSaleItemSearch.
     */
    private var saleItemSearchItemId: Int? = null
    private var saleItemSearchLot: String? = null
    /**
     * Months back for the sold-goods search; 0 means the current month.
     */
    private var saleItemSearchMonthsAgo: Int = 0

    /**
     * metaKind is sent as document_type_code to getSaleDocumentsMeta and operationType is the
     * stored type; STORNO and RECLAMATION share type 34, so only metaKind tells them apart.
     */
    enum class ReportsLoadKind(val metaKind: String, val operationType: Int) {
        SALES("sale", 2),
        DELIVERIES("delivery", 1),
        STORNO("storno", 34),
        RECLAMATION("reclamation", 34),
        CREDIT_NOTE("credit_note", 27),
    }

    /**
     * Data class equality makes kind, period and object together the cache key, so each object
     * keeps separate entries.
     */
    data class ReportsCacheKey(
        val reportKind: ReportsLoadKind,
        val userRealTimeFilter: OrdersUserRealTimeFilter,
        val objectId: Int,
    )

    /**
     * Wraps the document list so the cache value can grow other fields without changing the map
     * type.
     */
    data class ReportsCacheEntry(val documents: List<SaleDocumentMetaDTO>)

    /** Как се печата документът след запис. */
    enum class SubmitPrintMode { DEFAULT_FROM_SETTINGS, TRADE_DOCUMENT, INVOICE, CREDIT_NOTE }

    /**
     * The all-default value (nulls and ok false) is what queryFiscalDeviceIdentifiers returns when
     * no device is configured or the query throws.
     */
    data class FiscalDeviceIdQuery(
        val fiscalMemoryNumber: String? = null,
        val deviceSerialNumber: String? = null,
        val ok: Boolean = false,
        val printColumns: Int? = null,
    )

    /**
     * Results of the parallel master-data fetch; loadNewOrderData treats a null or unsuccessful
     * response as not loaded and keeps the current state's value for that field.
     */
    data class ParallelMasterFetch(
        val items: Response<List<ItemDTO>>,
        val itemGroups: Response<List<GoodsGroupDTO>>,
        val partners: Response<List<PartnerDTO>>?,
        val partnerGroups: Response<List<PartnersGroupDTO>>?,
        val locations: Response<List<LocationDTO>>,
        val locationGroups: Response<List<NomenclatureGroupDTO>>,
        val userGroups: Response<List<NomenclatureGroupDTO>>,
        val users: Response<List<UserDTO>>,
        val store: Response<List<StoreDTO>>?,
        val canCreatePartner: Boolean,
    )

    /** Неплатен остатък на клиента по продажбите му. */
    data class PartnerSaleOpenBalance(val openAmount: Double, val documentCount: Int)

    /** Продажба, за която се печата фискален бон преди плащането. */
    data class SettlementFiscalSaleTarget(
        val operationType: Int,
        val documentNumber: Int,
        val amount: Double,
    )

    /** Данните на продажбата за фискален или термичен бон. */
    data class FiscalSalePrintSource(
        val rows: List<OrderRow>,
        val documentDiscountPercent: Double,
        val maxDiscountPercent: Double,
        val vatIncluded: Boolean,
        val pricesAlreadyDiscounted: Boolean,
        val partnerName: String?,
    )

    /** Документ, чийто печат чака плащането. */
    data class DeferredSettlementReceiptPrint(
        val operationType: Int,
        val documentNumber: Int,
        val partnerId: Int,
        val objectId: Int?,
        val rows: List<OrderRow>,
        val documentDiscountPercent: Double = 0.0,
        val vatIncluded: Boolean = true,
        val maxDiscountPercent: Double = 100.0,
        val pricesAlreadyDiscounted: Boolean = true,
        val note: String? = null,
        val partnerName: String? = null,
        val partnerBulstat: String? = null,
        val partnerCity: String? = null,
        val partnerAddress: String? = null,
        val partnerTaxNo: String? = null,
        val partnerMol: String? = null,
        val partnerNameTax: String? = null,
        val partnerCityTax: String? = null,
        val partnerAddressTax: String? = null,
        val partnerMolTax: String? = null,
        val operatorPrintName: String? = null,
        val objectPrintName: String? = null,
        val sourceSaleOperationType: Int? = null,
        val sourceSaleDocumentNumber: Int? = null,
        val stornoFiscalBonForm: StornoFiscalBonFormData? = null,
        val stornoPostSettlementScenario: StornoPostSettlementScenario? = null,
        val isComplaintProtocol: Boolean = false,
        val receiptTemplateType: OrderReceiptFormatter.ReceiptTemplateType? = null,
        val documentDate: LocalDate? = null,
    )

    /** Данни на клиента за печат на бележка. */
    data class ReceiptPartner(
        val name: String?,
        val bulstat: String?,
        val city: String?,
        val address: String?,
        val taxNo: String?,
        val mol: String?,
    )

    /** Издадено кредитно известие: номер и данни на свързаната фактура. */
    data class CreditNoteIssueResult(
        val cnNo: String,
        val relatedForPrint: String?,
        val relatedDateForPrint: LocalDate?,
    )

    /** Избрана продажба-източник на сторно. */
    data class StornoSourceSalePick(val operationType: Int, val documentNumber: Int)

    /**
     * Helpers that need no instance, used by reprintOrderReceipt and by callers holding only
     * preferences or a context.
     */
    companion object {
        /** Настроен термопринтер за печат на документи. */
        data class ResolvedThermalPrinter(
            val type: String,
            val address: String,
            val paperMm: Int,
            val protocol: String?,
            val codePage: String?,
        )

        /** Нивата 1 и 2 (администратор, управител) могат да задават свободна цена и отстъпка. */
        fun hasFreePriceRights(userLevel: Int): Boolean = userLevel == 1 || userLevel == 2

        /** Приходни плащания: от клиент (продажби) и внасяне; останалите са разходни. */
        fun isSettlementIncomeOperation(operationType: Int): Boolean =
            operationType == 2 || operationType == 16 || operationType == 26

        /** Избраният термопринтер от запазените, или null без такъв. */
        fun resolveThermalPrinter(prefs: SharedPreferences): ResolvedThermalPrinter? {
            // saved_printers_json is a JSON array of printer objects; missing or blank means no
            // printer.
            val raw = prefs.getString("saved_printers_json", null)?.trim().orEmpty()
            if (raw.isEmpty()) return null
            // Any parse error, or a value that is not an array of objects, yields null instead of
            // throwing.
            val printers = runCatching { JsonParser.parseString(raw).asJsonArray.map { it.asJsonObject } }
                .getOrNull() ?: return null
            // The printer whose id equals default_printer_id wins; without a match the first saved
            // printer is used, and an empty array yields null.
            val defaultId = prefs.getString("default_printer_id", null)
            val p = printers.firstOrNull { it.get("id")?.asString == defaultId } ?: printers.firstOrNull() ?: return null
            // str returns the trimmed, non-empty string of a field, treating a missing field, JSON
            // null and blank text as absent.
            fun str(name: String) = p.get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            // A printer without an address cannot be reached, so it resolves to null even when it
            // is the default.
            val address = str("address") ?: return null
            // Missing fields take defaults: type LAN and 79 mm paper; protocol and code page stay
            // null.
            return ResolvedThermalPrinter(
                type = str("type") ?: "LAN",
                address = address,
                paperMm = p.get("paper_width_mm")?.takeIf { !it.isJsonNull }?.asInt ?: 79,
                // The calibration stores the Datecs profile under esc_pos_profile.
                protocol = str("esc_pos_protocol") ?: str("esc_pos_profile"),
                codePage = str("esc_pos_code_page"),
            )
        }

        /** Бързият печат на документи е включен и има принтер. */
        fun isDocumentPrintActive(prefs: SharedPreferences): Boolean =
            prefs.getBoolean("print_order_enabled", false) && resolveThermalPrinter(prefs) != null

        // Same check as isDocumentPrintActive, taking the preferences from a context.
        fun isDocumentPrintConfigured(context: Context): Boolean =
            isDocumentPrintActive(AppUserPreferences.prefs(context))

        /** Регистрацията (фирмата) от мениджъра; празна, когато не е зареждана. */
        fun loadRegistrationDto(context: Context): RegistrationDTO {
            // The user's preference store is read first, then app_settings; with neither present
            // the JSON is null, Gson returns null, and an empty RegistrationDTO is returned.
            val json = AppUserPreferences.prefs(context).getString("registration_json", null)
                ?: context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("registration_json", null)
            return runCatching { Gson().fromJson(json, RegistrationDTO::class.java) }.getOrNull() ?: RegistrationDTO()
        }
    }

    /**
     * A counter, not a value: screens only watch it change to re-read permissions.
     */
    private val _userSecurityVersion = MutableStateFlow(0)
    /** Расте при всяка промяна на правата на потребителя (блокирани контроли, ниво). */
    val userSecurityVersion: StateFlow<Int> = _userSecurityVersion.asStateFlow()

    // ── Контекст и лиценз ──────────────────────────────────

    fun bindContext(context: Context) {
        // The application context is stored rather than the caller's, so it outlives any activity
        // passed in.
        appContext = context.applicationContext
    }

    /**
     * Проверка на устройството и лиценза в Мениджъра; резултатът идва на главната нишка.
     * [forceOnlineRefresh] пропуска кеширания лиценз и офлайн режима.
     */
    fun checkLicense(
        context: Context,
        forceOnlineRefresh: Boolean = false,
        onResult: (LicenseCheckOutcome) -> Unit,
    ) {
        // The context is bound and RetrofitClient initialised from it before the background check
        // starts.
        bindContext(context)
        RetrofitClient.init(context)
        viewModelScope.launch(Dispatchers.IO) {
            // checkLicenseBody gets the application context, and the result reaches onResult on
            // the main thread as the KDoc states.
            checkLicenseBody(context.applicationContext, forceOnlineRefresh, onResult)
        }
    }

    /** Кешираният лиценз важи: имало е успешна онлайн проверка и валидността не е изтекла. */
    internal fun canUseCachedLicense(prefs: SharedPreferences): Boolean {
        // Without a recorded successful online check there is nothing to trust, so the cached
        // licence is refused.
        if (prefs.getLong("license_last_online_ok_ms", 0L) <= 0L) return false
        // A missing or blank device token also refuses the cache.
        if (prefs.getString("device_token", "").isNullOrBlank()) return false
        val validUntil = prefs.getString("license_valid_until", "")?.trim().orEmpty()
        // An empty validity date is read as no expiry, so the cached licence is accepted.
        if (validUntil.isEmpty()) return true
        // Only the first ten characters are parsed as an ISO date, so a value with a time part
        // keeps its yyyy-MM-dd prefix; an unparsable value refuses the cache.
        val until = runCatching { LocalDate.parse(validUntil.take(10)) }.getOrNull() ?: return false
        // The last valid day still counts: the licence fails only once today is after it.
        return !LocalDate.now().isAfter(until)
    }

    /** Изход от кеширания лиценз, когато Мениджърът не отговаря. */
    internal fun licenseOutcomeFromCachedLicense(context: Context, prefs: SharedPreferences): LicenseCheckOutcome =
        if (canUseCachedLicense(prefs)) {
            // A valid cached licence still goes through the app-version gate.
            versionGateOutcome(context)
        } else {
            LicenseCheckOutcome.LicenseBlocked(
                "Няма връзка с Мениджъра и няма валиден кеширан лиценз. Проверете мрежата и настройките."
            )
        }

    /** Изричен офлайн режим: работи се само с кеширан лиценз. */
    internal fun resolveExplicitOfflineLicenseOutcome(context: Context, prefs: SharedPreferences): LicenseCheckOutcome =
        if (canUseCachedLicense(prefs)) {
            // Explicit offline mode uses the same cache rule as an unreachable manager, only with
            // a different blocked message.
            versionGateOutcome(context)
        } else {
            LicenseCheckOutcome.LicenseBlocked(
                "Офлайн режим без валиден кеширан лиценз. Свържете се с Мениджъра поне веднъж."
            )
        }

    /**
     * Starts as Ok, so the callback's outcome is only seen if checkAppVersionLicense calls it
     * before returning.
     */
    private fun versionGateOutcome(context: Context): LicenseCheckOutcome {
        var outcome: LicenseCheckOutcome = LicenseCheckOutcome.Ok("OK")
        checkAppVersionLicense(context) { outcome = it }
        return outcome
    }

    /**
     * Only IOException counts as a connectivity failure; other exceptions are treated as real
     * licence errors by the caller.
     */
    internal fun isLicenseConnectivityFailure(e: Exception): Boolean = e is IOException

    /**
     * Кешът на номенклатурата е за определен Мениджър, обект, потребител и поколение данни; при
     * промяна на някое от тях локалните справки и складът се изчистват.
     */
    internal fun checkAndInvalidateCache(
        context: Context,
        dataGeneration: Long,
        objectId: Int,
        baseUrl: String,
        userId: Int,
    ) {
        // The identity joins manager URL, object, user and data generation, e.g. "url|5|2|7"; a
        // change in any part clears the caches.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val identity = "$baseUrl|$objectId|$userId|$dataGeneration"
        val previous = prefs.getString("offline_cache_identity", null)
        // On the very first run no identity is stored yet, so nothing is cleared and the current
        // one is only recorded.
        if (previous != null && previous != identity) {
            OfflineMasterDataCache.clearReportsCache(context)
            OfflineMasterDataCache.clearStoreCache(context)
            OfflineMasterDataCache.invalidatePriceRulesMemory()
            reportsDocumentsCache.clear()
            stockLotsCache.clear()
        }
        // The identity is written on every call, so the next call compares against the latest one.
        prefs.edit().putString("offline_cache_identity", identity).apply()
    }

    internal fun notifyUserSecurityChanged() {
        // Bumping the counter makes every screen collecting userSecurityVersion re-read blocked
        // controls and level.
        _userSecurityVersion.value = _userSecurityVersion.value + 1
    }

    /** Прилага конфигурацията на новия потребител след смяна от настройките. */
    fun applyStartupConfigForSwitchUser(context: Context, config: StartupConfigDTO) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Every user-bound setting is overwritten at once so the next read of app_settings
        // reflects the new user.
        prefs.edit()
            .putInt("user_id", config.userId)
            .putString("user_name", config.userName)
            .putInt("object_id", config.objectId)
            .putString("object_name", config.objectName)
            .putBoolean("vat_included", config.vatIncluded)
            .putInt("work_mode", config.workMode)
            .putFloat("max_discount_percent", config.maxDiscountPercent.toFloat().coerceIn(0f, 100f))
            .putBoolean("allow_price_rules", config.allowPriceRules)
            .putBoolean("allow_edit_sale_price", config.allowEditSalePrice)
            .putBoolean("show_available_quantities", config.showAvailableQuantities)
            .putBoolean("show_cost_prices", config.showCostPrices)
            .putBoolean("allow_negative_store", config.allowNegativeStore)
            .apply()
        // Blocked controls are stored before the version is bumped, so screens reacting to the
        // bump read the new list.
        OperationPermissions.storeBlockedControls(prefs, config.blockedControls)
        notifyUserSecurityChanged()
        // The same values go into the live document state so the open document switches rights
        // without reloading.
        _newOrderState.value = _newOrderState.value.copy(
            currentUserId = config.userId,
            allowPriceRules = config.allowPriceRules,
            allowEditSalePrice = config.allowEditSalePrice,
            showAvailableQuantities = config.showAvailableQuantities,
            showCostPrices = config.showCostPrices,
            maxDiscountPercent = config.maxDiscountPercent.coerceIn(0.0, 100.0),
            vatIncluded = config.vatIncluded,
            workMode = config.workMode,
            allowNegativeStore = config.allowNegativeStore,
        )
        // Reports cached for the previous user would show the wrong documents, so they are
        // dropped.
        reportsDocumentsCache.clear()
    }

    // ── Връзка с Мениджъра ─────────────────────────────────

    private suspend fun probeManager(context: Context, timeoutMs: Int): Boolean = withContext(Dispatchers.IO) {
        // Checks only that a TCP connection to the manager's address opens; no HTTP request is
        // made.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
        // The port defaults to 18701 both when unset and when the stored text is not a number.
        val port = prefs.getString("manager_port", "18701")?.trim()?.toIntOrNull() ?: 18701
        // An empty IP returns false without opening a socket.
        if (ip.isEmpty()) return@withContext false
        // Any failure, timeout included, yields false; the socket is closed by use either way.
        runCatching {
            Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }
            true
        }.getOrDefault(false)
    }

    /**
     * Shorter 1 s probe whose result is not written to the cache.
     */
    internal suspend fun isManagerReachableQuick(context: Context): Boolean = probeManager(context, 1_000)

    /**
     * The 3 s probe stores its time and result, so isManagerReachableCached can reuse it.
     */
    suspend fun isManagerNetworkReachable(context: Context): Boolean {
        val ok = probeManager(context, 3_000)
        managerReachableCache = System.currentTimeMillis() to ok
        return ok
    }

    /** Резултатът от проверката се пази 15 s. */
    internal suspend fun isManagerReachableCached(context: Context): Boolean {
        // A result younger than 15 s is returned as is: probed at t, a call at t+10 s reuses it, a
        // call at t+20 s probes again.
        managerReachableCache?.let { (at, ok) ->
            if (System.currentTimeMillis() - at < 15_000L) return ok
        }
        return isManagerNetworkReachable(context)
    }

    /**
     * Thin wrapper so every branch on explicit offline mode goes through one method.
     */
    internal fun isExplicitOfflineContext(context: Context): Boolean = OfflineConnectionMode.isExplicitOffline(context)

    // ── Номенклатура и нов документ ────────────────────────

    /** Зарежда номенклатурата и склада на обекта: от Мениджъра или от офлайн кеша. */
    fun loadNewOrderData(context: Context, objectId: Int) {
        // The context is bound before loading so helpers reading appContext, such as partnerOf,
        // can use it.
        bindContext(context)
        val app = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            // Settings are applied before any loading, so permissions are current even when the
            // catalogue fails to load.
            applySettingsToNewOrderState(app)
            _newOrderState.value = _newOrderState.value.copy(isLoading = true, isCatalogLoading = true, error = null)
            // In explicit offline mode only the device cache is used and no network call is
            // attempted.
            if (isExplicitOfflineContext(app)) {
                seedNomenclatureFromCache(app, objectId)
                return@launch
            }
            try {
                // RetrofitClient is re-initialised from the context before the fetch.
                RetrofitClient.init(app)
                // coroutineScope waits for all parallel requests, so the state is built only after
                // every response (or an exception) is in.
                val f = coroutineScope { fetchParallelMasterData(this@OrdersViewModel, false, objectId) }
                val cur = _newOrderState.value
                // Items fall back to the offline cache when the items call fails; the other lists
                // fall back to what the state already holds.
                val items = f.items.takeIf { it.isSuccessful }?.body() ?: OfflineMasterDataCache.readItems(app)
                // Store rows are optional; without them both storeItems and storeLotsByItem keep
                // their current values.
                val storeRows = f.store?.takeIf { it.isSuccessful }?.body()
                val locations = f.locations.takeIf { it.isSuccessful }?.body() ?: cur.locations
                // A failed items call still fills the other lists but sets an HTTP error text with
                // its code and message.
                _newOrderState.value = cur.copy(
                    isLoading = false,
                    isCatalogLoading = false,
                    items = items,
                    itemGroups = f.itemGroups.takeIf { it.isSuccessful }?.body() ?: cur.itemGroups,
                    partners = f.partners?.takeIf { it.isSuccessful }?.body() ?: cur.partners,
                    partnerGroups = f.partnerGroups?.takeIf { it.isSuccessful }?.body() ?: cur.partnerGroups,
                    locations = locations,
                    locationGroups = f.locationGroups.takeIf { it.isSuccessful }?.body() ?: cur.locationGroups,
                    userGroups = f.userGroups.takeIf { it.isSuccessful }?.body() ?: cur.userGroups,
                    users = f.users.takeIf { it.isSuccessful }?.body() ?: cur.users,
                    storeItems = storeRows?.let { storeQuantities(it) } ?: cur.storeItems,
                    storeLotsByItem = storeRows?.let { rows -> rows.groupBy { it.goodId } } ?: cur.storeLotsByItem,
                    selectedLocation = cur.selectedLocation ?: locations.firstOrNull { it.id == objectId },
                    canCreatePartner = f.canCreatePartner,
                    error = if (f.items.isSuccessful) null else "HTTP грешка: ${f.items.code()} ${f.items.message()}",
                )
                // The barcode index is built right away so the first scan does not pay for it.
                prewarmBarcodeCatalogIndex(items)
                // The cache is only overwritten with items that actually came from the manager,
                // never with the fallback.
                if (f.items.isSuccessful) writeOfflineItems(app, _newOrderState.value)
            } catch (e: Exception) {
                // Cancellation is rethrown so leaving the screen stops the load instead of being
                // shown as a connection error.
                if (e is CancellationException) throw e
                // Any other failure seeds from the cache and then sets the error, so the error
                // survives the seeding.
                seedNomenclatureFromCache(app, objectId)
                _newOrderState.value = _newOrderState.value.copy(error = "Няма връзка с Мениджъра: ${e.message}")
            }
        }
    }

    /**
     * Sums each good's lots, with a null quantity as 0: lots of 2.0 and 3.5 give 5.5.
     */
    private fun storeQuantities(rows: List<StoreDTO>): Map<Int, Double> =
        rows.groupBy { it.goodId }.mapValues { (_, lots) -> lots.sumOf { it.quantity ?: 0.0 } }

    /** Номенклатурата от офлайн кеша на устройството. */
    private fun seedNomenclatureFromCache(context: Context, objectId: Int) {
        // Replaces every catalogue list with the cached one; isLoading flags are cleared and the
        // error field is left untouched.
        val items = OfflineMasterDataCache.readItems(context)
        val locations = OfflineMasterDataCache.readLocations(context)
        val cur = _newOrderState.value
        _newOrderState.value = cur.copy(
            isLoading = false,
            isCatalogLoading = false,
            items = items,
            itemGroups = OfflineMasterDataCache.readItemGroups(context),
            partners = OfflineMasterDataCache.readPartners(context),
            partnerGroups = OfflineMasterDataCache.readPartnerGroups(context),
            locations = locations,
            storeItems = OfflineMasterDataCache.readStoreMap(context),
            storeLotsByItem = OfflineMasterDataCache.readStoreLotsByItem(context),
            selectedLocation = cur.selectedLocation ?: locations.firstOrNull { it.id == objectId },
        )
        prewarmBarcodeCatalogIndex(items)
    }

    /** Правата и настройките от последната конфигурация на Мениджъра. */
    private fun applySettingsToNewOrderState(context: Context) {
        // Without stored values the user id is 1 and every right defaults to off, except that VAT
        // is included and the discount limit is 100.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        _newOrderState.value = _newOrderState.value.copy(
            currentUserId = prefs.getInt("user_id", 1),
            allowPriceRules = prefs.getBoolean("allow_price_rules", false),
            allowEditSalePrice = prefs.getBoolean("allow_edit_sale_price", false),
            showAvailableQuantities = prefs.getBoolean("show_available_quantities", false),
            showCostPrices = prefs.getBoolean("show_cost_prices", false),
            maxDiscountPercent = prefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0),
            vatIncluded = prefs.getBoolean("vat_included", true),
            workMode = prefs.getInt("work_mode", 0),
            allowNegativeStore = prefs.getBoolean("allow_negative_store", false),
        )
    }

    /** Записва заредените стоки в офлайн кеша (при излизане на приложението във фон). */
    fun persistOfflineNomenclatureToPreferences(context: Context) {
        // The state is read before launching, so the write stores the items as they were at the
        // call.
        val snap = _newOrderState.value
        // An empty catalogue is never written, so it cannot wipe a good cache.
        if (snap.items.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) { writeOfflineItems(context.applicationContext, snap) }
    }

    /** Тихо опресняване на кеша на номенклатурата, когато нищо друго не върви. */
    fun requestSilentMasterRefreshIfIdle(context: Context) {
        // Skipped in explicit offline mode, while a refresh job is active, while a sync reports
        // progress and while a document is being submitted.
        val app = context.applicationContext
        if (isExplicitOfflineContext(app)) return
        if (masterRefreshJob?.isActive == true || _offlineSyncProgress.value != null || _newOrderState.value.isSubmitting) return
        masterRefreshJob = viewModelScope.launch(Dispatchers.IO) {
            // A failed refresh is ignored silently; on success the state is reseeded from the
            // cache with the stored object id, or -1 when none is stored.
            runCatching { OfflineRepository.get(app).refreshMasterDataCache() }
                .onSuccess { seedNomenclatureFromCache(app, app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1)) }
        }
    }

    /** Единична цена на стоката по ценовата група на клиента или на обекта. */
    private fun catalogUnitPrice(item: ItemDTO): Double {
        // Price group order: the partner's group if within 0..12, else the object's group if
        // within 0..9, else 2; a partner group of 15 and an object group of 3 give group 3.
        val s = _newOrderState.value
        val group = s.selectedPartner?.priceGroup?.takeIf { it in 0..12 }
            ?: s.selectedLocation?.priceGroup?.takeIf { it in 0..9 }
            ?: 2
        return item.catalogSalePriceForObjectPriceGroup(group)
    }

    // ── Редове на документа ────────────────────────────────

    /** Добавя ред или увеличава количеството на същата стока (без партида); false при нулево количество. */
    fun addRow(
        item: ItemDTO,
        packs: Double,
        unitPriceOverride: Double? = null,
        discountPercent: Double = 0.0,
        note: String? = null,
        lotId: Int? = null,
        lot: String? = null,
        lotEndDate: String? = null,
        lotProductionDate: String? = null,
        lotSerialNo: String? = null,
        storageLocation: String? = null,
        salePrice: Double? = null,
    ): Boolean {
        // Zero or negative quantities are rejected without touching the state.
        if (packs <= 0.0) return false
        val s = _newOrderState.value
        // The merge key is item id, lot id and lot text; quarantined rows never receive merges, so
        // scanning a quarantined good adds a new row.
        val idx = s.rows.indexOfFirst { it.item.id == item.id && it.lotId == lotId && it.lot == lot && !it.quarantine }
        val rows = if (idx >= 0) {
            // Merging only adds quantity; the existing row keeps its price, discount and note.
            s.rows.toMutableList().also { it[idx] = it[idx].copy(quantity = it[idx].quantity + packs) }
        } else {
            // A new row takes the override price, or the catalogue price for the current partner
            // and object.
            s.rows + OrderRow(
                item = item,
                quantity = packs,
                price = unitPriceOverride ?: catalogUnitPrice(item),
                discountPercent = discountPercent,
                lineNote = note,
                lotId = lotId,
                lot = lot,
                lotEndDate = lotEndDate,
                lotProductionDate = lotProductionDate,
                lotSerialNo = lotSerialNo,
                storageLocation = storageLocation,
                salePrice = salePrice,
            )
        }
        // Any previous error is cleared by a successful add.
        _newOrderState.value = s.copy(rows = rows, error = null)
        return true
    }

    fun addRowAutoQtyOne(item: ItemDTO) {
        // One unit at the catalogue price.
        addRow(item, 1.0)
    }

    /** Ревизия: всяко сканиране брои една бройка към реда на стоката. */
    fun addRevisionRowFromItem(item: ItemDTO) {
        // Revision rows are priced at the purchase price, and repeated scans merge into the same
        // row.
        addRow(item, 1.0, unitPriceOverride = item.priceIn)
    }

    /** Добавяне от шаблон за тегловен/партиден баркод; false, когато трябва ръчно въвеждане. */
    fun tryAutoAddRowFromTemplateScan(
        item: ItemDTO,
        template: String,
        quantity: Double?,
        lot: String?,
        expiryIso: String?,
        autoQtyOne: Boolean,
    ): Boolean {
        // Quantity comes from the barcode when positive, else 1 when autoQtyOne is set, else the
        // method returns false so the user enters it.
        val qty = quantity?.takeIf { it > 0.0 } ?: if (autoQtyOne) 1.0 else return false
        val lotText = lot?.trim()?.takeIf { it.isNotEmpty() }
        // Without lot text the row is added as a plain item row.
        if (lotText == null) return addRow(item, qty)
        // The stock lot matches the lot text ignoring case and, when an expiry is given, an end
        // date starting with it; with no match the lot text is still kept but the lot id stays
        // null.
        val storeLot = _newOrderState.value.storeLotsByItem[item.id]
            ?.firstOrNull { it.lot?.trim().equals(lotText, ignoreCase = true) && (expiryIso == null || it.endDate?.startsWith(expiryIso) == true) }
        return addRow(item, qty, lotId = storeLot?.lotId, lot = lotText)
    }

    /**
     * Промяна на количество, цена или отстъпка на ред; null оставя стойността. Нулево количество
     * премахва реда.
     */
    fun updateRow(
        index: Int,
        quantity: Double?,
        price: Double?,
        discount: Double?,
        clearAutoAllocation: Boolean = false,
    ) {
        val s = _newOrderState.value
        // An index outside the rows is ignored.
        val row = s.rows.getOrNull(index) ?: return
        // A zero or negative new quantity removes the row instead of storing it.
        if (quantity != null && quantity <= 0.0) {
            removeRow(index)
            return
        }
        // Levels 1 and 2 may give up to 100 % discount; others are capped at the configured limit.
        val maxDiscount = if (hasFreePriceRights(s.currentUserLevel)) 100.0 else s.maxDiscountPercent
        // A negative price becomes 0 and the discount is clamped: with a limit of 10, a requested
        // 25 is stored as 10.
        val updated = row.copy(
            quantity = quantity ?: row.quantity,
            price = price?.coerceAtLeast(0.0) ?: row.price,
            discountPercent = discount?.coerceIn(0.0, maxDiscount) ?: row.discountPercent,
            autoAllocated = if (clearAutoAllocation) false else row.autoAllocated,
        )
        _newOrderState.value = s.copy(rows = s.rows.toMutableList().also { it[index] = updated })
    }

    /** Изчиства редовете на документа, или само тези с количество 0. */
    fun clearRows(onlyZeroQuantity: Boolean) {
        val s = _newOrderState.value
        // With onlyZeroQuantity only rows with quantity exactly 0.0 are removed; otherwise all
        // rows go.
        _newOrderState.value = s.copy(rows = if (onlyZeroQuantity) s.rows.filter { it.quantity != 0.0 } else emptyList())
    }

    /** Ревизия, Σ: по един ред за стока и партида, с преброените количества събрани. */
    fun sumRevisionRows() {
        val s = _newOrderState.value
        // Rows group by item, lot id and lot text; the first row of each group keeps its price and
        // other fields and gets the summed quantity, so two rows of 1 become one row of 2.
        val rows = s.rows.groupBy { Triple(it.item.id, it.lotId, it.lot) }.values
            .map { same -> same.first().copy(quantity = same.sumOf { it.quantity }) }
        _newOrderState.value = s.copy(rows = rows)
    }

    fun removeRow(index: Int) {
        val s = _newOrderState.value
        // An index outside the rows is ignored.
        if (index !in s.rows.indices) return
        _newOrderState.value = s.copy(rows = s.rows.filterIndexed { i, _ -> i != index })
    }

    fun setRowQuarantine(index: Int, value: Boolean) {
        val s = _newOrderState.value
        val row = s.rows.getOrNull(index) ?: return
        // Quarantined rows are skipped when the document is built, priced fiscally or merged by
        // addRow.
        _newOrderState.value = s.copy(rows = s.rows.toMutableList().also { it[index] = row.copy(quarantine = value) })
    }

    /** Премахва автоматично разпределената партида на реда, за да се избере ръчно. */
    fun clearAutoAllocationForRow(index: Int) {
        val s = _newOrderState.value
        val row = s.rows.getOrNull(index) ?: return
        // Clears the lot fields together with the flag, so the row has no lot until one is picked
        // by hand.
        _newOrderState.value = s.copy(
            rows = s.rows.toMutableList().also { it[index] = row.copy(autoAllocated = false, lotId = null, lot = null, lotEndDate = null) }
        )
    }

    /**
     * Ред от поръчка на клиента към продажба: индексът на новия ред, -2 без наличност в склада,
     * -1 без стока в каталога.
     */
    fun addSaleRowFromOrderSwipe(orderLine: OperationDTO): Int {
        val s = _newOrderState.value
        // A missing item id, a good missing from the loaded catalogue or a missing quantity all
        // return -1.
        val itemId = orderLine.itemId ?: return -1
        val item = s.items.firstOrNull { it.id == itemId } ?: return -1
        val qty = orderLine.quantity ?: return -1
        // A good absent from storeItems counts as zero stock.
        val available = s.storeItems[itemId] ?: 0.0
        // Only when negative stock is not allowed and nothing is available is the line refused
        // with -2.
        if (!s.allowNegativeStore && available <= 0.0) return -2
        // The order's price and note are used; addRow may merge the line into an existing row of
        // the same good.
        addRow(item, qty, unitPriceOverride = orderLine.priceOut, note = orderLine.note)
        // The index returned is that of the last row of the good, which is the merged row when a
        // merge happened.
        return _newOrderState.value.rows.indexOfLast { it.item.id == itemId }
    }

    /** Ред от продажба към сторно: индексът на реда или -2, когато количеството е изчерпано. */
    fun addStornoRowFromSaleSwipe(orderLine: OperationDTO): Int {
        val s = _newOrderState.value
        // itemId is preferred and goodId is the fallback, since sale rows may carry either.
        val itemId = orderLine.itemId ?: orderLine.goodId ?: return -1
        val item = s.items.firstOrNull { it.id == itemId } ?: return -1
        // Sold quantity from quantity, else qtty, else 0.
        val sold = orderLine.quantity ?: orderLine.qtty ?: 0.0
        // The source document is the fiscal document number, else srcDocId, else 0.
        val srcDoc = orderLine.fiscalDocNumber ?: orderLine.srcDocId ?: 0
        // Quantity already taken back counts rows with the same good, source document, lot id and
        // lot text.
        val already = s.rows.filter {
            it.item.id == itemId && it.srcDocId == srcDoc && it.lotId == orderLine.lotId && it.lot == orderLine.lot
        }.sumOf { it.quantity }
        // Only the remainder is added: sold 5 with 3 already in rows gives a row of 2, while 5
        // already in rows returns -2.
        val left = sold - already
        // The small tolerance treats float leftovers such as 1e-12 as exhausted.
        if (left <= 1e-9) return -2
        // The storno row takes all remaining quantity; the user can lower it afterwards with
        // updateRow.
        val row = OrderRow(
            item = item,
            quantity = left,
            // The line's priceOut is already its price after discount.
            price = orderLine.priceOut ?: catalogUnitPrice(item),
            lotId = orderLine.lotId,
            lot = orderLine.lot,
            autoAllocated = orderLine.lotId != null,
            srcDocId = srcDoc,
        )
        // Each source document is recorded once, and the source sale type is set by the first
        // swipe and kept afterwards.
        _newOrderState.value = s.copy(
            rows = s.rows + row,
            linkedStornoSourceDocumentNumbers = (s.linkedStornoSourceDocumentNumbers + srcDoc).distinct(),
            stornoSourceSaleOperationType = s.stornoSourceSaleOperationType ?: orderLine.operationType,
        )
        return _newOrderState.value.rows.lastIndex
    }

    /** Ред от заявка за доставка; -1, когато стоката липсва или количеството е нулево. */
    fun addPurchaseRowFromRequestSwipe(itemId: Int, qty: Double, note: String?): Int {
        // A good not in the loaded catalogue returns -1.
        val item = _newOrderState.value.items.firstOrNull { it.id == itemId } ?: return -1
        // Priced at the purchase price; a zero or negative quantity makes addRow fail and returns
        // -1.
        if (!addRow(item, qty, unitPriceOverride = item.priceIn, note = note)) return -1
        return _newOrderState.value.rows.indexOfLast { it.item.id == itemId }
    }

    /** Търсене на стоки по баркод: в заредения каталог, после в кеша на устройството. */
    fun findItemsByBarcode(barcode: String, onResult: (List<ItemDTO>) -> Unit) {
        // The barcode is trimmed before lookup, so scanner padding does not prevent a match.
        val code = barcode.trim()
        viewModelScope.launch {
            // The loaded catalogue is searched first; only an empty result reads the device cache,
            // and only when a context is bound.
            val found = BarcodeCatalogIndex.forItems(_newOrderState.value.items).find(code).ifEmpty {
                val ctx = appContext
                if (ctx == null) {
                    emptyList()
                } else {
                    withContext(Dispatchers.IO) { BarcodeCatalogIndex.forItems(OfflineMasterDataCache.readItems(ctx)).find(code) }
                }
            }
            // The result is delivered inside viewModelScope, whose default dispatcher is the main
            // thread.
            onResult(found)
        }
    }

    /** След записана продажба: изчиства документа и връща избора на клиент. */
    fun finalizeSubmittedSaleCleanup(context: Context) {
        bindContext(context)
        // Clears the document and the partner-bound data; submittedDocumentNumber and
        // submittedDocumentTotal are left for the caller to read.
        _newOrderState.value = _newOrderState.value.copy(
            rows = emptyList(),
            note = "",
            documentDiscountPercent = 0.0,
            selectedPartner = null,
            transferDestinationLocation = null,
            partnerItemMarkers = emptyMap(),
            partnerItemQuantities = emptyMap(),
            linkedStornoSourceDocumentNumbers = emptyList(),
            stornoSourceSaleOperationType = null,
            stornoFiscalBonForm = null,
            isSubmitting = false,
            error = null,
        )
    }

    /** Режим „каса“: нова продажба веднага, за същия клиент. */
    fun prepareSalePosNewSale(context: Context) {
        // The partner is read before cleanup, which clears it, and is put back afterwards.
        val partner = _newOrderState.value.selectedPartner
        finalizeSubmittedSaleCleanup(context)
        _newOrderState.value = _newOrderState.value.copy(selectedPartner = partner)
    }

    /** Записва нов клиент в офлайн кеша и в заредения списък. */
    internal fun rememberCreatedPartnerInOfflineCache(context: Context, partner: PartnerDTO) {
        // The partner goes to the device cache first, so it survives even if the state is
        // replaced.
        OfflineMasterDataCache.appendPartner(context, partner)
        val s = _newOrderState.value
        // The state list gains the partner only when no partner with the same id is loaded yet.
        if (s.partners.none { it.id == partner.id }) {
            _newOrderState.value = s.copy(partners = s.partners + partner)
        }
    }

    // ── Офлайн синхронизация ───────────────────────────────

    fun refreshOfflinePendingCounts(context: Context) {
        // Failures are ignored and the previous counts stay.
        val app = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { OfflineRepository.get(app).pendingCountsByKind() }
                .onSuccess { _offlinePendingCounts.value = it }
        }
    }

    fun refreshOfflineSyncErrorCount(context: Context) {
        val app = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are ignored and the previous error count stays.
            runCatching { OfflineRepository.get(app).outboxErrorCount() }
                .onSuccess { _offlineSyncErrorCount.value = it }
        }
    }

    /** Изпращане на опашката, изтегляне на данните и обновяване на справките. */
    fun runOfflineFullSync(
        context: Context,
        objectId: Int,
        userId: Int,
        onDone: (Result<OfflineSyncOutcome>) -> Unit,
    ) {
        val app = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Each progress report updates both the progress and the pending counts, so the
                // badge falls while uploading.
                val result = OfflineRepository.get(app).runFullSync(objectId, userId) { p ->
                    _offlineSyncProgress.value = p
                    _offlinePendingCounts.value = p.pendingCounts
                }
                // Reports are cleared so the next open reloads them with the uploaded documents.
                clearOfflineReportsUiState()
                // The message starts with the upload summary, e.g. "Изпратени документи: 3."
                // followed by the download note.
                var msg = buildOfflineUploadResultMessage(result.upload) + " Данните са изтеглени."
                // The app-version probe runs only after an upload without errors.
                val requiredUpdate = if (result.upload.errors.isEmpty()) {
                    ManagerAppVersionProbe.probeRequiredUpdate(app)
                } else {
                    null
                }
                if (requiredUpdate != null) msg += " Необходима е актуализация на приложението."
                // Progress is cleared before reseeding, which marks the sync as finished for
                // requestSilentMasterRefreshIfIdle.
                _offlineSyncProgress.value = null
                seedNomenclatureFromCache(app, objectId)
                refreshOfflinePendingCounts(app)
                refreshOfflineSyncErrorCount(app)
                withContext(Dispatchers.Main) {
                    // The outcome carries the message and the required update, if any, to onDone
                    // on the main thread.
                    FullSyncSuccessDelivery(onDone, OfflineSyncOutcome(message = msg, appUpdateRequired = requiredUpdate)).run()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown; any other failure clears progress, refreshes both
                // counters and reports the exception.
                if (e is CancellationException) throw e
                _offlineSyncProgress.value = null
                refreshOfflinePendingCounts(app)
                refreshOfflineSyncErrorCount(app)
                withContext(Dispatchers.Main) { FullSyncFailureDelivery(onDone, e).run() }
            }
        }
    }

    /** Само изпращане на опашката към Мениджъра. */
    fun runOfflineUploadOnly(context: Context, userId: Int, onDone: (Result<OfflineSyncOutcome>) -> Unit) {
        val app = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) { runOfflineUploadOnlyBody(app, userId, onDone) }
    }

    /** Обновява кеша на номенклатурата (стоки, клиенти, ценови правила) без изпращане. */
    fun runOfflineMasterCacheRefresh(context: Context, objectId: Int, onDone: (Result<String>) -> Unit) {
        val app = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Progress is published while the cache is rebuilt and cleared on both outcomes.
                val r = OfflineRepository.get(app).refreshMasterDataCache { p -> _offlineSyncProgress.value = p }
                _offlineSyncProgress.value = null
                seedNomenclatureFromCache(app, objectId)
                // Counts come from the refresh result, e.g. "Кешът е обновен: 120 стоки, 40
                // клиенти, 3 ценови правила."
                val msg = "Кешът е обновен: ${r.itemsCount} стоки, ${r.partnersCount} клиенти, ${r.priceRulesCount} ценови правила."
                withContext(Dispatchers.Main) { MasterCacheRefreshSuccessDelivery(onDone, msg).run() }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _offlineSyncProgress.value = null
                withContext(Dispatchers.Main) { MasterCacheRefreshFailureDelivery(onDone, e).run() }
            }
        }
    }

    /**
     * Only the first error's text is shown: 4 uploaded with 2 errors reads "Изпратени документи:
     * 4, грешки: 2." followed by the first error.
     */
    internal fun buildOfflineUploadResultMessage(result: OfflineRepository.UploadResult): String =
        if (result.errors.isEmpty()) {
            "Изпратени документи: ${result.uploaded}."
        } else {
            "Изпратени документи: ${result.uploaded}, грешки: ${result.errors.size}. ${result.errors.first()}"
        }

    /** Справките се зареждат наново след синхронизация. */
    internal fun clearOfflineReportsUiState() {
        // Both the cache and the shown documents are cleared so no report shows data from before
        // the sync.
        reportsDocumentsCache.clear()
        _ordersState.value = _ordersState.value.copy(
            saleMetaByDocument = emptyMap(),
            reportDocuments = emptyList(),
        )
    }

    internal fun deliverNetworkInterrupted(onDone: (Result<OfflineSyncOutcome>) -> Unit, msg: String) {
        // The message is passed in an ObjectRef holder, the shape UploadOnlyErrorDelivery takes.
        val ref = Ref.ObjectRef<String>()
        ref.element = msg
        UploadOnlyErrorDelivery(onDone, ref).run()
    }

    internal fun deliverOutcome(onDone: (Result<OfflineSyncOutcome>) -> Unit, outcome: OfflineSyncOutcome) {
        UploadOnlySuccessDelivery(onDone, outcome).run()
    }

    // ── Справки по документи ───────────────────────────────

    /** Зарежда документите за справка от вида [reportKind] за периода. */
    fun loadOrders(
        context: Context,
        userRealTimeFilter: OrdersUserRealTimeFilter = OrdersUserRealTimeFilter.TODAY,
        reportKind: ReportsLoadKind = ReportsLoadKind.SALES,
        forceRefresh: Boolean = false,
    ) {
        bindContext(context)
        // The period is remembered before loading so lastReportsTimeFilterForOperation reflects it
        // at once.
        lastReportsFilterByKind[reportKind] = userRealTimeFilter
        // Each call raises the counter for its kind and passes the new value along, so a response
        // carrying an older value can be told apart from the latest request.
        val generation = (ordersLoadGenerationByKind[reportKind] ?: 0) + 1
        ordersLoadGenerationByKind[reportKind] = generation
        val app = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            loadOrdersRequest(
                app,
                reportKind,
                userRealTimeFilter,
                forceRefresh,
                reportKind.metaKind,
                reportKind.operationType,
                generation,
            )
        }
    }

    fun lastSaleReportsFilter(): OrdersUserRealTimeFilter =
        lastReportsFilterByKind[ReportsLoadKind.SALES] ?: OrdersUserRealTimeFilter.TODAY

    /** Последно избраният период за справката, към която принадлежи видът операция. */
    fun lastReportsTimeFilterForOperation(operationType: Int): OrdersUserRealTimeFilter {
        // Types 1 and 42 belong to deliveries, 34 to storno, 27 to credit notes and every other
        // type to sales.
        val kind = when (operationType) {
            1, 42 -> ReportsLoadKind.DELIVERIES
            34 -> ReportsLoadKind.STORNO
            27 -> ReportsLoadKind.CREDIT_NOTE
            else -> ReportsLoadKind.SALES
        }
        return lastReportsFilterByKind[kind] ?: OrdersUserRealTimeFilter.TODAY
    }

    /** Метаданните на един документ: от заредената справка, иначе от Мениджъра или локално. */
    suspend fun fetchSaleDocumentMeta(
        context: Context,
        documentNumber: Int,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        reportKind: ReportsLoadKind,
    ): SaleDocumentMetaDTO? = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // A missing or non-positive stored object id becomes -1.
        val objectId = prefs.getInt("object_id", -1).takeIf { it > 0 } ?: -1
        // Local outbox documents are read first; a failure there yields an empty list and does not
        // stop the lookup.
        val local = runCatching {
            OfflineRepository.get(context).localReportDocuments(reportKind, userRealTimeFilter, objectId)
        }.getOrDefault(emptyList())
        // Offline, the last cached server report is merged with local documents, so a document
        // synced earlier is still found.
        if (isExplicitOfflineContext(context)) {
            val kept = OfflineMasterDataCache.readReportsCache(context, reportKind.offlineCacheKind)
            return@withContext mergeServerAndLocalReportDocuments(kept, local).firstOrNull { it.documentNumber == documentNumber }
        }
        // The period becomes the from/to strings the manager's query takes.
        val (from, to) = OrdersUserRealTimeFilter.sqlRange(userRealTimeFilter)
        val server = runCatching {
            // The user id is sent only when positive; any failure of the call yields an empty
            // list.
            api.getSaleDocumentsMeta(objectId, prefs.getInt("user_id", 1).takeIf { it > 0 }, from, to, document_type_code = reportKind.metaKind)
                .takeIf { it.isSuccessful }?.body().orEmpty()
        }.getOrDefault(emptyList())
        mergeServerAndLocalReportDocuments(server, local).firstOrNull { it.documentNumber == documentNumber }
    }

    /** Редовете на един документ за детайла, в [OrdersUiState.groupedOrders] под номера му. */
    fun loadOrderDetail(context: Context, operationType: Int, documentNumber: Int) {
        bindContext(context)
        viewModelScope.launch(Dispatchers.IO) {
            // The rows are stored under the document number, replacing an earlier entry for that
            // number.
            val rows = documentOperations(operationType, documentNumber)
            _ordersState.value = _ordersState.value.copy(groupedOrders = _ordersState.value.groupedOrders + (documentNumber to rows))
        }
    }

    /** Документите от Мениджъра и от локалната опашка; локалните, които вече са качени, отпадат. */
    internal fun mergeServerAndLocalReportDocuments(
        serverDocs: List<SaleDocumentMetaDTO>,
        localDocs: List<SaleDocumentMetaDTO>,
    ): List<SaleDocumentMetaDTO> {
        // Documents are keyed by operation type and number, so the same number under another type
        // is not treated as a duplicate.
        val serverKeys = serverDocs.map { it.operationType to it.documentNumber }.toSet()
        // A local document already present on the server is dropped, so the server's version wins.
        return (serverDocs + localDocs.filter { (it.operationType to it.documentNumber) !in serverKeys })
            .sortedWith(ServerLocalNumberDescending(ServerLocalRealTimeDescending()))
    }

    /** Подготвя плащане за екрана „Разплащания“ от справката за продажби. */
    fun armSettlementAfterSaleHandoff(pending: PendingSettlementAfterSale) {
        _pendingSettlementAfterSale.value = pending
    }

    fun clearPendingSettlementAfterSale() {
        _pendingSettlementAfterSale.value = null
    }

    // ── Склад ──────────────────────────────────────────────

    fun cachedStockLots(goodId: Int): List<StoreDTO>? = stockLotsCache[goodId]

    /** Партидите на стоката в обекта: от Мениджъра или от офлайн склада. */
    suspend fun fetchStockLots(context: Context, goodId: Int): List<StoreDTO> = withContext(Dispatchers.IO) {
        // A missing stored object id is passed as -1.
        val objectId = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1)
        // Offline, the lots come from the cached store grouped by good.
        val lots = if (isExplicitOfflineContext(context)) {
            OfflineMasterDataCache.readStoreLotsByItem(context)[goodId].orEmpty()
        } else {
            // Online, the whole store of the object (up to 50000 rows) is fetched and filtered to
            // the good; a thrown call falls back to the cached lots.
            runCatching { api.getStore(objectId, limit = 50000).body().orEmpty() }
                .getOrElse { OfflineMasterDataCache.readStoreLotsByItem(context)[goodId].orEmpty() }
                .filter { it.goodId == goodId }
        }
        // The result is cached even when empty, so cachedStockLots returns an empty list rather
        // than null afterwards.
        stockLotsCache[goodId] = lots
        lots
    }

    // ── Клиент и дати за печат ─────────────────────────────

    private fun partnerOf(op: OperationDTO?): PartnerDTO? {
        // Only a positive partner id is looked up: first in the loaded partners, then in the
        // device cache.
        val id = op?.partnerId?.takeIf { it > 0 } ?: return null
        _newOrderState.value.partners.firstOrNull { it.id == id }?.let { return it }
        val ctx = appContext ?: return null
        return OfflineMasterDataCache.readPartners(ctx).firstOrNull { it.id == id }
    }

    /**
     * Trims and turns blank text into null, so every fallback chain below skips blank fields.
     */
    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Receipt name order: the row's partnerCompany2, its partnerName, its partnerCompany, then the
     * cached partner's company.
     */
    internal fun partnerCompanyForReceiptFromOperation(op: OperationDTO?): String? =
        op?.partnerCompany2.clean() ?: op?.partnerName.clean() ?: op?.partnerCompany.clean() ?: partnerOf(op)?.company.clean()

    internal fun partnerCityForReceiptFromOperation(op: OperationDTO?): String? =
        op?.partnerCity.clean() ?: partnerOf(op)?.city.clean()

    internal fun partnerAddressForReceiptFromOperation(op: OperationDTO?): String? =
        op?.partnerAddress.clean() ?: partnerOf(op)?.address.clean()

    internal fun partnerMolForReceiptFromOperation(op: OperationDTO?): String? =
        op?.partnerMol.clean() ?: partnerOf(op)?.mol.clean()

    internal fun partnerTaxNoForReceiptFromOperation(op: OperationDTO?): String? =
        op?.partnerTaxNo.clean() ?: partnerOf(op)?.taxNo.clean()

    /** Данъчните документи ползват официалните данни (…2), иначе основните. */
    internal fun partnerCompanyForTaxDocumentFromOperation(op: OperationDTO?): String? =
        op?.partnerCompany2.clean() ?: op?.partnerCompany.clean() ?: op?.partnerName.clean()
            ?: partnerOf(op)?.let { partnerCompanyForTaxDocument(it) }

    /**
     * Tax documents prefer the secondary (…2) city, then the row's city, then the cached
     * partner's.
     */
    internal fun partnerCityForTaxDocumentFromOperation(op: OperationDTO?): String? =
        op?.partnerCity2.clean() ?: op?.partnerCity.clean() ?: partnerOf(op)?.let { partnerCityForTaxDocument(it) }

    internal fun partnerAddressForTaxDocumentFromOperation(op: OperationDTO?): String? =
        op?.partnerAddress2.clean() ?: op?.partnerAddress.clean() ?: partnerOf(op)?.let { partnerAddressForTaxDocument(it) }

    internal fun partnerMolForTaxDocumentFromOperation(op: OperationDTO?): String? =
        op?.partnerMol2.clean() ?: op?.partnerMol.clean() ?: partnerOf(op)?.let { partnerMolForTaxDocument(it) }

    /**
     * The partner-level rules mirror the row-level ones: secondary field first, then the primary
     * one.
     */
    internal fun partnerCompanyForTaxDocument(p: PartnerDTO): String? = p.company2.clean() ?: p.company.clean()
    internal fun partnerCityForTaxDocument(p: PartnerDTO): String? = p.city2.clean() ?: p.city.clean()
    internal fun partnerAddressForTaxDocument(p: PartnerDTO): String? = p.address2.clean() ?: p.address.clean()
    internal fun partnerMolForTaxDocument(p: PartnerDTO): String? = p.mol2.clean() ?: p.mol.clean()
    internal fun partnerTaxNoForReceipt(p: PartnerDTO): String? = p.taxNo.clean()

    /**
     * Blank names become null so the caller can omit the object line.
     */
    internal fun locationDisplayForReceipt(location: LocationDTO?): String? = location?.name.clean()

    /** Клиентът на бележката: от снимката, от първия ред на документа или от кеша. */
    internal fun resolveReceiptPartnerForPrint(
        deferred: DeferredSettlementReceiptPrint?,
        header: OperationDTO?,
        partnerId: Int,
    ): ReceiptPartner {
        // The cached partner is only looked up for a positive id.
        val cached = partnerId.takeIf { it > 0 }?.let { id ->
            _newOrderState.value.partners.firstOrNull { it.id == id }
                ?: appContext?.let { ctx -> OfflineMasterDataCache.readPartners(ctx).firstOrNull { it.id == id } }
        }
        // Each field is taken separately from the deferred snapshot, then the header row, then the
        // cached partner, so a snapshot with no city still gets the row's city.
        return ReceiptPartner(
            name = deferred?.partnerName ?: partnerCompanyForReceiptFromOperation(header) ?: cached?.company.clean(),
            bulstat = deferred?.partnerBulstat ?: header?.partnerBulstat.clean() ?: cached?.bulstat.clean(),
            city = deferred?.partnerCity ?: partnerCityForReceiptFromOperation(header) ?: cached?.city.clean(),
            address = deferred?.partnerAddress ?: partnerAddressForReceiptFromOperation(header) ?: cached?.address.clean(),
            taxNo = deferred?.partnerTaxNo ?: partnerTaxNoForReceiptFromOperation(header) ?: cached?.taxNo.clean(),
            mol = deferred?.partnerMol ?: partnerMolForReceiptFromOperation(header) ?: cached?.mol.clean(),
        )
    }

    /** Дата и час на документа във вида на Мениджъра („yyyy-MM-dd HH:mm:ss“ или ISO). */
    internal fun parseOperationDateTime(raw: String?): LocalDateTime? {
        // Null or blank input returns null.
        val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // 'T' becomes a space and the text is cut to 19 characters, so an ISO value with fraction
        // or zone fits "yyyy-MM-dd HH:mm:ss".
        val t = s.replace('T', ' ').take(19)
        // If the full pattern fails, the first ten characters are read as a date at start of day;
        // anything else yields null.
        return runCatching { LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }.getOrNull()
            ?: runCatching { LocalDate.parse(t.take(10)).atStartOfDay() }.getOrNull()
    }

    /**
     * Keeps only the date part of a parsed date-time.
     */
    internal fun parseCreditNoteApiDate(raw: String?): LocalDate? = parseOperationDateTime(raw)?.toLocalDate()

    internal fun resolvePrintedAtFromOperations(operationRows: List<OperationDTO>): LocalDateTime? =
        operationRows.sortedWith(ThermalReprintRowsComparator()).firstNotNullOfOrNull {
            parseOperationDateTime(it.userRealTime) ?: parseOperationDateTime(it.date)
        }

    // ── Редове от операции ─────────────────────────────────

    internal fun operationDtoToOrderRow(op: OperationDTO): OrderRow {
        // goodId is preferred, then itemId, then 0 when neither is set.
        val goodId = op.goodId ?: op.itemId ?: 0
        // A good missing from the loaded catalogue gets a placeholder built from the row's name,
        // catalogue code, measure and VAT data.
        val item = _newOrderState.value.items.firstOrNull { it.id == goodId }
            ?: ItemDTO(
                id = goodId,
                name = op.goodName ?: op.itemName ?: "",
                catalog1 = op.goodCatalog1,
                measure = op.measure,
                vatGroup = op.vatGroup,
                vatRatePercent = op.vatRate,
            )
        // Доставката е по доставната цена; цените на реда са след отстъпката.
        val price = if (op.operationType == 1 || op.operationType == 42) op.priceIn else op.priceOut
        // The discount is 0 because the stored price is already after discount, so it is not
        // applied a second time.
        return OrderRow(
            item = item,
            quantity = op.qtty ?: op.quantity ?: 0.0,
            price = price ?: 0.0,
            discountPercent = 0.0,
            lineNote = op.note,
            lotId = op.lotId,
            lot = op.lot,
            lotEndDate = op.lotEndDate,
            srcDocId = op.srcDocId,
        )
    }

    /** Редовете за повторен печат: по id, с положително количество; етикет „Дубликат“. */
    internal fun resolveThermalReprintRows(operations: List<OperationDTO>): Pair<String, List<OrderRow>> =
        "Дубликат" to operations.sortedWith(ThermalReprintRowsComparator())
            .map { operationDtoToOrderRow(it) }
            .filter { it.quantity > 0.0 }

    /** Сторно и кредитни известия се пазят с отрицателни количества; за печат са положителни. */
    internal fun stornoOrderRowsFromOperations(operations: List<OperationDTO>): List<OrderRow> =
        operations.sortedWith(OperationDTOIdComparator())
            .map { operationDtoToOrderRow(it).let { r -> r.copy(quantity = abs(r.quantity)) } }
            .filter { it.quantity > 0.0 }

    /** Редовете на документ: от опашката в офлайн режим, иначе от Мениджъра. */
    private suspend fun documentOperations(operationType: Int, documentNumber: Int, objectId: Int? = null): List<OperationDTO> {
        // In explicit offline mode only the local outbox is read.
        val ctx = appContext
        if (ctx != null && isExplicitOfflineContext(ctx)) {
            return OfflineRepository.get(ctx).localDocumentOperations(documentNumber, operationType)
        }
        // Server errors and unsuccessful responses become an empty list rather than an exception.
        val server = runCatching {
            api.getOperations(type = operationType, tradeDocument = documentNumber, objectId = objectId?.takeIf { it > 0 })
                .takeIf { it.isSuccessful }?.body().orEmpty()
        }.getOrDefault(emptyList())
        // An empty server result falls back to local rows when a context is bound, so a document
        // not yet uploaded is still found.
        if (server.isNotEmpty() || ctx == null) return server
        return OfflineRepository.get(ctx).localDocumentOperations(documentNumber, operationType)
    }

    internal suspend fun loadStornoOperationsForPrint(
        documentNumber: Int,
        objectId: Int?,
        operationType: Int?,
    ): List<OperationDTO> = operationType?.let { documentOperations(it, documentNumber, objectId) }
        ?: documentOperations(27, documentNumber, objectId).ifEmpty { documentOperations(34, documentNumber, objectId) }

    internal suspend fun loadOrderRowsForCreditNotePrint(partnerId: Int, objectId: Int, creditNoteDocumentNumber: Int): List<OrderRow> =
        stornoOrderRowsFromOperations(
            documentOperations(27, creditNoteDocumentNumber, objectId)
                .filter { partnerId <= 0 || it.partnerId == null || it.partnerId == partnerId }
        )

    /** Продажбата, от която е сторно документът (srcDocId на редовете му). */
    internal suspend fun resolveStornoSourceSalePickForDocument(
        stornoDocumentNumber: Int,
        objectId: Int,
        partnerId: Int,
    ): StornoSourceSalePick? {
        // Storno type 34 is tried first, then credit note 27.
        val ops = documentOperations(34, stornoDocumentNumber, objectId)
            .ifEmpty { documentOperations(27, stornoDocumentNumber, objectId) }
        // The source sale is the first positive srcDocId among the rows; without one the method
        // returns null.
        val src = ops.firstNotNullOfOrNull { it.srcDocId?.takeIf { id -> id > 0 } } ?: return null
        // It is type 2 when a type-2 document with that number belongs to the partner (any partner
        // when partnerId is non-positive), otherwise type 16 is assumed.
        val saleType = if (documentOperations(2, src, objectId).any { partnerId <= 0 || it.partnerId == partnerId }) 2 else 16
        return StornoSourceSalePick(operationType = saleType, documentNumber = src)
    }

    // ── Неплатен остатък ───────────────────────────────────

    /** Неплатените документи на клиента: от Мениджъра или от локалния кеш на задълженията. */
    internal suspend fun computePartnerSaleOpenBalance(partnerId: Int, objectId: Int?): PartnerSaleOpenBalance =
        withContext(Dispatchers.IO) {
            val ctx = appContext
            // A non-positive object id falls back to the stored one, then to -1.
            val obj = objectId?.takeIf { it > 0 }
                ?: ctx?.getSharedPreferences("app_settings", Context.MODE_PRIVATE)?.getInt("object_id", -1) ?: -1
            // Offline reads local open debts; online fetches the object's debts and keeps the
            // partner's.
            val debts = if (ctx != null && isExplicitOfflineContext(ctx)) {
                OfflineRepository.get(ctx).loadLocalOpenDebts(partnerId, obj)
            } else {
                val r = api.getOfflineOpenDebts(obj, null)
                // An unsuccessful response throws, so callers can tell a failure from a zero
                // balance.
                if (!r.isSuccessful) error("HTTP ${r.code()}")
                r.body().orEmpty().filter { it.partnerId == partnerId }
            }
            // Sums the open amounts and counts the documents: debts of 10.5 and 4.5 give 15.0 over
            // 2 documents.
            PartnerSaleOpenBalance(debts.sumOf { it.openAmount }, debts.size)
        }

    /**
     * Only the amount is returned; errors propagate to the caller.
     */
    suspend fun fetchPartnerOpenBalance(partnerId: Int, objectId: Int?): Double =
        computePartnerSaleOpenBalance(partnerId, objectId).openAmount

    // ── Отложен печат след плащане ─────────────────────────

    private fun appPrefs(): SharedPreferences? = appContext?.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun clearPrefsWithPrefix(vararg prefixes: String) {
        // Without a bound context nothing is cleared.
        val prefs = appPrefs() ?: return
        // Every key starting with any of the prefixes is removed in a single edit.
        val keys = prefs.all.keys.filter { k -> prefixes.any { k.startsWith(it) } }
        if (keys.isEmpty()) return
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    }

    /**
     * Clears storno keys and the complaint-protocol keys together.
     */
    internal fun clearPendingStornoPrefs() = clearPrefsWithPrefix("pending_storno_", "pending_complaint_protocol")
    internal fun clearPendingCreditNotePrefs() = clearPrefsWithPrefix("pending_credit_note_")
    internal fun clearIssuedCreditNoteInvoicePrefs() = clearPrefsWithPrefix("issued_credit_note_invoice")

    internal fun clearDeferredSettlementReceiptInternal(reason: String) {
        // The reason is logged so the point where the snapshot was dropped can be traced.
        Log.d("FastSettlement", "deferred receipt cleared: $reason")
        deferredSettlementReceiptPrint = null
    }

    /** Отложеният печат е само протокол за рекламация (без фискален бон). */
    fun isDeferredComplaintProtocolPrint(): Boolean {
        // No snapshot means no complaint protocol.
        val d = deferredSettlementReceiptPrint ?: return false
        // Any of three markers is enough: the flag, the complaint template or the complaint-only
        // storno scenario.
        return d.isComplaintProtocol ||
            d.receiptTemplateType == OrderReceiptFormatter.ReceiptTemplateType.COMPLAINT_PROTOCOL ||
            d.stornoPostSettlementScenario == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY
    }

    /**
     * Both wrappers only invoke the callback; they exist so callers name which path finished.
     */
    internal fun completeWithoutPrint(onSuccess: () -> Unit) = onSuccess()
    internal fun completeAfterPrint(onSuccess: () -> Unit) = onSuccess()
    internal fun reportMissingCreditNoteResult(onError: (String) -> Unit) =
        onError("Кредитното известие не беше издадено.")
    internal fun reportFiscalStornoFailure(onError: (String) -> Unit, error: Throwable) =
        onError(FiscalErrorMessages.userMessage(error))
    /**
     * The exception's own message is preferred over the generic text.
     */
    internal fun reportPrintFailure(onError: (String) -> Unit, error: Throwable) =
        onError(error.message ?: "Грешка при печат на ФУ.")
    internal fun reportFinalizeFailure(onError: (String) -> Unit, e: Exception) =
        onError(e.message ?: "Грешка при кредитно известие.")

    /** Сторно след плащане: печат според избора (фискален бон, протокол, кредитно известие). */
    suspend fun finalizeStornoAfterSettlement(
        stornoDocumentNumber: Int,
        objectId: Int?,
        partnerId: Int,
        printChoice: StornoSettlementPrintChoice?,
        paymentTypeName: String? = null,
        settlementPaidAmount: Double? = null,
    ) {
        // The arguments are handed unchanged to FinalizeStornoAfterSettlement, which does the
        // work.
        FinalizeStornoAfterSettlement(
            this, stornoDocumentNumber, objectId, partnerId, printChoice, paymentTypeName, settlementPaidAmount,
        ).execute()
    }

    /** Издава кредитното известие (онлайн — номерът е на Мениджъра, офлайн — в опашката) и връща номера му. */
    internal suspend fun performCreditNoteInvoiceIssue(
        partnerId: Int,
        objectId: Int,
        userId: Int,
        creditNoteDocumentNumber: Int,
        paymentTypeId: Int,
        relatedInvoiceNumber: String,
        sourceSaleDocumentNumber: Int,
    ): CreditNoteIssueResult? = withContext(Dispatchers.IO) {
        // Without a bound context nothing is issued and null is returned.
        val ctx = appContext ?: return@withContext null
        // The credit note is referenced by type 27 and the storno document's number.
        val request = CreateCreditNoteRequestDTO(
            objectId = objectId,
            partnerId = partnerId,
            creditNote = InvoiceSaleRefDTO(27, creditNoteDocumentNumber),
            relatedInvoiceNumber = relatedInvoiceNumber,
            sourceSaleDocumentNumber = sourceSaleDocumentNumber,
            paymentType = paymentTypeId,
        )
        Log.d("FastSettlement", "credit note $creditNoteDocumentNumber by user $userId")
        val repo = OfflineRepository.get(ctx)
        // Offline the outbox gives the number; online an unsuccessful response or a missing number
        // yields null.
        val number = if (isExplicitOfflineContext(ctx)) {
            repo.enqueueCreditNoteInvoice(request)
        } else {
            val r = api.createCreditNote(request)
            if (!r.isSuccessful) return@withContext null
            r.body()?.creditNoteNumber ?: return@withContext null
        }
        // The related invoice date comes from the local sale meta over all periods; when not found
        // the date is null.
        val relatedDate = repo.localSaleDocumentMeta(
            sourceSaleDocumentNumber, ReportsLoadKind.SALES, OrdersUserRealTimeFilter.ALL, objectId,
        )?.documentDate
        // A blank related invoice number is reduced to null before printing.
        CreditNoteIssueResult(number, relatedInvoiceNumber.clean(), parseCreditNoteApiDate(relatedDate))
    }

    /** Издава фактура по продажбите (онлайн — номерът е на Мениджъра, офлайн — в опашката) и връща номера ѝ. */
    internal suspend fun performSaleInvoiceIssue(request: CreateInvoiceRequestDTO): String? = withContext(Dispatchers.IO) {
        val ctx = appContext ?: return@withContext null
        // Offline the invoice is queued and the outbox's number is returned without a network
        // call.
        if (isExplicitOfflineContext(ctx)) return@withContext OfflineRepository.get(ctx).enqueueInvoice(request)
        val r = api.createInvoice(request)
        // The error body text is preferred; a blank body falls back to the HTTP code.
        if (!r.isSuccessful) error(r.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "HTTP ${r.code()}")
        // An invoice of these sales still waiting in the outbox would invoice them a second time.
        request.sales.forEach { OfflineRepository.get(ctx).removePendingSaleInvoice(it.operationType, it.documentNumber) }
        // The number is read from the first sale's meta, so request.sales must not be empty.
        val sale = request.sales.first()
        // The sale may be of any day, not only of the last report's period.
        fetchSaleDocumentMeta(ctx, sale.documentNumber, OrdersUserRealTimeFilter.ALL, ReportsLoadKind.SALES)
            ?.invoiceNumber
    }

    // ── Термопринтер ───────────────────────────────────────

    /** Печат на документ на термопринтера (фактура/кредитно: оригинал и копие). */
    internal suspend fun queueOrderThermalPrint(
        orderRows: List<OrderRow>,
        global: Double,
        vatIncl: Boolean,
        note: String,
        documentNumber: Int?,
        partnerName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        maxDiscountPercent: Double,
        operatorPrintName: String?,
        objectPrintName: String?,
        submitPrintMode: SubmitPrintMode,
        pricesAlreadyDiscounted: Boolean,
        sourceCreditNoteDocumentNumber: String? = null,
        paymentMethodName: String? = null,
        partnerTaxNo: String? = null,
        partnerMol: String? = null,
        receiptTemplateType: OrderReceiptFormatter.ReceiptTemplateType? = null,
        relatedInvoiceDocumentForPrint: String? = null,
        relatedInvoiceDateForPrint: LocalDate? = null,
        storageSourceForLog: String,
        triggerPrintNow: Boolean,
        bridgeFiscalOperationType: Int? = null,
        partnerId: Int? = null,
        objectIdForBalance: Int? = null,
        settlementPaidAmount: Double? = null,
        protocolFromStornoNumber: Int? = null,
    ) {
        // Nothing happens without a bound context or when printing is not requested now.
        val ctx = appContext ?: return
        if (!triggerPrintNow) return
        val userPrefs = AppUserPreferences.prefs(ctx)
        // Without a printer a toast reports it on the main thread and the print is dropped.
        val rp = resolveThermalPrinter(userPrefs) ?: run {
            withContext(Dispatchers.Main) { showThermalPrintResultToast("Няма настроен терм принтер.", ctx) }
            return
        }
        Log.d("FastOrderPrint", "thermal print from $storageSourceForLog")
        // Credit notes get today as invoice date; the payment method is fixed to 1 and no unpaid
        // balance is precomputed.
        queueOrderThermalPrintInternal(
            printMode = submitPrintMode,
            ctx = ctx,
            note = note,
            prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE),
            rows = orderRows,
            documentDiscountPercent = global,
            maxDiscountPercent = maxDiscountPercent,
            documentNumber = documentNumber,
            partnerName = partnerName,
            partnerBulstat = partnerBulstat,
            partnerCity = partnerCity,
            partnerAddress = partnerAddress,
            vatIncluded = vatIncl,
            pricesAlreadyDiscounted = pricesAlreadyDiscounted,
            objectDisplayName = objectPrintName,
            invoiceNumberText = sourceCreditNoteDocumentNumber,
            invoiceDate = if (sourceCreditNoteDocumentNumber != null) LocalDate.now() else null,
            paymentTypeName = paymentMethodName,
            paymentMethod = 1,
            receiptUserName = operatorPrintName,
            rp = rp,
            receiptTemplateType = receiptTemplateType,
            partnerTaxNo = partnerTaxNo,
            partnerMol = partnerMol,
            relatedInvoiceNumberText = relatedInvoiceDocumentForPrint,
            relatedInvoiceDate = relatedInvoiceDateForPrint,
            precomputedUnpaidBalance = null,
            partnerId = partnerId,
            objectIdForBalance = objectIdForBalance,
            receiptOperationType = bridgeFiscalOperationType,
            settlementPaidAmount = settlementPaidAmount,
            protocolFromStornoNumber = protocolFromStornoNumber,
        )
    }

    /**
     * These wrappers give the invoice reprint callers fixed report texts.
     */
    internal fun notifyNoChannel(onFinished: (String) -> Unit) = reportPrinterSelected(onFinished)
    internal fun notifyNoSales(onFinished: (String) -> Unit) = reportSaleInvoiceReprinted(onFinished)
    internal fun notifyPrinterMissing(onFinished: (String) -> Unit) = reportThermalPrinterMissing(onFinished)
    /**
     * A non-null error reports the print error; null reports the empty case.
     */
    internal fun notifyResult(onFinished: (String) -> Unit, error: String?) =
        if (error != null) reportSaleInvoicePrintError(onFinished, error) else reportSaleInvoiceEmpty(onFinished)

    /** Продажбите по фактурата: от Мениджъра или от опашката; без номер — самият документ. */
    internal suspend fun resolveSalesRefsForInvoiceNumber(
        invoiceNumber: String,
        objectId: Int?,
        saleOperationType: Int,
        documentNumber: Int,
    ): List<InvoiceSaleRefDTO> {
        // The document itself is always part of the result.
        val own = listOf(InvoiceSaleRefDTO(operationType = saleOperationType, documentNumber = documentNumber))
        val ctx = appContext ?: return own
        // A blank invoice number returns only the document itself.
        val number = invoiceNumber.clean() ?: return own
        // Local sales under the same invoice number are added, duplicates by type and number
        // removed, and the rest sorted by document number.
        val local = runCatching { OfflineRepository.get(ctx).localSalesForInvoiceNumber(number) }.getOrDefault(emptyList())
        return (own + local).distinctBy { it.operationType to it.documentNumber }
            .sortedWith(InvoiceSaleRefDocumentNumberComparator())
    }

    /**
     * Rows of every referenced sale are concatenated in reference order.
     */
    internal suspend fun fetchOperationRowsForInvoiceSales(refs: List<InvoiceSaleRefDTO>): List<OperationDTO> =
        refs.flatMap { documentOperations(it.operationType, it.documentNumber) }

    internal suspend fun loadOrderRowsAndFirstOperationForSales(
        refs: List<InvoiceSaleRefDTO>,
    ): Pair<List<OrderRow>, OperationDTO?> {
        // Rows are read from the local store only, per reference in order.
        val ops = refs.flatMap { ref ->
            appContext?.let { OfflineRepository.get(it).localDocumentOperations(ref.documentNumber, ref.operationType) }.orEmpty()
        }
        // The first operation serves as the header for partner and object details.
        return ops.map { operationDtoToOrderRow(it) } to ops.firstOrNull()
    }

    /** Начин на плащане на фактурата (текст и сума) за повторен печат. */
    internal suspend fun resolveInvoicePaymentForReprint(
        app: Context,
        operationType: Int,
        documentNumber: Int,
        reprintPartnerId: Int,
        objectIdFallback: Int?,
        userRealTime: String?,
    ): Pair<String?, Double?> {
        val repo = OfflineRepository.get(app)
        // A failed settlement lookup becomes null instead of stopping the reprint.
        val settled = runCatching {
            repo.localSettlementForDocument(operationType, documentNumber, reprintPartnerId, objectIdFallback)
        }.getOrNull()
        // Payment type ids 1, 2 and 3 map to cash, transfer and card names; any other id gives no
        // name.
        val typeName = when (runCatching { repo.findInvoicePaymentTypeId(operationType, documentNumber) }.getOrNull()) {
            1 -> "В брой"
            2 -> "Превод по сметка"
            3 -> "Карта"
            else -> null
        }
        // A recorded settlement's name wins over the invoice's payment type; the amount comes only
        // from the settlement.
        return (settled?.second ?: typeName) to settled?.first
    }

    /** Платено и ресто по документ (за протокол при повторен печат). */
    internal suspend fun fetchDocumentSettlementForReprint(
        context: Context,
        documentType: Int,
        docNumber: Int,
        partnerId: Int,
        objectId: Int?,
        userRealTimeIso: String?,
        docTotal: Double,
    ): Pair<Double?, Double?> {
        // Without a local settlement the document total counts as paid and no change is printed.
        val paid = runCatching {
            OfflineRepository.get(context).localSettlementForDocument(documentType, docNumber, partnerId, objectId)
        }.getOrNull()?.first ?: return docTotal to null
        // Change is printed only above 0.005: paid 50.00 on a total of 42.30 gives 7.70.
        return paid to (paid - docTotal).takeIf { it > 0.005 }
    }

    // ── Фискално устройство ────────────────────────────────

    private fun fiscalConfig(): FiscalDeviceConfig? = appContext?.let { FiscalDevicePreferences.load(it) }

    /**
     * True only when the configured device uses the BRIDGE channel.
     */
    internal fun isBridgeFiscalConfigured(): Boolean =
        fiscalConfig()?.communicationType == FiscalCommunicationType.BRIDGE

    /** При FastBridge сесията се отваря предварително, за да е готова за печата. */
    internal suspend fun warmBridgeFiscalSessionIfConfigured() {
        // Only BRIDGE configs are warmed; binding errors are ignored, since the print binds again.
        val cfg = fiscalConfig()?.takeIf { it.communicationType == FiscalCommunicationType.BRIDGE } ?: return
        runCatching { fiscalDeviceService.bindConfig(cfg) }
    }

    /** Номер на фискалната памет и сериен номер на ФУ от настроеното устройство. */
    suspend fun queryFiscalDeviceIdentifiers(): FiscalDeviceIdQuery {
        val cfg = fiscalConfig() ?: return FiscalDeviceIdQuery()
        // Any failure of the query returns the all-default result with ok false.
        return runCatching { fetchFiscalDeviceIdentifiers(cfg, this) }.getOrDefault(FiscalDeviceIdQuery())
    }

    /** Изпълнява [block] със свързано устройство; сесията се затваря след това (освен при FastBridge). */
    private suspend fun <T> withFiscalDevice(block: suspend (FiscalDeviceDriver, FiscalDeviceConfig) -> Result<T>): Result<T> {
        // Without a config the block is never run and a failure is returned.
        val cfg = fiscalConfig() ?: return Result.failure(IllegalStateException("Няма настроено фискално устройство."))
        return try {
            // bindConfig gives the driver the block works with.
            val driver = fiscalDeviceService.bindConfig(cfg)
            block(driver, cfg)
        } catch (e: Exception) {
            // Cancellation is rethrown; every other exception becomes a failed Result.
            if (e is CancellationException) throw e
            Result.failure(e)
        } finally {
            // The session is closed even after a failure, except on BRIDGE, where it stays open
            // for the next job.
            if (cfg.communicationType != FiscalCommunicationType.BRIDGE) fiscalDeviceService.disconnect()
        }
    }

    /**
     * Rounds to cents half-up; BigDecimal.valueOf goes through the double's text, so 2.345 becomes
     * 2.35.
     */
    private fun money(v: Double): BigDecimal = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP)

    /** Фискалните редове: цена с ДДС след отстъпките на реда и на документа. */
    private fun fiscalLines(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        vatIncluded: Boolean,
        pricesAlreadyDiscounted: Boolean,
    ): List<FiscalSaleLine> = rows.filter { !it.quarantine && it.quantity > 0.0 }.map { r ->
        val net = if (pricesAlreadyDiscounted) {
            // Already discounted prices are used as they are.
            r.price
        } else {
            // Row and document discounts compound: price 10, row 10 % and document 5 % give 10 ×
            // 0.9 × 0.95 = 8.55.
            r.price * (1.0 - r.discountPercent.coerceIn(0.0, maxDiscountPercent) / 100.0) *
                (1.0 - documentDiscountPercent.coerceIn(0.0, 100.0) / 100.0)
        }
        // A good without a VAT rate is taken as 20 %.
        val rate = r.item.vatRatePercent ?: 20.0
        // VAT group comes from the group name, then from the rate, then "Б"; without included VAT
        // the rate is added, so 8.55 at 20 % becomes 10.26.
        FiscalSaleLine(
            name = r.item.name.ifBlank { r.item.code.orEmpty() },
            vatGroup = FiscalVatGroupParser.fromVatGroupName(r.item.vatGroup)
                ?: FiscalVatGroupParser.fromVatRatePercent(rate) ?: "Б",
            unitPrice = money(if (vatIncluded) net else net * (1.0 + rate / 100.0)),
            quantity = BigDecimal.valueOf(r.quantity).setScale(3, RoundingMode.HALF_UP),
        )
    }

    /**
     * Сторно фискален бон по оригиналната бележка на продажбата; с [cnNo] — като кредитно
     * известие от ФУ.
     */
    internal suspend fun performFiscalStornoPrint(
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        vatIncluded: Boolean,
        maxDiscountPercent: Double,
        sourceSaleOperationType: Int,
        sourceSaleDocumentNumber: Int,
        partnerName: String?,
        stornoFiscalBonForm: StornoFiscalBonFormData?,
        actionType: Int = 1,
        formType: Int = 1,
        finalizeStornoAfterPrint: Boolean = false,
        stornoReceiptDocumentNumber: Int? = null,
        stornoReceiptDocumentDate: LocalDate? = null,
        printCreditNoteThermalAfterFiscal: Boolean = false,
        paymentMethodType: Int = 1,
        paymentTypeId: Int = 0,
        reprint: Boolean = false,
        cnNo: String? = null,
        skipPreparedDelay: Boolean = false,
        clearIssuedInvoiceAfterFiscal: Boolean = false,
    ): Result<FiscalPrintResult> {
        // Without a bound context the print fails before any device call.
        val ctx = appContext ?: return Result.failure(IllegalStateException("Липсва контекст на приложението."))
        // The original sale's receipt data is read from the local store; a failure yields null.
        val source = runCatching {
            OfflineRepository.get(ctx).localFiscalSourceReceipt(sourceSaleOperationType, sourceSaleDocumentNumber)
        }.getOrNull()
        val form = stornoFiscalBonForm
        // The receipt number comes from the form, else the stored source; without either the print
        // fails before any device call.
        val receiptNumber = form?.receiptNumber?.clean() ?: source?.receiptNumber?.clean()
            ?: return Result.failure(IllegalStateException("Липсват данни за оригиналния фискален бон."))
        // A 300 ms pause comes first unless the caller skips it.
        if (!skipPreparedDelay) delay(300L)
        // The notice is shown before the device is contacted, not after the result.
        withContext(Dispatchers.Main) { showFiscalStornoPrinted(ctx) }
        val result = withFiscalDevice { driver, cfg ->
            val lines = fiscalLines(rows, documentDiscountPercent, maxDiscountPercent, vatIncluded, true)
            // The total sums each line rounded to cents and becomes the single payment of the
            // storno.
            val total = lines.fold(BigDecimal.ZERO) { s, l -> s + l.unitPrice.multiply(l.quantity).setScale(2, RoundingMode.HALF_UP) }
            // The original UNP is taken from the form's stored value, then its verification value,
            // then the source receipt.
            val storno = FiscalStornoDocument(
                operatorNumber = cfg.operatorNumber,
                operatorPassword = cfg.operatorPassword,
                originalUnp = form?.storedUnp?.clean() ?: form?.verificationUnp()?.clean() ?: source?.unp.orEmpty(),
                originalReceiptNumber = receiptNumber,
                originalDateTime = form?.receiptDateTime?.clean() ?: source?.receiptDateTime.orEmpty(),
                originalFmNumber = form?.fiscalMemoryNumber?.clean() ?: source?.fiscalMemoryNumber.orEmpty(),
                stornoReason = (form?.reason ?: StornoFiscalBonReason.RETURN).code,
                lines = lines,
                payments = listOf(FiscalPayment(FiscalPaymentKindResolver.fromPaymentMethod(paymentMethodType, null), total)),
                detailLines = listOfNotNull(
                    partnerName?.clean(),
                    stornoReceiptDocumentNumber?.let { "Сторно № $it" + (stornoReceiptDocumentDate?.let { d -> " / $d" } ?: "") },
                    if (reprint) "Дубликат" else null,
                ),
                printColumns = FiscalPrintColumnsPolicy.columnsForPaperWidth(cfg.paperWidthMm),
            )
            // A credit note number turns the storno into a fiscal credit note; otherwise a plain
            // storno is printed.
            if (cnNo != null) driver.printCreditNote(FiscalCreditDocument(storno, cnNo)) else driver.printStorno(storno)
        }
        result.onSuccess {
            Log.d("FastFiscal", "storno printed: action=$actionType form=$formType payment=$paymentTypeId finalize=$finalizeStornoAfterPrint")
            // The issued-invoice keys are cleared only after a successful print, so a failure can
            // be retried with them.
            if (clearIssuedInvoiceAfterFiscal) clearIssuedCreditNoteInvoicePrefs()
            val d = deferredSettlementReceiptPrint
            // A thermal credit note follows only when asked for and when the deferred snapshot is
            // itself a credit note (type 27).
            if (printCreditNoteThermalAfterFiscal && d != null && d.operationType == 27) {
                queueOrderThermalPrint(
                    orderRows = rows,
                    global = documentDiscountPercent,
                    vatIncl = vatIncluded,
                    note = d.note.orEmpty(),
                    documentNumber = null,
                    partnerName = d.partnerNameTax ?: d.partnerName,
                    partnerBulstat = d.partnerBulstat,
                    partnerCity = d.partnerCityTax ?: d.partnerCity,
                    partnerAddress = d.partnerAddressTax ?: d.partnerAddress,
                    maxDiscountPercent = maxDiscountPercent,
                    operatorPrintName = d.operatorPrintName,
                    objectPrintName = d.objectPrintName,
                    submitPrintMode = SubmitPrintMode.CREDIT_NOTE,
                    pricesAlreadyDiscounted = d.pricesAlreadyDiscounted,
                    partnerTaxNo = d.partnerTaxNo,
                    partnerMol = d.partnerMolTax ?: d.partnerMol,
                    receiptTemplateType = OrderReceiptFormatter.ReceiptTemplateType.CREDIT_NOTE,
                    sourceCreditNoteDocumentNumber = cnNo,
                    storageSourceForLog = "fiscal_storno_credit_note",
                    triggerPrintNow = true,
                )
            }
        }
        // The thermal print's outcome does not change the fiscal result returned.
        return result
    }

    /** Кредитно известие (оригинал и копие) като нефискален документ на ФУ. */
    internal suspend fun printCreditNoteOnFiscalDevice(
        orderRows: List<OrderRow>,
        snap: DeferredSettlementReceiptPrint?,
        cnNo: String,
        relatedForPrint: String?,
        relatedDateForPrint: LocalDate?,
        paymentMethodName: String?,
        partnerTaxNo: String?,
        partnerMol: String?,
    ): Result<Unit> {
        // Without a bound context the print fails before any device call.
        val ctx = appContext ?: return Result.failure(IllegalStateException("Липсва контекст на приложението."))
        withContext(Dispatchers.Main) { com.lanlavo.fastsale.ui.viewmodel.printCreditNoteOnFiscalDevice(ctx) }
        // Null entries are dropped, so missing partner data leaves no empty lines.
        val header = listOfNotNull(
            "КРЕДИТНО ИЗВЕСТИЕ № $cnNo",
            relatedForPrint?.let { "към фактура № $it" + (relatedDateForPrint?.let { d -> " от $d" } ?: "") },
            (snap?.partnerNameTax ?: snap?.partnerName)?.let { "Получател: $it" },
            snap?.partnerBulstat?.let { "ЕИК: $it" },
            partnerTaxNo?.clean()?.let { "ДДС №: $it" },
            partnerMol?.clean()?.let { "МОЛ: $it" },
            paymentMethodName?.clean()?.let { "Плащане: $it" },
        )
        // Without a snapshot VAT counts as included and the discount limit as 100.
        return printNonFiscalCopies(header, orderRows, snap?.vatIncluded ?: true, snap?.maxDiscountPercent ?: 100.0)
    }

    /** Нефискална фактура (оригинал и копие) на ФУ, когато няма термопринтер. */
    internal suspend fun printInvoicingNonFiscalInvoiceCopies(
        documentNumber: String,
        rows: List<OrderRow>,
        partnerName: String?,
        partnerBulstat: String?,
        partnerCity: String?,
        partnerAddress: String?,
        partnerTaxNumber: String?,
        partnerMol: String?,
        paymentInfo: String?,
        objectName: String?,
        vatIncluded: Boolean,
        maxDiscountPercent: Double,
        operatorDisplayName: String?,
        paymentValue: Double?,
    ): Result<Unit> {
        val ctx = appContext ?: return Result.failure(IllegalStateException("Липсва контекст на приложението."))
        withContext(Dispatchers.Main) { com.lanlavo.fastsale.ui.viewmodel.printInvoicingNonFiscalInvoiceCopies(ctx) }
        // City and address share one line joined by a comma, and that line is omitted when both
        // are blank.
        val header = listOfNotNull(
            "ФАКТУРА № $documentNumber",
            partnerName?.let { "Получател: $it" },
            partnerBulstat?.clean()?.let { "ЕИК: $it" },
            partnerTaxNumber?.clean()?.let { "ДДС №: $it" },
            listOfNotNull(partnerCity?.clean(), partnerAddress?.clean()).takeIf { it.isNotEmpty() }?.joinToString(", "),
            partnerMol?.clean()?.let { "МОЛ: $it" },
            objectName?.clean()?.let { "Обект: $it" },
            operatorDisplayName?.clean()?.let { "Съставил: $it" },
            paymentInfo?.clean()?.let { "Плащане: $it" + (paymentValue?.let { v -> " %.2f".format(v) } ?: "") },
        )
        // Prints the same header and rows twice, as original and copy.
        return printNonFiscalCopies(header, rows, vatIncluded, maxDiscountPercent)
    }

    private suspend fun printNonFiscalCopies(
        header: List<String>,
        rows: List<OrderRow>,
        vatIncluded: Boolean,
        maxDiscountPercent: Double,
    ): Result<Unit> = withFiscalDevice { driver, cfg ->
        val lines = fiscalLines(rows, 0.0, maxDiscountPercent, vatIncluded, false)
        // Each line reads name, quantity and unit price, with the quantity's trailing zeros
        // stripped: 2.000 prints as "2".
        val body = lines.map { l -> "${l.name} ${l.quantity.stripTrailingZeros().toPlainString()} x ${l.unitPrice.toPlainString()}" }
        val total = lines.fold(BigDecimal.ZERO) { s, l -> s + l.unitPrice.multiply(l.quantity).setScale(2, RoundingMode.HALF_UP) }
        val columns = FiscalPrintColumnsPolicy.columnsForPaperWidth(cfg.paperWidthMm)
        var out: Result<Unit> = Result.success(Unit)
        // Original then copy; a failed original stops before the copy and its failure is returned.
        for (label in listOf("Оригинал", "Копие")) {
            val doc = FiscalNonFiscalDocument(
                lines = header + label + "" + body + "" + "ОБЩО: ${total.toPlainString()}",
                printColumns = columns,
            )
            // The driver's result is mapped to Unit, keeping its failure.
            out = driver.printNonFiscalDocument(doc).map { }
            if (out.isFailure) break
        }
        out
    }

    /** Z отчет преди повторен опит за сторно (когато ФУ го изисква). */
    suspend fun printFiscalZReportForSettlement(): Result<Unit> =
        withContext(Dispatchers.IO) { withFiscalDevice { driver, _ -> driver.printZReport() } }

    /**
     * Фискален бон за всяка продажба преди плащането; [onProgress] получава (пореден, общо, док.
     * №). Отпечатаните бонове се записват за ECR в опашката.
     */
    suspend fun printFiscalReceiptsBeforeSettlement(
        targets: List<SettlementFiscalSaleTarget>,
        paymentMethod: Int,
        paymentTypeId: Int,
        fiscalPaymentName: String?,
        userId: Int,
        objectId: Int,
        onProgress: (Int, Int, Int) -> Unit,
        shortReceipt: Boolean = false,
        combinedWithInvoice: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Without a bound context the job fails before any device call.
        val ctx = appContext ?: return@withContext Result.failure(IllegalStateException("Липсва контекст на приложението."))
        // Payments that must not get a fiscal receipt return success at once without printing
        // anything.
        if (FiscalPrintPaymentRules.blocksFiscalBonPrint(paymentMethod, fiscalPaymentName)) {
            return@withContext Result.success(Unit)
        }
        val repo = OfflineRepository.get(ctx)
        // Targets are printed one by one; the first failure returns it, and receipts already
        // printed stay printed.
        targets.forEachIndexed { i, target ->
            withContext(Dispatchers.Main) { onProgress(i + 1, targets.size, target.documentNumber) }
            // Rows come through stornoOrderRowsFromOperations, so they are sorted by id and
            // quantities are positive.
            val rows = stornoOrderRowsFromOperations(documentOperations(target.operationType, target.documentNumber, objectId))
            // A document without printable rows fails the whole run.
            if (rows.isEmpty()) {
                val err = IllegalStateException("Няма редове за фискален бон.")
                withContext(Dispatchers.Main) { showFiscalSaleError(ctx, target, err) }
                return@withContext Result.failure(err)
            }
            val printed = withFiscalDevice { driver, cfg ->
                val lines = fiscalLines(rows, 0.0, 100.0, true, true)
                // The payment is the target's amount, not the sum of the lines.
                val doc = FiscalSaleDocument(
                    operatorNumber = cfg.operatorNumber,
                    operatorPassword = cfg.operatorPassword,
                    lines = lines,
                    payments = listOf(
                        FiscalPayment(FiscalPaymentKindResolver.fromPaymentMethod(paymentMethod, fiscalPaymentName), money(target.amount))
                    ),
                    uniqueSaleNumber = driver.deviceSerialNumber()?.let { FiscalUnpAllocator.next(ctx, it, userId, cfg.operatorNumber) },
                    detailLines = if (shortReceipt) emptyList() else listOf("Док. № ${target.documentNumber}"),
                    printColumns = FiscalPrintColumnsPolicy.columnsForPaperWidth(cfg.paperWidthMm),
                )
                // The device serial is read alongside the result for the ECR record.
                driver.printFiscalReceipt(doc).map { it to driver.deviceSerialNumber() }
            }
            // A failed print is shown and returned, stopping the remaining targets.
            val (pr, deviceNumber) = printed.getOrElse { err ->
                withContext(Dispatchers.Main) { showFiscalSaleResult(ctx, target, Result.failure(err)) }
                return@withContext Result.failure(err)
            }
            // Only a numeric receipt number can be recorded; otherwise the receipt is printed but
            // a toast says it has no ECR record.
            val receiptId = pr.receiptNumber?.trim()?.toLongOrNull()
            if (receiptId == null) {
                showReceiptWithoutEcrToast(ctx)
            } else {
                // The receipt is queued in the outbox with its device data so the manager can link
                // it to the document.
                repo.enqueueFiscalEcrReceipt(
                    RecordEcrReceiptRequestDTO(
                        operationType = target.operationType,
                        documentNumber = target.documentNumber,
                        receiptId = receiptId,
                        receiptNumber = pr.receiptNumber,
                        receiptDateTime = pr.receiptDateTime,
                        fiscalMemoryNumber = pr.fiscalMemorySerialNumber,
                        fiscalDeviceNumber = deviceNumber,
                        unp = pr.uniqueSaleNumber,
                    )
                )
                showFiscalPrintedToast(ctx)
            }
            // With an invoice in the same run the print result is also shown as a toast.
            if (combinedWithInvoice) withContext(Dispatchers.Main) { showPrintResultToast(ctx, pr) }
        }
        Result.success(Unit)
    }

    /** Касов ордер (приход/разход) за плащането на термопринтера; хвърля при грешка в печата. */
    suspend fun printSettlementIncomeExpenseReceiptBlocking(
        partnerName: String?,
        paymentName: String?,
        docs: List<OrderReceiptFormatter.SettlementReceiptDocLine>,
        printKey: String,
        income: Boolean,
        partnerId: Int?,
        objectId: Int,
        amount: Double,
        partnerBalanceBefore: Double?,
    ) = withContext(Dispatchers.IO) {
        // Missing context or printer throws, as the function's name says it blocks and fails
        // loudly.
        val ctx = appContext ?: error("Липсва контекст на приложението.")
        val rp = resolveThermalPrinter(AppUserPreferences.prefs(ctx)) ?: error("Няма настроен терм принтер.")
        val registration = loadRegistrationDto(ctx)
        val userName = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("user_name", "").orEmpty()
        // US locale forces a dot: 12.5 prints as "12.50".
        fun m(v: Double) = "%.2f".format(Locale.US, v)
        val w = EscPosWriter(rp.protocol, rp.codePage, rp.paperMm)
        w.align(center = true).bold(true)
        registration.companyName.clean()?.let { w.line(it) }
        w.bold(false)
        registration.bulstat.clean()?.let { w.line("ЕИК: $it") }
        w.line()
        // The title depends on direction: income or expense order.
        w.doubleSize(true).bold(true).line(if (income) "ПРИХОДЕН КАСОВ ОРДЕР" else "РАЗХОДЕН КАСОВ ОРДЕР")
            .doubleSize(false).bold(false)
        w.line(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")))
        w.align()
        // The partner line reads "From" for income and "To" for expense.
        partnerName.clean()?.let { w.separator().line(if (income) "От: $it" else "На: $it") }
        w.separator()
        // Each document line shows label, number and optional date with its amount; its debt
        // before is added when known.
        docs.forEach { d ->
            w.columns("${d.label} № ${d.documentNumber}" + (d.dateText.clean()?.let { " / $it" } ?: ""), m(d.amount))
            d.openDebtBefore?.let { w.line("  задължение преди: ${m(it)}") }
        }
        w.separator()
        w.bold(true).columns("СУМА:", m(amount)).bold(false)
        paymentName.clean()?.let { w.line("Плащане: $it") }
        partnerBalanceBefore?.let {
            w.columns("Задължение преди:", m(it))
            // The balance after payment never goes below zero: a debt of 30 with a payment of 45
            // prints 0.00.
            w.columns("Задължение след:", m((it - amount).coerceAtLeast(0.0)))
        }
        w.line()
        userName.clean()?.let { w.line("Съставил: $it") }
        w.line().line("Получил: ....................")
        // Three lines are fed and the paper cut before the bytes are taken.
        val payload = w.feed(3).cut().bytes()
        Log.d("FastSettlement", "cash order $printKey partner=$partnerId object=$objectId")
        // A send error is thrown, so the caller sees it as a failure.
        SettingsDiagnostics.sendThermalEscPos(ctx, rp.type, rp.address, payload, rp.protocol)?.let { error(it) }
    }

    // ── Запис на документи ─────────────────────────────────

    /**
     * Бележките на редовете без стария GPS печат; ред с бележката на документа остава без своя,
     * за да я получи наново при обогатяването.
     */
    internal fun restampCreateOperationNotes(lines: List<CreateOperationDTO>, state: NewOrderUiState): List<CreateOperationDTO> {
        // The document note is compared without its GPS part, since rows may carry a different GPS
        // stamp.
        val docNote = OperationGpsTagHelper.stripGpsFromNote(state.note)
        return lines.map { l ->
            val own = OperationGpsTagHelper.stripGpsFromNote(l.note)
            // A row note equal to the document note becomes null so it is filled in again during
            // enrichment; a blank-after-strip note also stays null.
            l.copy(note = own?.takeIf { it != docNote })
        }
    }

    /** Складът след запис: локалният кеш и наличностите в състоянието. */
    internal suspend fun refreshLocalStockCacheAfterSubmit(
        ctx: Context?,
        snap: NewOrderUiState,
        rows: List<CreateOperationDTO>,
        applyToLocalCache: Boolean,
    ) {
        // The first row's type decides the sign; empty rows change nothing.
        val op = rows.firstOrNull()?.operationType ?: return
        // Deliveries, storno and credit notes add stock, sales remove it; any other type returns
        // without changes.
        val sign = when (op) {
            1, 42, 34, 27 -> 1.0
            2, 16 -> -1.0
            else -> return
        }
        // The local store cache is updated only when asked, as in offline submits.
        if (applyToLocalCache && ctx != null) {
            withContext(Dispatchers.IO) { OfflineRepository.get(ctx).applyLocalStockAfterOperation(rows) }
        }
        val store = snap.storeItems.toMutableMap()
        // abs is used because storno rows carry negative quantities; goods with id 0 are skipped
        // and stock never goes below zero, so 5 in stock with 7 sold shows 0.
        rows.forEach { r ->
            if (r.goodId > 0) store[r.goodId] = ((store[r.goodId] ?: 0.0) + sign * abs(r.qtty)).coerceAtLeast(0.0)
        }
        _newOrderState.value = _newOrderState.value.copy(storeItems = store)
        // All cached lots are dropped because their quantities are now stale.
        stockLotsCache.clear()
    }

    /** Записва документа в Мениджъра; номерът му идва в отговора. */
    internal suspend fun submitOrderInternal(lines: List<CreateOperationDTO>) {
        val ctx = appContext ?: run {
            _newOrderState.value = _newOrderState.value.copy(isSubmitting = false, error = "Липсва контекст на приложението.")
            return
        }
        // isSubmitting is set first so a second submit is blocked while this one runs.
        _newOrderState.value = _newOrderState.value.copy(isSubmitting = true, error = null)
        try {
            // Lines are enriched for transfers before being sent.
            val rows = TransferEnrichedLines(this, lines, ctx).execute()
            val resp = heavyApi.createOperation(rows)
            // The body is read before the status check because it can only be consumed once.
            val body = resp.body()?.string()
            if (!resp.isSuccessful) {
                _newOrderState.value = _newOrderState.value.copy(
                    isSubmitting = false,
                    qrScanPending = false,
                    error = "HTTP ${resp.code()}: ${resp.errorBody()?.string().orEmpty()}",
                )
                return
            }
            // The number is read from document_number, else acct; a missing or malformed reply
            // leaves it null.
            val number = runCatching {
                val json = JsonParser.parseString(body.orEmpty()).asJsonObject
                (json.get("document_number") ?: json.get("acct"))?.asInt
            }.getOrNull()
            // Only the in-memory stock is updated here, not the device cache.
            refreshLocalStockCacheAfterSubmit(ctx, _newOrderState.value, rows, false)
            _newOrderState.value = _newOrderState.value.copy(
                isSubmitting = false,
                qrScanPending = false,
                rows = emptyList(),
                note = "",
                documentDiscountPercent = 0.0,
                submittedDocumentNumber = number,
                error = null,
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            _newOrderState.value = _newOrderState.value.copy(
                isSubmitting = false,
                qrScanPending = false,
                error = e.message ?: e.javaClass.simpleName,
            )
        }
    }

    /** Локална оценка на ценовите правила (офлайн) за редовете на документа. */
    internal suspend fun evaluateLocalPriceRulesBatch(
        ctx: Context,
        state: NewOrderUiState,
        rows: List<OrderRow>,
        requests: List<PriceRulePreviewRequestDTO>,
        partnerIdForRules: Int,
        objectIdForRules: Int,
    ): PriceRulePreviewBatchResponseDTO = withContext(Dispatchers.Default) {
        // The unpaid sum is computed once and shared by every row of the batch.
        val unpaid = localUnpaidSumForPriceRules(ctx, partnerIdForRules, objectIdForRules)
        // Rules are loaded into memory before the loop rather than per row.
        OfflineMasterDataCache.warmPriceRulesMemory(ctx)
        val results = requests.mapIndexed { i, req ->
            if (!state.allowPriceRules) {
                return@mapIndexed PriceRulePreviewResponseDTO(initialPrice = req.priceOut, finalPrice = req.priceOut) to null
            }
            // goodsGroup falls back to the group of the row at the same index when the request
            // lacks one.
            val ev = OfflinePriceRuleInterpreter.evaluate(
                OfflinePriceRuleInterpreter.Row(
                    operationType = req.operationType,
                    goodId = req.goodId,
                    partnerId = req.partnerId,
                    objectId = req.objectId,
                    price = req.priceOut,
                    qtty = req.qtty,
                    discount = req.discount,
                    priceIn = req.priceIn,
                    goodsGroup = req.goodsGroupCode ?: rows.getOrNull(i)?.item?.group,
                    partnerGroup = req.partnerGroup,
                    objectGroup = req.objectGroup,
                    userId = req.userId,
                    userGroup = req.userGroup,
                    date = req.date,
                    unpaidDocumentsSum = unpaid,
                )
            )
            // Applied rules are reported sorted by their priority comparator.
            PriceRulePreviewResponseDTO(
                initialPrice = req.priceOut,
                finalPrice = ev.price,
                finalQtty = ev.qtty,
                finalDiscount = ev.discount,
                appliedRules = ev.appliedRules.map { PriceRuleAppliedDTO(it.name, it.priority) }
                    .sortedWith(PriceRuleAppliedPriorityComparatorSecond()),
            ) to ev.stopMessage
        }
        // The first stop message of any row stops the whole batch.
        PriceRulePreviewBatchResponseDTO(
            results = results.map { it.first },
            stopMessage = results.firstNotNullOfOrNull { it.second },
        )
    }

    // ── Електронна доставка ────────────────────────────────

    /** Изпраща отложените редове на продажба с електронна доставка (след плащането). */
    internal suspend fun pushElectronicDeliverySale(context: Context, operationType: Int, documentNumber: Int) {
        // take removes the pending rows; null means nothing is pending.
        val rows = ElectronicDeliveryPending.take(context, operationType, documentNumber) ?: return
        // Any exception counts as a failed send.
        val ok = runCatching { heavyApi.createOperation(rows).isSuccessful }.getOrDefault(false)
        if (ok) {
            // On success the document's electronic-delivery flag is cleared.
            OfflineRepository.get(context).clearElectronicDeliveryFlag(operationType, documentNumber)
        } else {
            // On failure the rows are stored back so a later flush retries them.
            ElectronicDeliveryPending.store(context, operationType, documentNumber, rows)
        }
    }

    internal suspend fun flushAllPendingElectronicDeliveries(context: Context) {
        // Nothing is sent in explicit offline mode.
        if (isExplicitOfflineContext(context)) return
        ElectronicDeliveryPending.listAll(context).forEach { e ->
            pushElectronicDeliverySale(context, e.operationType, e.documentNumber)
        }
    }

    // ── Справка „Търсене на продадена стока“ ──────────────

    /** Каталогът от кеша на устройството, за да може справката да избира стока веднага. */
    fun seedSaleItemSearchCatalogFromLocalCache(context: Context) {
        val cur = _newOrderState.value
        // A loaded catalogue is not replaced.
        if (cur.items.isNotEmpty()) return
        _newOrderState.value = cur.copy(
            items = OfflineMasterDataCache.readItems(context),
            itemGroups = OfflineMasterDataCache.readItemGroups(context),
        )
    }

    /** Каталог и склад на обекта от Мениджъра, когато кешът е празен. */
    fun loadSaleDeliveryBootstrap(context: Context, objectId: Int) {
        // Same load as a new document, including the cache fallback.
        loadNewOrderData(context, objectId)
    }

    fun setSaleItemSearchTarget(itemId: Int, lot: String?) {
        saleItemSearchItemId = itemId
        saleItemSearchLot = lot
    }

    fun setSaleItemSearchMonthsAgo(months: Int) {
        saleItemSearchMonthsAgo = months
    }

    /** Клиентът на справката става избран клиент, а документите ѝ — заредените метаданни. */
    fun seedSaleItemSearchDetailContext(partner: PartnerDTO, metas: List<SaleDocumentMetaDTO>) {
        // The partner becomes the document's partner so the detail prints and links to it.
        _newOrderState.value = _newOrderState.value.copy(selectedPartner = partner)
        // The search's sales become the report the detail takes its document and kind from; the
        // rows of the report before it are dropped, so the detail loads the sale's own lines.
        _ordersState.value = _ordersState.value.copy(
            groupedOrders = emptyMap(),
            saleMetaByDocument = _ordersState.value.saleMetaByDocument + metas.associateBy { it.operationType to it.documentNumber },
            reportMetaKind = ReportsLoadKind.SALES.metaKind,
            reportDocuments = metas,
        )
    }

    /** Продажбите на клиента за вида операция в периода: от Мениджъра и от опашката. */
    internal suspend fun fetchPartnerSaleOperationsForStorno(
        operationType: Int,
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): List<OperationDTO> {
        val ctx = appContext
        // Local rows of the partner are filtered to the requested type; a failed local read yields
        // an empty list.
        val local = ctx?.let {
            runCatching { OfflineRepository.get(it).localPartnerSaleOperationsForStorno(partnerId, objectId, dateFrom, dateTo) }
                .getOrDefault(emptyList())
        }.orEmpty().filter { it.operationType == operationType }
        // In explicit offline mode only local rows are returned.
        if (ctx != null && isExplicitOfflineContext(ctx)) return local
        val r = api.getOperations(type = operationType, objectId = objectId, from = dateFrom, to = dateTo)
        // An unsuccessful response throws rather than returning local rows alone.
        if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code()}")
        return r.body().orEmpty().filter { it.partnerId == partnerId } + local
    }

    /** Продажбите, в които клиентът е купил стоката (по избор — партидата), за последните месеци. */
    suspend fun searchSalesContainingItemApi(
        objectId: Int,
        partnerId: Int,
        itemId: Int,
        monthsAgo: Int,
        lot: String?,
    ): List<StornoCreditSalePickUi> = withContext(Dispatchers.IO) {
        // The window starts on the first day of the month monthsAgo back: 0 means the current
        // month.
        val today = LocalDate.now()
        val from = today.minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
        val rows = coroutineScope {
            // Both sale types 2 and 16 are searched, up to tomorrow so today's sales are included.
            fetchAllSalesRows(this, listOf(2, 16), partnerId, objectId, from.toString(), today.plusDays(1).toString())
        }
        val ctx = appContext
        // Failed local lookups leave the invoice and fiscal flags empty.
        val invoiced = ctx?.let { runCatching { OfflineRepository.get(it).localInvoicedSaleKeys() }.getOrNull() }.orEmpty()
        val fiscal = ctx?.let { runCatching { OfflineRepository.get(it).localFiscalBonSaleKeys() }.getOrNull() }.orEmpty()
        // Rows without a fiscal document number are ignored; the rest are grouped by type and
        // number.
        rows.filter { it.fiscalDocNumber != null }
            .groupBy { it.operationType to it.fiscalDocNumber!! }
            .mapNotNull { (key, docRows) ->
                val hits = docRows.filter { (it.goodId ?: it.itemId) == itemId }
                    .filter { lot == null || it.lot?.trim().equals(lot, ignoreCase = true) }
                if (hits.isEmpty()) return@mapNotNull null
                val first = docRows.first()
                // Totals use every row of the document, not only the matching ones, as priceOut
                // times quantity.
                StornoCreditSalePickUi(
                    documentNumber = key.second,
                    operationType = key.first,
                    docDate = first.date,
                    userRealTime = first.userRealTime,
                    totalSum = docRows.sumOf { (it.priceOut ?: 0.0) * (it.qtty ?: it.quantity ?: 0.0) },
                    invoiceNumber = invoiced[key],
                    hasInvoice = invoiced[key] != null,
                    hasFiscalBon = key in fiscal,
                    salePartnerId = first.partnerId,
                    itemUnitPrice = hits.first().priceOut,
                    itemSaleLots = hits.map {
                        SaleItemSearchLineLotUi(
                            lot = it.lot,
                            quantity = it.qtty ?: it.quantity,
                            endDate = it.lotEndDate,
                            productionDate = it.lotProductionDate,
                            storageLocation = it.storageLocation,
                        )
                    },
                )
            }
            .sortedWith(UserRealTimeDescending())
    }

    /** Предложение за нова стока по баркод (от Мениджъра). */
    internal suspend fun suggestBarcodeInCatalog(barcode: String): BarcodeSuggestResponseDTO =
        BarcodeSuggestForNewGood(this, barcode).execute()

    // ── Запис на документ от редовете ──────────────────────

    /** Редовете на новия документ във вида, в който ги приема Мениджърът. */
    private fun buildCreateOperationRows(
        state: NewOrderUiState,
        operationType: Int,
        objectId: Int,
        userId: Int,
    ): List<CreateOperationDTO> {
        // All rows share one timestamp in the manager's format.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // A transfer goes to the partner that stands for its destination object.
        val partnerId = (state.selectedPartner ?: transferDestinationPartner(state))?.id?.takeIf { it != 0 }
        // Сторно и кредитни известия се пазят с отрицателни количества.
        val qtySign = if (operationType == 27 || operationType == 34) -1.0 else 1.0
        // One client operation id marks every row of this document.
        val clientOpId = UUID.randomUUID().toString()
        // In a delivery the row's price is the purchase price; the sale price stays the catalogue's.
        val purchase = operationType == 1 || operationType == 42
        // Sale prices of delivered goods use the object's group within 0..9, else 2.
        val salePriceGroup = state.selectedLocation?.priceGroup?.takeIf { it in 0..9 } ?: 2
        // Quarantined and non-positive rows are left out; discounts compound as 1 − (1 − row) × (1
        // − document), so 10 % and 5 % store 14.5 %.
        return state.rows.filter { !it.quarantine && it.quantity > 0.0 }.map { r ->
            CreateOperationDTO(
                operationType = operationType,
                objectId = objectId,
                partnerId = partnerId,
                userId = userId,
                date = now,
                userRealTime = now,
                goodId = r.item.id,
                goodName = r.item.name,
                goodBarcode1 = r.item.barcode,
                goodBarcode2 = r.item.barcode2,
                goodBarcode3 = r.item.barcode3,
                goodCatalog1 = r.item.catalog1,
                qtty = qtySign * r.quantity,
                priceIn = if (purchase) r.price else r.item.priceIn ?: 0.0,
                priceOut = if (purchase) r.salePrice ?: r.item.catalogSalePriceForObjectPriceGroup(salePriceGroup) else r.price,
                discount = (100.0 * (1.0 - (1.0 - r.discountPercent / 100.0) * (1.0 - state.documentDiscountPercent / 100.0)))
                    .coerceIn(0.0, 100.0),
                lot = r.lot.orEmpty(),
                lotId = r.lotId,
                lotEndDate = r.lotEndDate,
                lotProductionDate = r.lotProductionDate,
                lotSerialNo = r.lotSerialNo,
                storageLocation = r.storageLocation,
                note = r.lineNote,
                srcDocId = r.srcDocId,
                clientOpId = clientOpId,
                // За ценовите правила (GOODSGROUP, PARTNERGROUP), онлайн и при качване от опашката.
                goodsGroupCode = r.item.group,
                partnerGroup = partnerGroupForRules(state),
            )
        }
    }

    /**
     * Записва документа от редовете на състоянието: онлайн в Мениджъра, в изричен офлайн режим в
     * опашката. [onDone] получава номера на документа или грешката (на главната нишка).
     */
    fun submitOrder(
        context: Context,
        operationType: Int,
        objectId: Int,
        userId: Int,
        onDone: (Result<Int>) -> Unit,
    ) {
        // The application context is used and bound for the background work.
        val ctx = context.applicationContext
        bindContext(ctx)
        val liveAtStart = _newOrderState.value
        // A submit already running makes this call return without calling onDone.
        if (liveAtStart.isSubmitting) return
        // Deliveries, sales, credit notes and storno need a partner unless a transfer destination
        // is set.
        val needsPartner = operationType == 1 || operationType == 2 || operationType == 27 || operationType == 34
        // Checks run in order and the first failing one is reported.
        val validation = when {
            liveAtStart.rows.none { !it.quarantine && it.quantity > 0.0 } -> "Няма добавени стоки."
            needsPartner && liveAtStart.selectedPartner == null && liveAtStart.transferDestinationLocation == null ->
                "Изберете клиент."
            // A transfer destination needs a partner named like it, as transferDestinationPartner
            // finds.
            liveAtStart.selectedPartner == null && liveAtStart.transferDestinationLocation != null && transferDestinationPartner(liveAtStart) == null ->
                "Няма партньор „${liveAtStart.transferDestinationLocation.name.trim()}“ за целевия обект в Мениджъра."
            objectId <= 0 -> "Изберете обект в настройки."
            else -> null
        }
        // A validation failure sets the error and calls onDone at once, on the calling thread.
        if (validation != null) {
            _newOrderState.value = liveAtStart.copy(error = validation)
            onDone(Result.failure(IllegalStateException(validation)))
            return
        }
        // The state read at start is used for the whole submit, so edits made meanwhile are not
        // included.
        _newOrderState.value = liveAtStart.copy(isSubmitting = true, error = null)
        viewModelScope.launch(Dispatchers.IO) {
            var savedTotal: Double? = null
            val result = runCatching {
                // Rows are built, then notes restamped, then stamped or enriched by type.
                var rows = buildCreateOperationRows(liveAtStart, operationType, objectId, userId)
                rows = restampCreateOperationNotes(rows, liveAtStart)
                rows = if (operationType == 27 || operationType == 34) {
                    StornoCreditRowsStamp(ctx, rows, liveAtStart).execute()
                } else {
                    enrichStampedRows(ctx, rows, liveAtStart)
                }
                // Price rules only apply to sales when the user may use them; a STOP rule fails
                // the submit.
                if (liveAtStart.allowPriceRules && operationType == 2) rows = applyPriceRulesForSubmit(ctx, liveAtStart, rows, objectId)
                val partner = liveAtStart.selectedPartner
                // Only the first row carries the electronic-delivery flag.
                if (partner != null && ElectronicDeliveryPreferences.isPartnerEnabled(ctx, partner.id)) {
                    rows = rows.mapIndexed { i, r -> if (i == 0) r.copy(electronicDelivery = true) else r }
                }
                if (operationType == 19) {
                    // The request is the order of the partner set in Settings, placed at the destination object set there.
                    val trPrefs = TransferRequestPreferences.prefs(ctx)
                    // A transfer request fails when the destination object or the partner is not
                    // set in Settings.
                    if (!TransferRequestPreferences.isDestConfigured(trPrefs)) error("Изберете целеви обект за заявката в Настройки.")
                    if (!TransferRequestPreferences.isPartnerConfigured(trPrefs)) error("Изберете партньор за заявката в Настройки.")
                    rows = rows.map {
                        it.copy(objectId = TransferRequestPreferences.destObjectId(trPrefs), partnerId = TransferRequestPreferences.partnerId(trPrefs))
                    }
                    // TransferRequestOrder reports through the state, so its error is rethrown and
                    // its number read from there, 0 when missing.
                    TransferRequestOrder(ctx, this@OrdersViewModel, rows).execute()
                    _newOrderState.value.error?.let { error(it) }
                    return@runCatching _newOrderState.value.submittedDocumentNumber ?: 0
                }
                // Offline, the document is queued and the local stock and store cache updated.
                val number = if (isExplicitOfflineContext(ctx)) {
                    val kind = OfflineOutboxKind.fromOperationType(operationType)
                    // Credit notes and storno get their number through StornoCreditDocNo; other
                    // kinds through enqueueLocalAcct.
                    val no = if (operationType == 27 || operationType == 34) {
                        StornoCreditDocNo(ctx, kind, operationType, objectId, rows).execute()
                    } else {
                        enqueueLocalAcct(ctx, kind, operationType, objectId, rows)
                    }
                    refreshLocalStockCacheAfterSubmit(ctx, liveAtStart, rows, true)
                    // The delivery's new sale prices go to the manager after its upload.
                    OfflineMasterDataCache.addPendingSalePriceUpdates(ctx, no, newSalePriceUpdates(liveAtStart, operationType))
                    no
                } else {
                    // Online, the rows go to the manager and the number is read from
                    // document_number or acct, else 0.
                    val resp = StornoCreditResponse(this@OrdersViewModel, rows).execute()
                    val body = resp.body()?.string()
                    if (!resp.isSuccessful) error("HTTP ${resp.code()}: ${resp.errorBody()?.string().orEmpty()}")
                    val no = runCatching {
                        val json = JsonParser.parseString(body.orEmpty()).asJsonObject
                        (json.get("document_number") ?: json.get("acct"))?.asInt
                    }.getOrNull() ?: 0
                    // Each changed sale price is sent with its own call; their responses are not
                    // checked.
                    newSalePriceUpdates(liveAtStart, operationType).forEach {
                        api.updateItemSalePrice(UpdateSalePriceRequestDTO(it.itemId, it.objectPriceGroup, it.newPrice))
                    }
                    StornoCreditRefresh(this@OrdersViewModel, ctx, liveAtStart, rows).execute()
                    no
                }
                // Electronic-delivery rows are kept until the payment, when
                // pushElectronicDeliverySale sends them.
                if (rows.any { it.electronicDelivery == true }) {
                    ElectronicDeliveryPending.store(ctx, operationType, number, rows)
                }
                // The total is computed from the final rows for the caller's display.
                savedTotal = OfflineRepository.get(ctx).documentTotalFromRows(rows)
                number
            }
            result.onSuccess { no ->
                if (operationType == 27 || operationType == 34) {
                    // Сторното се печата след плащането му (разплащания); редовете идват от Мениджъра.
                    // Какво се печата зависи от продажбата: фактура, фискален бон (resolveScenario).
                    val source = liveAtStart.linkedStornoSourceDocumentNumbers.firstOrNull()
                    // The source sale's meta is looked up over all periods, since the sale may be
                    // older than the current report.
                    val sourceMeta = source?.let { fetchSaleDocumentMeta(ctx, it, OrdersUserRealTimeFilter.ALL, ReportsLoadKind.SALES) }
                    // The sale has a fiscal receipt when its meta says so or when a local source
                    // receipt exists, looked up with type 2 when the source type is unknown.
                    val sourceHasFiscalBon = sourceMeta?.hasFiscalBon == true || (source != null &&
                        OfflineRepository.get(ctx).localFiscalSourceReceipt(liveAtStart.stornoSourceSaleOperationType ?: 2, source) != null)
                    val p = liveAtStart.selectedPartner
                    // The snapshot carries partner data and the scenario but no rows.
                    deferredSettlementReceiptPrint = DeferredSettlementReceiptPrint(
                        operationType = operationType, documentNumber = no, partnerId = p?.id ?: 0, objectId = objectId,
                        rows = emptyList(), note = liveAtStart.note, partnerName = p?.company, partnerBulstat = p?.bulstat,
                        partnerCity = p?.city, partnerAddress = p?.address, partnerTaxNo = p?.taxNo, partnerMol = p?.mol,
                        sourceSaleOperationType = liveAtStart.stornoSourceSaleOperationType,
                        sourceSaleDocumentNumber = source,
                        stornoFiscalBonForm = liveAtStart.stornoFiscalBonForm, documentDate = LocalDate.now(),
                        stornoPostSettlementScenario = StornoPostSettlementPrint.resolveScenario(
                            source != null, sourceMeta?.hasInvoice == true, sourceHasFiscalBon,
                        ),
                    )
                }
                // Success clears the document but keeps the partner, which
                // finalizeSubmittedSaleCleanup clears.
                _newOrderState.value = _newOrderState.value.copy(
                    isSubmitting = false,
                    rows = emptyList(),
                    note = "",
                    documentDiscountPercent = 0.0,
                    linkedStornoSourceDocumentNumbers = emptyList(),
                    submittedDocumentNumber = no,
                    submittedDocumentTotal = savedTotal,
                    error = null,
                )
                // Reports are cleared so they show the new document.
                reportsDocumentsCache.clear()
                refreshOfflinePendingCounts(ctx)
            }.onFailure { e ->
                _newOrderState.value = _newOrderState.value.copy(isSubmitting = false, error = e.message ?: e.javaClass.simpleName)
            }
            // onDone gets the result on the main thread after the state is updated.
            withContext(Dispatchers.Main) { onDone(result) }
        }
    }

    /** Доставка: продажните цени от редовете, които се различават от каталожната за ценовата група на обекта. */
    private fun newSalePriceUpdates(state: NewOrderUiState, operationType: Int): List<PendingOfflineSalePriceUpdateDTO> {
        // Only deliveries (1 and 42) can change sale prices.
        if (operationType != 1 && operationType != 42) return emptyList()
        val group = state.selectedLocation?.priceGroup?.takeIf { it in 0..9 } ?: 2
        // A row's sale price counts as changed when it differs by at least 0.005: 3.004 against
        // 3.00 is skipped, 3.01 is sent.
        return state.rows.filter { !it.quarantine && it.quantity > 0.0 }.mapNotNull { r ->
            r.salePrice?.takeIf { abs(it - r.item.catalogSalePriceForObjectPriceGroup(group)) >= 0.005 }
                ?.let { PendingOfflineSalePriceUpdateDTO(r.item.id, group, it) }
        }
    }

    /**
     * The partner that stands for the transfer's destination object: the one named as the object, as
     * the manager's orders for a transfer name it (customerOrderRowsForTransfer).
     */
    private fun transferDestinationPartner(state: NewOrderUiState): PartnerDTO? {
        // Without a destination name there is no partner.
        val name = state.transferDestinationLocation?.name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The first non-deleted partner whose company or company2 equals the name, ignoring case
        // and spaces around it.
        return state.partners.firstOrNull { p ->
            !p.deleted && (p.company.trim().equals(name, ignoreCase = true) || p.company2?.trim()?.equals(name, ignoreCase = true) == true)
        }
    }

    /** Кодът на групата на клиента за ценовите правила (PARTNERGROUP). */
    private fun partnerGroupForRules(state: NewOrderUiState): String? {
        val groupId = state.selectedPartner?.groupId ?: return null
        // The group's non-blank code, else the group id as text.
        return state.partnerGroups.firstOrNull { it.id == groupId }?.code?.takeIf { it.isNotBlank() } ?: groupId.toString()
    }

    /**
     * Печат след запис на документ без плащане (доставка, трансфер, ревизия, заявка), когато
     * превключвателят му [printKey] е включен и има термопринтер.
     */
    fun printSavedDocumentIfEnabled(context: Context, printKey: String, operationType: Int, documentNumber: Int) {
        val ctx = context.applicationContext
        // Nothing is printed when the switch is off or no thermal channel exists.
        if (!PrintChannelResolver.canPrintThermal(ctx, printKey)) return
        viewModelScope.launch(Dispatchers.IO) { printDocumentReceipt(ctx, operationType, documentNumber) }
    }

    /** Бележката на записан документ с редовете му от Мениджъра (оригинал) на термопринтера. */
    internal suspend fun printDocumentReceipt(
        ctx: Context,
        operationType: Int,
        documentNumber: Int,
        partnerName: String? = null,
        paymentTypeName: String? = null,
    ) {
        // Without a printer nothing is printed and nothing is reported.
        val printer = resolveThermalPrinter(AppUserPreferences.prefs(ctx)) ?: return
        val vatIncluded = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("vat_included", true)
        // Rows come from documentOperations, with the local fallback.
        val rows = documentOperations(operationType, documentNumber).map { operationDtoToOrderRow(it) }
        // Prices are taken as discounted, with no document discount and a 100 % limit.
        val source = FiscalSalePrintSource(rows, 0.0, 100.0, vatIncluded, true, partnerName)
        performThermalSaleReceiptPrint(ctx, printer, operationType, documentNumber, source, paymentTypeName)
    }

    /** Ценовите правила преди запис: в Мениджъра, а офлайн — локално. STOP спира записа. */
    private suspend fun applyPriceRulesForSubmit(
        ctx: Context,
        state: NewOrderUiState,
        rows: List<CreateOperationDTO>,
        objectId: Int,
    ): List<CreateOperationDTO> {
        // Without a partner the rows are returned unchanged.
        val partnerId = state.selectedPartner?.id ?: return rows
        // Each request mirrors one row, with the date cut to yyyy-MM-dd.
        val requests = rows.map {
            PriceRulePreviewRequestDTO(
                operationType = it.operationType, goodId = it.goodId, partnerId = partnerId, objectId = objectId,
                partnerGroup = it.partnerGroup, goodsGroupCode = it.goodsGroupCode,
                date = it.date.take(10), priceOut = it.priceOut, priceIn = it.priceIn, discount = it.discount, qtty = it.qtty,
                userId = it.userId, goodBarcode1 = it.goodBarcode1, goodBarcode2 = it.goodBarcode2,
                goodBarcode3 = it.goodBarcode3, goodCatalog1 = it.goodCatalog1, goodName = it.goodName, lotEndDate = it.lotEndDate,
            )
        }
        // Rows are filtered with the same rule as buildCreateOperationRows.
        val evalRows = state.rows.filter { !it.quarantine && it.quantity > 0.0 }
        // Offline evaluates locally; online a missing response body falls back to
        // evaluatePriceRulesFromContext.
        val preview = if (isExplicitOfflineContext(ctx)) {
            evaluatePriceRulesForSubmit(ctx, state, evalRows, requests, partnerId, objectId)
        } else {
            api.previewPriceRuleBatch(PriceRulePreviewBatchRequestDTO(rows = requests)).body()
                ?: evaluatePriceRulesFromContext(ctx, state, evalRows, requests, partnerId, objectId)
        }
        // A non-blank stop message throws and cancels the submit.
        preview.stopMessage?.takeIf { it.isNotBlank() }?.let { error(it) }
        // Each row takes the rule's price and, when given, its quantity and discount; a row
        // without a result is kept.
        return rows.mapIndexed { i, r ->
            val p = preview.results.getOrNull(i) ?: return@mapIndexed r
            r.copy(
                priceOut = p.finalPrice,
                qtty = p.finalQtty ?: r.qtty,
                discount = p.finalDiscount ?: r.discount,
                appliedRuleNames = p.appliedRules.map { it.name }.takeIf { it.isNotEmpty() },
            )
        }
    }

    // ── Разплащания ────────────────────────────────────────

    /**
     * Плащане по документите на клиента: онлайн в Мениджъра, офлайн в опашката; след това се
     * изпращат чакащите продажби с електронна доставка.
     */
    fun settlePayments(context: Context, request: SettlePaymentsRequestDTO, onDone: (Result<Unit>) -> Unit) {
        val ctx = context.applicationContext
        bindContext(ctx)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val repo = OfflineRepository.get(ctx)
                // Offline the settlement is queued; online it is sent and the error body shown on
                // failure.
                if (isExplicitOfflineContext(ctx)) {
                    repo.enqueueSettlement(request)
                } else {
                    val r = api.settlePayments(request)
                    if (!r.isSuccessful) error("HTTP ${r.code()}: ${r.errorBody()?.string().orEmpty()}")
                    // The cached debts show the payment at once, until the manager's balances replace them.
                    repo.applySettlementToOpenDebtsCache(request)
                    // The payment is also recorded as a session overlay.
                    repo.recordSessionSettlementOverlay(request)
                    // Settled documents are passed on for their pending electronic deliveries.
                    notifySettlementSavedForElectronicDelivery(
                        request.documents.map { it.operationType to it.documentNumber }, ctx,
                    )
                }
                // Reports are cleared after either path so debts reload.
                reportsDocumentsCache.clear()
            }
            // Counts are refreshed whatever the outcome, and onDone follows on the main thread.
            refreshOfflinePendingCounts(ctx)
            withContext(Dispatchers.Main) { onDone(result) }
        }
    }

    // ── Сторно от продажба ─────────────────────────────────

    /** Продажбите на клиента от календарния месец преди [monthsAgo] месеца, от които може да се направи сторно. */
    fun loadStornoSalePicks(
        context: Context,
        partnerId: Int,
        objectId: Int,
        monthsAgo: Int,
        onLoaded: (List<StornoCreditSalePickUi>) -> Unit,
        onError: (String) -> Unit,
    ) {
        val ctx = context.applicationContext
        bindContext(ctx)
        viewModelScope.launch(Dispatchers.IO) {
            // The picks sit in a holder so deliverStornoPicks can read them.
            val picks = Ref.ObjectRef<List<StornoCreditSalePickUi>>()
            picks.element = emptyList()
            try {
                // A non-positive partner returns an empty list without loading.
                if (partnerId <= 0) {
                    withContext(Dispatchers.Main) { deliverEmptyStornoPicks(onLoaded) }
                    return@launch
                }
                val online = resolveManagerReachable(this@OrdersViewModel, ctx, isExplicitOfflineContext(ctx))
                // An unreachable manager outside explicit offline mode is reported, but loading
                // still continues.
                if (!online && !isExplicitOfflineContext(ctx)) {
                    withContext(Dispatchers.Main) { showManagerConnectionError(onError) }
                }
                // The window is one calendar month: from its first day to the first day of the
                // next.
                val month = LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
                val rows = coroutineScope {
                    fetchAllSalesRows(this, listOf(2, 16), partnerId, objectId, month.toString(), month.plusMonths(1).toString())
                }
                val invoiced = OfflineRepository.get(ctx).localInvoicedSaleKeys()
                val fiscal = OfflineRepository.get(ctx).localFiscalBonSaleKeys()
                // Rows without a fiscal document number are ignored; picks are grouped by type and
                // number and sorted newest first.
                picks.element = rows.filter { it.fiscalDocNumber != null }
                    .groupBy { it.operationType to it.fiscalDocNumber!! }
                    .map { (key, docRows) ->
                        StornoCreditSalePickUi(
                            documentNumber = key.second,
                            operationType = key.first,
                            docDate = docRows.first().date,
                            userRealTime = docRows.first().userRealTime,
                            totalSum = docRows.sumOf { (it.priceOut ?: 0.0) * (it.qtty ?: it.quantity ?: 0.0) },
                            invoiceNumber = invoiced[key],
                            hasInvoice = invoiced[key] != null,
                            hasFiscalBon = key in fiscal,
                            salePartnerId = docRows.first().partnerId,
                        )
                    }
                    .sortedWith(UserRealTimeDescending())
                withContext(Dispatchers.Main) { deliverStornoPicks(onLoaded, picks) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { reportStornoLoadError(onError, e) }
            }
        }
    }

    /**
     * Започва сторно/кредитно известие от справката „Търсене на продадена стока“: клиентът, редът
     * на стоката от продажбата и връзката с нея.
     */
    fun armStornoCreditFromSaleItemSearch(
        pick: StornoCreditSalePickUi,
        partner: PartnerDTO,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Missing context or search target each report their own error.
        val ctx = appContext ?: return armStornoCreditFromSaleItemSearchFailNoContext(onError)
        val itemId = saleItemSearchItemId ?: return reportStornoPickNotConfirmed(onError)
        val lot = saleItemSearchLot?.trim()?.takeIf { it.isNotEmpty() }
        viewModelScope.launch {
            try {
                val ops = withContext(Dispatchers.IO) { documentOperations(pick.operationType, pick.documentNumber) }
                // The sale line must match the searched good and, if set, its lot; otherwise the
                // pick is not confirmed.
                val line = ops.firstOrNull {
                    (it.goodId ?: it.itemId) == itemId && (lot == null || it.lot?.trim().equals(lot, ignoreCase = true))
                }
                    ?: return@launch reportStornoPickNotConfirmed(onError)
                // The document is reset to the partner with no rows, and the sale's type is
                // recorded.
                _newOrderState.value = _newOrderState.value.copy(
                    selectedPartner = partner,
                    rows = emptyList(),
                    linkedStornoSourceDocumentNumbers = emptyList(),
                    stornoSourceSaleOperationType = pick.operationType,
                )
                // The pick's number becomes fiscalDocNumber so the storno row is linked to that
                // sale.
                val idx = addStornoRowFromSaleSwipe(line.copy(fiscalDocNumber = pick.documentNumber))
                // An exhausted quantity aborts with its own message.
                if (idx < 0) return@launch reportStornoPickFailure(onError, "Количеството за връщане е изчерпано.")
                Log.d("FastStorno", "armed from sale ${pick.documentNumber} in ${ctx.packageName}")
                armStornoCreditFromSaleItemSearchOnReady(onReady)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                reportStornoPickException(onError, e)
            }
        }
    }

    // ── Заявки за доставка и поръчки на клиенти ───────────

    /** Заявките за доставка към клиента (доставчика), групирани по документ, най-новите първи. */
    fun loadDeliveryRequests(
        context: Context,
        partnerId: Int,
        onLoaded: (List<DeliveryRequestDocUi>) -> Unit,
        onError: (String) -> Unit,
    ) {
        val ctx = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Offline the rows come from the local store.
                val rows = if (isExplicitOfflineContext(ctx)) {
                    OfflineRepository.get(ctx).deliveryRequestRowsForPartner(partnerId)
                } else {
                    // Online, the cached reachability is checked first and an unreachable manager
                    // is reported.
                    if (!isManagerReachableCached(ctx)) {
                        withContext(Dispatchers.Main) { reportDeliveryManagerError(onError) }
                        return@launch
                    }
                    // All type-12 operations are fetched and then filtered by partner, a missing
                    // partner id counting as 0.
                    val resp = api.getOperations(type = 12)
                    if (!resp.isSuccessful) {
                        withContext(Dispatchers.Main) { reportDeliveryRequestHttpError(onError, resp) }
                        return@launch
                    }
                    resp.body().orEmpty().filter { (it.partnerId ?: 0) == partnerId }
                }
                val ui = groupOperationDocuments(rows, deliveryRequestLatestRealTimeComparator())
                withContext(Dispatchers.Main) { deliverLoadedDeliveryRequests(onLoaded, ui) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { reportDeliveryRequestError(onError, e) }
            }
        }
    }

    /**
     * Поръчките на клиента (или, при [transferTargetObjectName], поръчките към целевия обект за
     * трансфер), групирани по документ.
     */
    fun loadCustomerOrderDocuments(
        context: Context,
        partnerId: Int,
        sourceObjectId: Int,
        transferTargetObjectName: String?,
        onLoaded: (List<DeliveryRequestDocUi>) -> Unit,
        onError: (String) -> Unit,
    ) {
        val ctx = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val repo = OfflineRepository.get(ctx)
                val rows = if (isExplicitOfflineContext(ctx)) {
                    // Offline, a transfer target name selects the transfer rows; otherwise the
                    // partner's rows.
                    if (transferTargetObjectName != null) {
                        repo.customerOrderRowsForTransfer(sourceObjectId, transferTargetObjectName)
                    } else {
                        repo.customerOrderRowsForPartner(partnerId)
                    }
                } else {
                    // Online, type-19 operations of the object are fetched; a non-positive object
                    // id is sent as null.
                    val resp = api.getOperations(type = 19, objectId = sourceObjectId.takeIf { it > 0 })
                    if (!resp.isSuccessful) {
                        withContext(Dispatchers.Main) { reportCustomerTransferHttpError(onError, resp) }
                        return@launch
                    }
                    // Transfer rows match the target name ignoring case; others match the partner
                    // id.
                    resp.body().orEmpty().filter { row ->
                        if (transferTargetObjectName != null) {
                            row.partnerName?.trim().equals(transferTargetObjectName.trim(), ignoreCase = true)
                        } else {
                            (row.partnerId ?: 0) == partnerId
                        }
                    }
                }
                val ui = groupOperationDocuments(rows, customerTransferLatestRealTimeComparator())
                withContext(Dispatchers.Main) { onLoaded(ui) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { reportCustomerOrderDocumentsError(onError, e) }
            }
        }
    }

    /**
     * Rows without a fiscal document number are dropped; each document takes its largest
     * userRealTime string, first non-blank partner name and lines sorted by id.
     */
    private fun groupOperationDocuments(
        rows: List<OperationDTO>,
        order: Comparator<Map.Entry<Int, List<OperationDTO>>>,
    ): List<DeliveryRequestDocUi> =
        rows.filter { it.fiscalDocNumber != null }
            .groupBy { it.fiscalDocNumber!! }
            .entries.sortedWith(order)
            .map { (doc, lines) ->
                DeliveryRequestDocUi(
                    documentNumber = doc,
                    userRealTime = lines.mapNotNull { it.userRealTime }.maxOrNull(),
                    partnerName = lines.firstNotNullOfOrNull { it.partnerName?.clean() ?: it.partnerCompany?.clean() },
                    lines = lines.sortedWith(OperationDTOIdComparator()),
                )
            }

    // ── Заявка за трансфер: предложение по продажбите ──────

    /**
     * Редове на заявката за трансфер от тенденцията на продажбите: продажбите на обекта в Мениджъра
     * за 30 дни (пазени в кеша за офлайн) с неизпратените локални продажби, за [coverDays] покритие,
     * срещу наличността на обекта и на целевия обект от Настройки.
     */
    fun applyTransferRequestSuggestion(
        context: Context,
        workObjectId: Int,
        coverDays: TransferRequestCoverDays,
        replaceExisting: Boolean,
        onFinished: (added: Int, skipped: Int, message: String) -> Unit,
    ) {
        val ctx = context.applicationContext
        // Sales are analysed over the last 30 days.
        val analysisDays = 30
        viewModelScope.launch(Dispatchers.IO) {
            // Ref holders let the finishing helpers read flags and counters set inside the
            // coroutine.
            val baselineFromManager = Ref.BooleanRef()
            val baselineUsedCache = Ref.BooleanRef()
            val added = Ref.IntRef()
            val skipped = Ref.IntRef()
            try {
                val trPrefs = TransferRequestPreferences.prefs(ctx)
                // A missing destination fails; that object serves as the source whose stock is
                // compared.
                if (!TransferRequestPreferences.isDestConfigured(trPrefs)) error("Изберете целеви обект за заявката в Настройки.")
                val sourceObjectId = TransferRequestPreferences.destObjectId(trPrefs)
                // Unsent local sales are merged in so they count before upload.
                val localSold = OfflineRepository.get(ctx).localTransferSuggestSoldByGood(workObjectId, analysisDays)
                var sourceStock: Map<Int, Double>? = null
                // The manager is used only online and when reachable; otherwise the cached
                // baseline is loaded.
                val baseline = if (!isExplicitOfflineContext(ctx) && isManagerReachableCached(ctx)) {
                    // The manager's operations of the object for the period: sales add, storno and credit take away.
                    val from = LocalDate.now().minusDays(analysisDays.toLong()).toString()
                    // All operations of the work object since 30 days ago are fetched.
                    val resp = api.getOperations(objectId = workObjectId, from = from)
                    if (!resp.isSuccessful) error("HTTP грешка: ${resp.code()} ${resp.message()}")
                    // Stock of both objects is summed per good.
                    val stock = api.getStore(workObjectId).body().orEmpty().groupBy { it.goodId }.mapValues { (_, l) -> l.sumOf { it.quantity ?: 0.0 } }
                    sourceStock = api.getStore(sourceObjectId).body().orEmpty().groupBy { it.goodId }.mapValues { (_, l) -> l.sumOf { it.quantity ?: 0.0 } }
                    // Sales add and storno or credit subtract: 10 sold with 2 returned gives 8;
                    // days count only distinct sale dates.
                    val lines = resp.body().orEmpty().filter { it.operationType in setOf(2, 16, 27, 34) }.groupBy { it.goodId ?: it.itemId ?: 0 }
                        .map { (goodId, ops) ->
                            TransferRequestSuggestLineDTO(
                                goodId = goodId,
                                name = ops.firstNotNullOfOrNull { it.goodName ?: it.itemName },
                                measure1 = ops.firstNotNullOfOrNull { it.measure },
                                totalSold = ops.sumOf { (if (it.operationType == 27 || it.operationType == 34) -1.0 else 1.0) * abs(it.qtty ?: it.quantity ?: 0.0) },
                                daysWithSales = ops.filter { it.operationType == 2 || it.operationType == 16 }.mapNotNull { it.date?.take(10) }.distinct().size,
                                currentQty = stock[goodId] ?: 0.0,
                                sourceQty = sourceStock?.get(goodId),
                            )
                        }
                    // A fresh baseline is cached for later offline use.
                    TransferRequestSuggestDTO(workObjectId, sourceObjectId, analysisDays, lines)
                        .also { TransferRequestSuggestCache.save(ctx, it); baselineFromManager.element = true }
                } else {
                    TransferRequestSuggestCache.load(ctx, workObjectId, sourceObjectId, analysisDays)?.also { baselineUsedCache.element = true }
                }
                // Without a baseline the note about the empty cache is shown.
                if (baseline == null) {
                    withContext(Dispatchers.Main) { applyTransferRequestSuggestionFinishedWithCacheNote(onFinished) }
                    return@launch
                }
                val s = _newOrderState.value
                // The merge weighs baseline, local sales and both stocks for the cover days.
                val merged = TransferRequestSuggestMerge.mergeLines(baseline.lines, localSold, s.storeItems, sourceStock, coverDays.days, s.items)
                if (merged.isEmpty()) {
                    withContext(Dispatchers.Main) { applyTransferRequestSuggestionFinishedWithNoPeriodNote(onFinished) }
                    return@launch
                }
                // Rows are added on the main thread; missing goods or refused adds are counted as
                // skipped.
                withContext(Dispatchers.Main) {
                    applyTransferRequestSuggestionResetNewOrderState(replaceExisting)
                    merged.forEach { line ->
                        val item = s.items.firstOrNull { it.id == line.goodId }
                        if (item != null && applyTransferRequestSuggestionAddRow(item, line, catalogUnitPrice(item))) added.element++ else skipped.element++
                    }
                    applyTransferRequestSuggestionFinishedWithSummary(baselineFromManager, localSold, baselineUsedCache, added, skipped, onFinished)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                withContext(Dispatchers.Main) { applyTransferRequestSuggestionFinishedWithError(onFinished, e) }
            }
        }
    }

    // ── Справки: неплатени задължения и рекапитулация ──────

    private val _unpaidDebtsState = MutableStateFlow(UnpaidDebtsUiState())
    val unpaidDebtsState: StateFlow<UnpaidDebtsUiState> = _unpaidDebtsState.asStateFlow()

    /** Неплатените документи в обекта, по клиент, падеж и номер. */
    fun loadUnpaidDebtsReport(context: Context, objectId: Int) {
        val ctx = context.applicationContext
        // Loading is shown before the background work starts.
        _unpaidDebtsState.value = _unpaidDebtsState.value.copy(isLoading = true, error = null)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Offline reads all local debts of the object; online an unsuccessful response
                // throws.
                val debts = if (isExplicitOfflineContext(ctx)) {
                    OfflineRepository.get(ctx).loadAllLocalOpenDebts(objectId)
                } else {
                    val r = api.getOfflineOpenDebts(objectId, null)
                    if (!r.isSuccessful) error("HTTP грешка: ${r.code()} ${r.message()}")
                    r.body().orEmpty()
                }
                // Names come from loaded partners, then the cache, then the manager when online.
                val names = (_newOrderState.value.partners.ifEmpty { OfflineMasterDataCache.readPartners(ctx) })
                    .ifEmpty { if (isExplicitOfflineContext(ctx)) emptyList() else api.getPartners().body().orEmpty() }
                    .associate { it.id to it.company }
                val today = LocalDate.now()
                // Only open amounts above 0.005 are listed; days until due are signed, so overdue
                // is negative, and a missing or bad date gives 0.
                val rows = debts.filter { it.openAmount > 0.005 }.map { d ->
                    val due = d.endDate?.take(10)
                    UnpaidDebtReportRow(
                        partnerId = d.partnerId,
                        partnerName = names[d.partnerId] ?: "Клиент ${d.partnerId}",
                        operationType = d.operationType,
                        documentNumber = d.documentNumber,
                        documentDate = d.date.take(10).ifBlank { null },
                        openAmount = d.openAmount,
                        dueDate = due,
                        daysUntilDue = due?.let { runCatching { ChronoUnit.DAYS.between(today, LocalDate.parse(it)).toInt() }.getOrNull() } ?: 0,
                    )
                }.sortedWith(UnpaidDebtsNumberOrder(UnpaidDebtsDateOrder(compareBy<UnpaidDebtReportRow> { it.partnerName })))
                // The sorted rows replace the previous ones.
                _unpaidDebtsState.value = _unpaidDebtsState.value.copy(isLoading = false, rows = rows)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The error keeps the old rows.
                _unpaidDebtsState.value = _unpaidDebtsState.value.copy(isLoading = false, error = e.message ?: "Грешка.")
            }
        }
    }

    fun setUnpaidDebtsSearchQuery(query: String) {
        _unpaidDebtsState.value = _unpaidDebtsState.value.copy(searchQuery = query)
    }

    /** Рекапитулация на деня за обекта от локалните данни; [onFinished] получава грешката или "". */
    fun loadRecapitulationReport(
        context: Context,
        objectId: Int,
        onLoaded: (RecapitulationReportDTO) -> Unit,
        onFinished: (String) -> Unit,
    ) {
        val ctx = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            // The report is built locally only.
            val r = runCatching { OfflineRepository.get(ctx).buildLocalRecapitulationReport(objectId) }
            withContext(Dispatchers.Main) {
                r.onSuccess {
                    onLoaded(it)
                    // Success calls onLoaded then the finished report with an empty message.
                    finishRecapitulationReport(onFinished)
                }.onFailure { onFinished(it.message ?: "Грешка при рекапитулация.") }
            }
        }
    }

    // ── Справки: плащания, наличност, срокове на годност, заявки за трансфер ──

    /** Плащанията от устройството за периода (от опашката), по посока и начин на плащане. */
    suspend fun loadSettlementPaymentsReport(
        context: Context,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        direction: SettlementPaymentDirectionFilter,
        paymentMethod: SettlementPaymentMethodFilter,
    ): List<SettlementPaymentReportDTO> = withContext(Dispatchers.IO) {
        // Payments come only from the local store, filtered by period, direction and method.
        OfflineRepository.get(context).localSettlementPaymentsReport(userRealTimeFilter, direction, paymentMethod)
    }

    /** Наличността на обекта по продажната цена: от Мениджъра или от офлайн склада. */
    suspend fun loadStockReport(context: Context, objectId: Int, searchQuery: String?): StockReportDTO = withContext(Dispatchers.IO) {
        // Offline lists only positive stock.
        if (isExplicitOfflineContext(context)) {
            return@withContext OfflineRepository.get(context).buildLocalStockReport(objectId, searchQuery, onlyPositive = true)
        }
        // Quantities are summed per good.
        val qtyByGood = api.getStore(objectId).body().orEmpty().groupBy { it.goodId }.mapValues { (_, l) -> l.sumOf { it.quantity ?: 0.0 } }
        // The object's price group defaults to 0 here.
        val priceGroup = api.getLocations().body().orEmpty().firstOrNull { it.id == objectId }?.priceGroup ?: 0
        val q = searchQuery?.trim()?.lowercase().orEmpty()
        // Goods need more than 1e-4 in stock and must match the search in name, code or barcodes.
        val rows = api.getItems().body().orEmpty()
            .filter { (qtyByGood[it.id] ?: 0.0) > 1e-4 }
            .filter { q.isEmpty() || listOf(it.name, it.code, it.barcode, it.barcode2, it.barcode3).joinToString(" ").lowercase().contains(q) }
            .map {
                // getValue finds the key because the filter kept only goods present in qtyByGood.
                val qty = qtyByGood.getValue(it.id)
                val price = it.catalogSalePriceForObjectPriceGroup(priceGroup)
                // The value is quantity times price, rounded.
                StockReportRowDTO(it.id, it.code, it.barcode, it.name, it.measure, qty, price, OperationDocumentTotals.roundMoney(qty * price))
            }
        // The total is the sum of row values, rounded again.
        StockReportDTO(objectId, OperationDocumentTotals.roundMoney(rows.sumOf { it.stockValue }), rows)
    }

    /** Партидите в наличност по срок на годност: от склада в Мениджъра или от офлайн склада. */
    suspend fun loadExpiringLotsReport(context: Context, objectId: Int, searchQuery: String?): ExpiringLotsReportDTO = withContext(Dispatchers.IO) {
        val repo = OfflineRepository.get(context)
        // Offline builds the report locally; online it combines the manager's store and items.
        if (isExplicitOfflineContext(context)) return@withContext repo.buildLocalExpiringLotsReport(objectId, searchQuery)
        val lots = api.getStore(objectId).body().orEmpty().groupBy { it.goodId }
        repo.buildExpiringLotsFromStoreLots(objectId, lots, api.getItems().body().orEmpty(), searchQuery)
    }

    /** Заявките за трансфер на обекта за периода, по документ, най-новите първи. */
    fun loadTransferRequestReport(context: Context, userRealTimeFilter: OrdersUserRealTimeFilter) {
        val ctx = context.applicationContext
        // The filter is stored before loading so stale results can be spotted.
        _ordersState.value = _ordersState.value.copy(
            transferRequestReportLoading = true,
            transferRequestReportError = null,
            transferRequestReportFilter = userRealTimeFilter,
        )
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching {
                // Transfer requests are never queued offline, so the report needs the manager.
                if (isExplicitOfflineContext(ctx)) error("Справката изисква активна връзка с Мениджъра.")
                // A missing object id is sent as null.
                val objectId = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", -1)
                val (from, to) = OrdersUserRealTimeFilter.sqlRange(userRealTimeFilter)
                val resp = api.getOperations(type = 19, objectId = objectId.takeIf { it > 0 }, from = from, to = to)
                if (!resp.isSuccessful) error("HTTP грешка: ${resp.code()} ${resp.message()}")
                // Rows are grouped by document and ordered newest first.
                resp.body().orEmpty().filter { it.fiscalDocNumber != null }.groupBy { it.fiscalDocNumber!! }
                    .entries.sortedWith(customerTransferLatestRealTimeComparator()).associate { it.key to it.value }
            }
            // A result whose filter is no longer the current one is dropped.
            if (_ordersState.value.transferRequestReportFilter != userRealTimeFilter) return@launch
            _ordersState.value = _ordersState.value.copy(
                transferRequestReportGrouped = r.getOrDefault(emptyMap()),
                transferRequestReportLoading = false,
                transferRequestReportError = r.exceptionOrNull()?.let { it.message ?: "Грешка при зареждане на заявките." },
            )
        }
    }

    /** Регистрира получена фактура от доставчик по доставките: онлайн в Мениджъра, офлайн в опашката. */
    internal suspend fun registerDeliveryInvoice(request: CreateDeliveryInvoiceReceiptRequestDTO) = withContext(Dispatchers.IO) {
        // Without a context the call throws.
        val ctx = appContext ?: error("Липсва контекст на приложението.")
        if (isExplicitOfflineContext(ctx)) {
            OfflineRepository.get(ctx).enqueueDeliveryInvoice(request)
        } else {
            val r = api.receiveDeliveryInvoice(request)
            // The error body is preferred over the HTTP code.
            if (!r.isSuccessful) error(r.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "HTTP ${r.code()}")
        }
    }

    // ── Преминаване от офлайн към онлайн ───────────────────

    /**
     * Изключва изричния офлайн режим: изпраща опашката, после зарежда номенклатурата наново.
     * При грешка режимът остава офлайн.
     */
    fun switchToOnlineMode(context: Context, objectId: Int, userId: Int, onDone: (Result<String>) -> Unit) {
        val ctx = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // An unreachable manager ends the switch before any upload.
                if (!isManagerNetworkReachable(ctx)) {
                    withContext(Dispatchers.Main) {
                        OnlineTransitionErrorDelivery(onDone, "Няма връзка с Мениджъра.").run()
                    }
                    return@launch
                }
                // The outbox is uploaded with progress shown.
                val upload = OfflineRepository.get(ctx).runUploadOnly(userId) { p -> _offlineSyncProgress.value = p }
                _offlineSyncProgress.value = null
                // Upload errors leave the mode offline and report them.
                if (upload.errors.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        OnlineTransitionErrorDelivery(onDone, buildOfflineUploadResultMessage(upload)).run()
                    }
                    return@launch
                }
                // The mode is switched only after a clean upload, then caches are cleared and the
                // client re-initialised.
                AppUserPreferences.putString(ctx, OfflineConnectionMode.PREF_KEY, OfflineConnectionMode.ONLINE)
                OfflineMasterDataCache.clearAllForOnlineMode(ctx)
                RetrofitClient.init(ctx)
                refreshOfflinePendingCounts(ctx)
                withContext(Dispatchers.Main) {
                    // Orders reload before onDone reports success.
                    OnlineTransitionReloadOrders(this@OrdersViewModel, ctx, objectId).run()
                    OnlineTransitionSuccessDelivery(onDone, buildOfflineUploadResultMessage(upload)).run()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown; other failures clear progress and are reported.
                if (e is CancellationException) throw e
                _offlineSyncProgress.value = null
                withContext(Dispatchers.Main) { OnlineTransitionFailureDelivery(onDone, e).run() }
            }
        }
    }

    // ── Документът: клиент, цел, бележка ───────────────────

    /** Избира клиента на документа и зарежда маркерите на стоките му (любими, количества). */
    fun selectPartner(partner: PartnerDTO) {
        // Old markers are cleared at once so stale ones are not shown.
        _newOrderState.value = _newOrderState.value.copy(
            selectedPartner = partner,
            partnerItemMarkers = emptyMap(),
            partnerItemQuantities = emptyMap(),
            error = null,
        )
        val ctx = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val repo = OfflineRepository.get(ctx)
            // Online, markers are fetched and saved; failures are ignored and local markers are
            // loaded either way.
            if (!isExplicitOfflineContext(ctx)) {
                runCatching { api.getPartnerItemMarkers(partner.id).body() }.getOrNull()
                    ?.let { runCatching { repo.savePartnerItemMarkersFromApi(partner.id, it) } }
            }
            val snap = repo.loadLocalPartnerItemMarkers(partner.id)
            // Markers are applied only if the partner is still selected.
            if (_newOrderState.value.selectedPartner?.id == partner.id) {
                _newOrderState.value = _newOrderState.value.copy(
                    partnerItemMarkers = snap.markers,
                    partnerItemQuantities = snap.quantities,
                )
            }
        }
    }

    fun setTransferDestination(location: LocationDTO) {
        _newOrderState.value = _newOrderState.value.copy(transferDestinationLocation = location, error = null)
    }

    fun setNote(note: String) {
        _newOrderState.value = _newOrderState.value.copy(note = note)
    }

    /** Фирма по ЕИК, ДДС номер или име от Мениджъра (регистрите); само онлайн. */
    fun lookupPartner(query: String, onResult: (Boolean, String, PartnerLookupInfoDTO?) -> Unit) {
        val q = query.trim()
        // An empty query answers at once without a coroutine.
        if (q.isEmpty()) return onResult(false, "Въведете Bulstat, ДДС номер или име.", null)
        val ctx = appContext
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Offline with an unreachable manager gives a message; offline but reachable
                    // still queries.
                    if (ctx != null && isExplicitOfflineContext(ctx) && !isManagerNetworkReachable(ctx)) {
                        return@runCatching Triple(false, "В момента няма достъп до мениджъра.", null)
                    }
                    val r = api.lookupPartner(PartnerLookupRequestDTO(q))
                    val body = r.body()
                    // A failed call or empty body reports the HTTP code.
                    if (!r.isSuccessful || body == null) return@runCatching Triple(false, "Грешка ${r.code()} при справка.", null)
                    // Found needs ok, found and lookup data together.
                    val found = body.ok && body.found && body.lookup != null
                    Triple(found, body.message ?: if (found) "Намерена фирма." else "Няма намерена фирма.", body.lookup)
                }.getOrElse { Triple(false, it.message ?: "Грешка при справка.", null) }
            }
            onResult(result.first, result.second, result.third)
        }
    }

    /** Нов клиент: в Мениджъра, а в изричен офлайн режим — в опашката; става избран клиент. */
    fun createPartner(
        context: Context,
        body: CreatePartnerRequestDTO,
        onResult: (Boolean, String, PartnerDTO?) -> Unit,
    ) {
        val ctx = context.applicationContext
        bindContext(ctx)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Offline the partner is queued and remembered locally.
                    if (isExplicitOfflineContext(ctx)) {
                        OfflineRepository.get(ctx).enqueueLocalPartner(body).also { rememberNewPartnerFromBulstat(ctx, it) }
                    } else {
                        val r = api.createPartner(body)
                        val created = r.body()?.partner
                        // A failed call or a missing partner throws with the error body or code.
                        if (!r.isSuccessful || created == null) {
                            error(r.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "Грешка ${r.code()} при запис на клиент.")
                        }
                        created.also { rememberNewPartner(ctx, it) }
                    }
                }
            }
            // The created partner becomes the selected one.
            result.onSuccess { p ->
                selectPartner(p)
                onResult(true, "Клиентът е записан.", p)
            }.onFailure { onResult(false, it.message ?: "Грешка при запис на клиент.", null) }
        }
    }

    /** Всички редове на продажбата като редове за сторно; [onDone] получава броя и грешката. */
    fun addStornoRowsFromSale(pick: StornoCreditSalePickUi, onDone: (Int, String?) -> Unit) {
        viewModelScope.launch {
            // A failed load reports 0 rows with its message.
            val ops = runCatching {
                withContext(Dispatchers.IO) { documentOperations(pick.operationType, pick.documentNumber) }
            }.getOrElse {
                onDone(0, it.message ?: "Грешка при зареждане на продажбата.")
                return@launch
            }
            var added = 0
            var exhausted = 0
            // Rows are added in id order, counting exhausted lines separately from missing goods.
            ops.sortedWith(OperationDTOIdComparator()).forEach { op ->
                when (addStornoRowFromSaleSwipe(op.copy(fiscalDocNumber = pick.documentNumber))) {
                    -2 -> exhausted++
                    -1 -> Unit
                    else -> added++
                }
            }
            // Any added row means success; otherwise exhausted or empty is reported.
            val error = when {
                added > 0 -> null
                exhausted > 0 -> "Количеството за връщане е изчерпано."
                else -> "Няма редове за сторно в продажбата."
            }
            onDone(added, error)
        }
    }
}
