package com.lanlavo.fastsale.data.model

/**
 * Стока от каталога на Мениджъра; локално създадените имат отрицателен id.
 * sale* are the catalog sale prices of the price groups, price* the purchase side.
 */
data class ItemDTO(
    val id: Int = 0,
    val code: String? = null,
    val barcode: String? = null,
    val barcode2: String? = null,
    val barcode3: String? = null,
    val catalog1: String? = null,
    val name: String = "",
    val nameAtLang: String? = null,
    val description: String? = null,
    val measure: String? = null,
    val valueCreate: Double = 0.0,
    val valueUpdate: Double = 0.0,
    val price: Double = 0.0,
    val priceAtLang: Double = 0.0,
    val priceVip: Double = 0.0,
    val priceOpt: Double = 0.0,
    val sum: Double = 0.0,
    val sale: Double = 0.0,
    val saleAtLang: Double = 0.0,
    val saleVip: Double = 0.0,
    val saleOpt: Double = 0.0,
    val priceIn: Double? = null,
    val priceOut: Double? = null,
    val lastDeliveryPriceIn: Double? = null,
    val vatGroup: String? = null,
    val vatRatePercent: Double? = null,
    val groupId: Int? = null,
    val deleted: Boolean = false,
    val group: String? = null,
    val labels: String? = null
) {
    /**
     * Catalog sale price for an object's price group: 1 wholesale, 3 VIP, 4 the second-language
     * list, any other group retail. A group without a price falls back to priceOut.
     */
    fun catalogSalePriceForObjectPriceGroup(objectPriceGroup: Int): Double {
        val byGroup = when (objectPriceGroup) {
            1 -> saleOpt
            3 -> saleVip
            4 -> saleAtLang
            else -> sale
        }
        return if (byGroup > 0.0) byGroup else priceOut ?: 0.0
    }
}
