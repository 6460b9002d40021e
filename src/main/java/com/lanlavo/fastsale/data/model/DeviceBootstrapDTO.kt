package com.lanlavo.fastsale.data.model

/** Настройка на потребителя и обекта на устройството. */
data class StartupConfigDTO(
    val userId: Int = 0,
    val userName: String = "",
    val objectId: Int = 0,
    val objectName: String = "",
    val lockUsersByObject: Boolean = false,
    val allowedObjectIds: List<Int> = emptyList(),
    val numberDocumentsByObject: Boolean = false,
    val vatIncluded: Boolean = true,
    val workMode: Int = 0,
    val maxDiscountPercent: Double = 0.0,
    val allowPriceRules: Boolean = false,
    val allowEditSalePrice: Boolean = false,
    val showAvailableQuantities: Boolean = false,
    val showCostPrices: Boolean = false,
    val allowNegativeStore: Boolean = false,
    val blockedControls: List<String> = emptyList()
)

/** Изисквана версия на приложението. */
data class MobileAppBootstrapDTO(
    val requiredVersionCode: Int = 0,
    val requiredVersionName: String = ""
)

/** Данни на фирмата за заглавието на бележките. */
data class RegistrationDTO(
    val company: String? = null,
    val bulstat: String? = null,
    val taxNo: String? = null,
    val city: String? = null,
    val address: String? = null,
    val mol: String? = null,
    val phone: String? = null
)

/** Начална настройка на регистрирано устройство. */
data class DeviceBootstrapDTO(
    val valid: Boolean = false,
    val dataGeneration: Long = 0,
    val registration: RegistrationDTO? = null,
    val config: StartupConfigDTO? = null,
    val mobileApp: MobileAppBootstrapDTO? = null
)
