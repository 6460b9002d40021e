package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/**
 * Ред от нов документ, изпращан към Мениджъра (и пазен в оффлайн опашката като JSON списък).
 * Only the first row carries requestedAcct, the document number the client asks for, and
 * client_op_id, the key by which the server recognises a document it already holds.
 */
data class CreateOperationDTO(
    val operationType: Int = 0,
    val requestedAcct: Int? = null,
    @SerializedName("client_op_id") val clientOpId: String? = null,
    val srcDocId: Int? = null,
    val objectId: Int = 0,
    val partnerId: Int? = null,
    val partnerGroup: String? = null,
    val objectGroup: String? = null,
    val userId: Int = 0,
    val userGroup: String? = null,
    val date: String = "",
    val userRealTime: String? = null,
    val goodId: Int = 0,
    val goodName: String? = null,
    val goodBarcode1: String? = null,
    val goodBarcode2: String? = null,
    val goodBarcode3: String? = null,
    val goodCatalog1: String? = null,
    val goodCatalog2: String? = null,
    val goodCatalog3: String? = null,
    val goodsGroupCode: String? = null,
    val qtty: Double = 0.0,
    val priceIn: Double = 0.0,
    val priceOut: Double = 0.0,
    val discount: Double = 0.0,
    val lot: String = "",
    val lotId: Int? = null,
    val lotEndDate: String? = null,
    val lotProductionDate: String? = null,
    val lotSerialNo: String? = null,
    val storageLocation: String? = null,
    val note: String? = null,
    val electronicDelivery: Boolean? = null,
    val appliedRuleNames: List<String>? = null
)
