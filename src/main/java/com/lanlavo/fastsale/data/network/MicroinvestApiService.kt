/*
 * Declares every call the app makes to the Manager as a Retrofit suspend function, grouped by
 * device setup, nomenclatures, price rules, documents, payments and offline sync. Each call
 * returns a Retrofit Response, so an HTTP error arrives as a response with an unsuccessful status,
 * not as an exception, and callers must check it before reading the body. Read calls return DTOs
 * or DTO lists. Write calls send a request DTO and mostly return Unit, so only their status
 * matters. createOperation and getLastFiscalUnp return a raw ResponseBody that the caller must
 * parse itself.
 */
package com.lanlavo.fastsale.data.network

import com.lanlavo.fastsale.data.model.ApplicationLogInsertRequestDTO
import com.lanlavo.fastsale.data.model.BarcodeSuggestResponseDTO
import com.lanlavo.fastsale.data.model.BaseCurrencyDTO
import com.lanlavo.fastsale.data.model.CanCreatePartnerDTO
import com.lanlavo.fastsale.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastsale.data.model.CreateCreditNoteResponseDTO
import com.lanlavo.fastsale.data.model.CreateDeliveryInvoiceReceiptRequestDTO
import com.lanlavo.fastsale.data.model.CreateGoodRequestDTO
import com.lanlavo.fastsale.data.model.CreateGoodResponseDTO
import com.lanlavo.fastsale.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastsale.data.model.CreateOperationDTO
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.CreatePartnerResponseDTO
import com.lanlavo.fastsale.data.model.DeviceBootstrapDTO
import com.lanlavo.fastsale.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.LocalOpenDebt
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.MeasureOptionDTO
import com.lanlavo.fastsale.data.model.MobileSyncLogRequestDTO
import com.lanlavo.fastsale.data.model.NextGoodsCodeDTO
import com.lanlavo.fastsale.data.model.NomenclatureGroupDTO
import com.lanlavo.fastsale.data.model.OfflineAcctCountersResponseDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupRequestDTO
import com.lanlavo.fastsale.data.model.OfflineDeviceBackupStatusDTO
import com.lanlavo.fastsale.data.model.OfflineDiscardLogRequestDTO
import com.lanlavo.fastsale.data.model.OfflineSyncPackDTO
import com.lanlavo.fastsale.data.model.OperationDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastsale.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastsale.data.model.PartnerLookupResponseDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.PaymentDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.fastsale.data.model.PriceRulesActiveCacheDTO
import com.lanlavo.fastsale.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.data.model.SwitchDeviceUserRequestDTO
import com.lanlavo.fastsale.data.model.SwitchDeviceUserResponseDTO
import com.lanlavo.fastsale.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastsale.data.model.UserDTO
import com.lanlavo.fastsale.data.model.UserForObjectDTO
import com.lanlavo.fastsale.data.model.VatGroupDTO
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Заявките към Мениджъра. Данните минават през api/proxy/, настройката на устройството през
 * api/bootstrap/ и api/mobile-app/; на тези пътища RetrofitClient добавя X-Device-Id,
 * X-Device-Token и X-Object-Id.
 */
interface MicroinvestApiService {

    // --- устройство ---

    @GET("api/bootstrap/{deviceId}")
    suspend fun getBootstrap(@Path("deviceId") deviceId: String): Response<DeviceBootstrapDTO>

    /**
     * Fetches the users that may be chosen for the given object_id, each with id, code and name.
     */
    @GET("api/mobile-app/users-for-object")
    suspend fun getUsersForObject(@Query("object_id") objectId: Int): Response<List<UserForObjectDTO>>

    /**
     * The outcome comes both from the HTTP status and from the body's valid flag. When valid is
     * false, message or error carry the reason; when it is true, config holds the new
     * StartupConfigDTO.
     */
    @POST("api/mobile-app/switch-user")
    suspend fun switchDeviceUser(@Body request: SwitchDeviceUserRequestDTO): Response<SwitchDeviceUserResponseDTO>

