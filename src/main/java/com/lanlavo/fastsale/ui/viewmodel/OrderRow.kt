package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.ItemDTO

/** Ред на документ: стока, количество, цена и отстъпка, по избор партида. */
data class OrderRow(
    val item: ItemDTO,
    val quantity: Double,
    /** Единична цена преди отстъпката на реда. */
    val price: Double,
    val discountPercent: Double = 0.0,
    /** Бележка към реда (напр. при заявка за трансфер). */
    val lineNote: String? = null,
    val lotId: Int? = null,
    val lot: String? = null,
    val lotEndDate: String? = null,
    /** Доставка: дата на производство, сериен номер и място на партидата. */
    val lotProductionDate: String? = null,
    val lotSerialNo: String? = null,
    val storageLocation: String? = null,
    /** Доставка: новата продажна цена на стоката (за ценовата група на обекта). */
    val salePrice: Double? = null,
    /** Партидите са разпределени автоматично (сторно от продажба). */
    val autoAllocated: Boolean = false,
    /** Редът е отделен (карантина) и не се записва. */
    val quarantine: Boolean = false,
    /** Продажба, от която идва редът на сторно. */
    val srcDocId: Int? = null,
)
