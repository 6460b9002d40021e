package com.lanlavo.fastsale.data.model

/** Пакет за оффлайн работа: номенклатури, склад, правила, поръчки, задължения и броячи. */
data class OfflineSyncPackDTO(
    val packFormat: Boolean = false,
    val syncedAt: String? = null,
    val objectId: Int = 0,
    val sinceUtcTicks: Long = 0,
    val dataGeneration: Long = 0,
    val workMode: Int = 0,
    val numberByObject: Boolean = false,
    val acctCounters: List<OfflineAcctCounterDTO> = emptyList(),
    val items: List<ItemDTO> = emptyList(),
    val itemGroups: List<GoodsGroupDTO> = emptyList(),
    val partners: List<PartnerDTO> = emptyList(),
    val partnerGroups: List<PartnersGroupDTO> = emptyList(),
    val locations: List<LocationDTO> = emptyList(),
    val locationGroups: List<NomenclatureGroupDTO> = emptyList(),
    val users: List<UserDTO> = emptyList(),
    val userGroups: List<NomenclatureGroupDTO> = emptyList(),
    val store: List<StoreDTO> = emptyList(),
    val priceRules: List<OfflinePriceRuleDTO> = emptyList(),
    val deliveryRequests: List<OperationDTO> = emptyList(),
    val customerOrders: List<OperationDTO> = emptyList(),
    val operationsWindowDays: Int = 0,
    val baseCurrency: String = "",
    val openDebts: List<LocalOpenDebt> = emptyList()
)