    // --- номенклатури ---

    @GET("api/proxy/items")
    suspend fun getItems(@Query("limit") limit: Int = 20000): Response<List<ItemDTO>>

    /**
     * Returns a flat list of groups; a tree can only be built from each group's parentCode.
     */
    @GET("api/proxy/items-groups")
    suspend fun getItemsGroups(): Response<List<GoodsGroupDTO>>

    /**
     * Looks images up by the item's code, not by its id, and returns one string per image.
     */
    @GET("api/proxy/items/images")
    suspend fun getItemImages(@Query("code") code: String): Response<List<String>>

    /**
     * Gets the next free code for a new good as a single NextGoodsCodeDTO.
     */
    @GET("api/proxy/goods/next-code")
    suspend fun getNextGoodsCode(): Response<NextGoodsCodeDTO>

    /**
     * Checks a barcode before a good is created. found, id, suggestedName and suggestedDeleted
     * describe a match, and message carries the server's text.
     */
    @GET("api/proxy/goods/suggest-barcode")
    suspend fun suggestBarcode(@Query("barcode") barcode: String): Response<BarcodeSuggestResponseDTO>

    /**
     * The created good comes back in item, which is nullable, so callers must test it even after a
     * successful status.
     */
    @POST("api/proxy/goods")
    suspend fun createGood(@Body request: CreateGoodRequestDTO): Response<CreateGoodResponseDTO>

    /**
     * Sets the sale price of one item for one price group. PendingOfflineSalePriceUpdateDTO holds
     * the same three fields for a price entered while offline.
     */
    @POST("api/proxy/goods/sale-price")
    suspend fun updateItemSalePrice(@Body request: UpdateSalePriceRequestDTO): Response<Unit>

    /**
     * Lists VAT groups with their rates; the ids are the values CreateGoodRequestDTO.vatGroupId
     * takes.
     */
    @GET("api/proxy/vat-groups")
    suspend fun getVatGroups(): Response<List<VatGroupDTO>>

    /**
     * Lists the measure names available for a new good.
     */
    @GET("api/proxy/measures")
    suspend fun getMeasures(): Response<List<MeasureOptionDTO>>

    /**
     * Sends limit 50000 unless the caller passes another value, and fetches everything as one list
     * with no paging parameter.
     */
    @GET("api/proxy/partners")
    suspend fun getPartners(@Query("limit") limit: Int = 50000): Response<List<PartnerDTO>>

    /**
     * Lists partner groups, with a default limit of 5000.
     */
    @GET("api/proxy/partners-groups")
    suspend fun getPartnersGroups(@Query("limit") limit: Int = 5000): Response<List<PartnersGroupDTO>>

    /**
     * Asks per user_id. CanCreatePartnerDTO defaults to true, so a body without the field reads as
     * allowed.
     */
    @GET("api/proxy/partners/can-create")
    suspend fun getCanCreatePartner(@Query("user_id") userId: Int): Response<CanCreatePartnerDTO>

    /**
     * The created partner comes back in partner, which is nullable and must be checked.
     */
    @POST("api/proxy/partners")
    suspend fun createPartner(@Body request: CreatePartnerRequestDTO): Response<CreatePartnerResponseDTO>

    /**
     * Looks up a company by one query string. ok reports the call, found tells whether a company
     * matched, and lookup holds its data.
     */
    @POST("api/proxy/partners/lookup")
    suspend fun lookupPartner(@Body request: PartnerLookupRequestDTO): Response<PartnerLookupResponseDTO>

    /**
     * Returns the marker rows for one partner. toPartnerItemMarkerMaps turns them into maps keyed
     * by good id, where a later row for the same good overwrites an earlier one.
     */
    @GET("api/proxy/partners/item-markers")
    suspend fun getPartnerItemMarkers(@Query("partner_id") partnerId: Int): Response<List<PartnerItemMarkerDTO>>

