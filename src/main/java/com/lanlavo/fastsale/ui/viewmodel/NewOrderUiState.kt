package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.LocationDTO
import com.lanlavo.fastsale.data.model.NomenclatureGroupDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.data.model.UserDTO
import com.lanlavo.fastsale.util.StornoFiscalBonFormData

/** Състояние на документа в процес на въвеждане и на заредената номенклатура. */
data class NewOrderUiState(
    val isLoading: Boolean = false,
    /** Каталогът се зарежда във фонов режим. */
    val isCatalogLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val qrScanPending: Boolean = false,
    val error: String? = null,
    val items: List<ItemDTO> = emptyList(),
    val itemGroups: List<GoodsGroupDTO> = emptyList(),
    val partners: List<PartnerDTO> = emptyList(),
    val partnerGroups: List<PartnersGroupDTO> = emptyList(),
    val locations: List<LocationDTO> = emptyList(),
    val locationGroups: List<NomenclatureGroupDTO> = emptyList(),
    val users: List<UserDTO> = emptyList(),
    val userGroups: List<NomenclatureGroupDTO> = emptyList(),
    /** Наличност по стока в избрания обект. */
    val storeItems: Map<Int, Double> = emptyMap(),
    /** Партиди по стока в избрания обект. */
    val storeLotsByItem: Map<Int, List<StoreDTO>> = emptyMap(),
    val canCreatePartner: Boolean = true,
    val selectedPartner: PartnerDTO? = null,
    val selectedLocation: LocationDTO? = null,
    /** Целеви обект при трансфер. */
    val transferDestinationLocation: LocationDTO? = null,
    val rows: List<OrderRow> = emptyList(),
    val note: String = "",
    /** Номерът на последния записан документ. */
    val submittedDocumentNumber: Int? = null,
    /** Сумата на записания документ, след ценовите правила. */
    val submittedDocumentTotal: Double? = null,
    val documentDiscountPercent: Double = 0.0,
    /** Маркери на стоките за избрания клиент (71 = „Любими“). */
    val partnerItemMarkers: Map<Int, Int> = emptyMap(),
    val partnerItemQuantities: Map<Int, Double> = emptyMap(),
    /** Заявени количества по стока при сравнение със заявка. */
    val requestComparisonQtyByGoodId: Map<Int, Double> = emptyMap(),
    /** Продажби, от които е заредено сторно. */
    val linkedStornoSourceDocumentNumbers: List<Int> = emptyList(),
    val stornoSourceSaleOperationType: Int? = null,
    val stornoFiscalBonForm: StornoFiscalBonFormData? = null,
    val currentUserId: Int = 1,
    val currentUserLevel: Int = 0,
    val allowPriceRules: Boolean = false,
    val allowEditSalePrice: Boolean = false,
    val showAvailableQuantities: Boolean = false,
    val showCostPrices: Boolean = false,
    val maxDiscountPercent: Double = 100.0,
    val vatIncluded: Boolean = true,
    val workMode: Int = 0,
    val allowNegativeStore: Boolean = false,
)