    /**
     * Lists objects with their priceGroup, the value ItemDTO.catalogSalePriceForObjectPriceGroup
     * takes; for example, 3 selects saleVip.
     */
    @GET("api/proxy/locations")
    suspend fun getLocations(): Response<List<LocationDTO>>

    /**
     * Object groups come as NomenclatureGroupDTO, the same type used for user groups.
     */
    @GET("api/proxy/locations-groups")
    suspend fun getLocationGroups(): Response<List<NomenclatureGroupDTO>>

    /**
     * Users as id and name, the same type that OfflineSyncPackDTO.users holds.
     */
    @GET("api/proxy/users")
    suspend fun getUsers(): Response<List<UserDTO>>

    /**
     * User groups in the same shape as the object groups.
     */
    @GET("api/proxy/users-groups")
    suspend fun getUserGroups(): Response<List<NomenclatureGroupDTO>>

    /**
     * StoreDTO rows are kept per lot, so one good can fill several rows, and both quantity and
     * price are nullable.
     */
    @GET("api/proxy/store")
    suspend fun getStore(
        @Query("object_id") objectId: Int,
        @Query("limit") limit: Int = 50000
    ): Response<List<StoreDTO>>

    /**
     * currency is nullable, while OfflineSyncPackDTO carries baseCurrency as a non-null string.
     */
    @GET("api/proxy/currency")
    suspend fun getBaseCurrency(): Response<BaseCurrencyDTO>

    /**
     * Adds a good to a partner's favourites. Only the status matters, since the body is Unit.
     */
    @POST("api/proxy/favorites/add")
    suspend fun addFavoriteItem(@Body request: FavoriteItemRequestDTO): Response<Unit>

    /**
     * Takes the same FavoriteItemRequestDTO fields as addFavoriteItem, but removes the favourite.
     */
    @POST("api/proxy/favorites/remove")
    suspend fun removeFavoriteItem(@Body request: FavoriteItemRequestDTO): Response<Unit>

    // --- ценови правила ---

    @GET("api/proxy/price-rules/active")
    suspend fun getActivePriceRules(): Response<PriceRulesActiveCacheDTO>

    /**
     * One round trip covers all the given rows. The results list and the optional stopMessage come
     * back together.
     */
    @POST("api/proxy/price-rules/preview-batch")
    suspend fun previewPriceRuleBatch(@Body request: PriceRulePreviewBatchRequestDTO): Response<PriceRulePreviewBatchResponseDTO>

    // --- документи ---

    /** Редове на операции; без филтър по номер — за периода [from, to) на обекта. */
    @GET("api/proxy/operations")
    suspend fun getOperations(
        @Query("operation_type") type: Int? = null,
        @Query("document_number") tradeDocument: Int? = null,
        @Query("object_id") objectId: Int? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("page_size") pageSize: Int = 5000
    ): Response<List<OperationDTO>>

    /** Записва един документ (редовете му); отговорът носи acct / document_number. */
    @POST("api/proxy/operations")
    suspend fun createOperation(@Body rows: List<CreateOperationDTO>): Response<ResponseBody>

    /**
     * user_id, from and to may be null; Retrofit then leaves those query parameters out, while
     * document_type_code is always sent.
     */
    @GET("api/proxy/sale-documents-meta")
    suspend fun getSaleDocumentsMeta(
        @Query("object_id") objectId: Int,
        @Query("user_id") userId: Int?,
        @Query("from") from: String?,
        @Query("to") to: String?,
        @Query("document_type_code") document_type_code: String
    ): Response<List<SaleDocumentMetaDTO>>

    /**
     * Issues an invoice over the listed documents and reads only the status.
     * OfflineInvoiceOutboxPayload keeps such a request together with its reserved number.
     */
    @POST("api/proxy/invoices")
    suspend fun createInvoice(@Body request: CreateInvoiceRequestDTO): Response<Unit>

    /**
     * Unlike createInvoice, returns the assigned number as credit_note_number, which is nullable.
     */
    @POST("api/proxy/credit-notes")
    suspend fun createCreditNote(@Body request: CreateCreditNoteRequestDTO): Response<CreateCreditNoteResponseDTO>

    /**
     * Records a supplier invoice against one or more deliveries; no body is read back.
     */
    @POST("api/proxy/delivery-invoices")
    suspend fun receiveDeliveryInvoice(@Body request: CreateDeliveryInvoiceReceiptRequestDTO): Response<Unit>

    /**
     * Attaches fiscal receipt data to the document given by operationType and documentNumber; no
     * body is read back.
     */
    @POST("api/proxy/ecr-receipts")
    suspend fun recordEcrReceipt(@Body request: RecordEcrReceiptRequestDTO): Response<Unit>

    /** Последният УНП на потребителя за фискалното устройство: {"unp": "..."}. */
    @GET("api/proxy/ecr-receipts/last-unp")
    suspend fun getLastFiscalUnp(@Query("user_id") userId: Int, @Query("ecr_id") ecrId: String): Response<ResponseBody>

    // --- плащания ---

    @GET("api/proxy/payments")
    suspend fun getPayments(
        @Query("operation_type") operationType: Int,
        @Query("partner_id") partnerId: Int,
        @Query("date_from") dateFrom: String,
        @Query("limit") limit: Int
    ): Response<List<PaymentDTO>>

    /**
     * Settles several documents of one partner in a single request; only the status comes back.
     */
    @POST("api/proxy/payments/settle")
    suspend fun settlePayments(@Body request: SettlePaymentsRequestDTO): Response<Unit>

    // --- офлайн синхронизация ---

    @GET("api/proxy/offline/sync-pack")
    suspend fun getOfflineSyncPack(
        @Query("object_id") objectId: Int,
        @Query("user_id") userId: Int,
        @Query("format") format: Int
    ): Response<OfflineSyncPackDTO>

    /**
     * merchant_id is nullable and is left out of the query when null. The rows use the same
     * LocalOpenDebt type as OfflineSyncPackDTO.openDebts.
     */
    @GET("api/proxy/offline/open-debts")
    suspend fun getOfflineOpenDebts(
        @Query("object_id") objectId: Int,
        @Query("merchant_id") merchantId: Int?
    ): Response<List<LocalOpenDebt>>

    /**
     * Fetches only the document-number counters and numberByObject, without the whole sync pack.
     */
    @GET("api/proxy/offline/acct-counters")
    suspend fun getOfflineAcctCounters(
        @Query("object_id") objectId: Int,
        @Query("user_id") userId: Int
    ): Response<OfflineAcctCountersResponseDTO>

    /**
     * Writes a sync entry with the sent number ranges per kind, the settled amount and the invoice
     * bounds; no body is read back.
     */
    @POST("api/proxy/offline/sync-log")
    suspend fun insertMobileSyncLog(@Body request: MobileSyncLogRequestDTO): Response<Unit>

    /**
     * Reports discarded offline data; only the status comes back.
     */
    @POST("api/proxy/offline/discard-log")
    suspend fun postOfflineDiscardLog(@Body request: OfflineDiscardLogRequestDTO): Response<Unit>

    /**
     * Adds one line to the application log, tagged with a user id and an object name.
     */
    @POST("api/proxy/application-log")
    suspend fun insertApplicationLog(@Body request: ApplicationLogInsertRequestDTO): Response<Unit>

    /**
     * Uses the same path as uploadOfflineDeviceBackup: GET reads the backup status, POST sends the
     * backup.
     */
    @GET("api/proxy/offline/device-backup")
    suspend fun getOfflineDeviceBackupStatus(): Response<OfflineDeviceBackupStatusDTO>

    /**
     * Posts the device backup to the path the status call reads; no body is read back.
     */
    @POST("api/proxy/offline/device-backup")
    suspend fun uploadOfflineDeviceBackup(@Body request: OfflineDeviceBackupRequestDTO): Response<Unit>
}
