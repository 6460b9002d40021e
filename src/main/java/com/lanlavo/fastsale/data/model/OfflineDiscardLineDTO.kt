package com.lanlavo.fastsale.data.model

import com.google.gson.annotations.SerializedName

/** Строка отброшенного чека. */
data class OfflineDiscardLineDTO(
    @SerializedName("good_id")       val goodId: Int = 0,
    @SerializedName("good_name")     val goodName: String? = null,
    @SerializedName("barcode")       val barcode: String? = null,
    @SerializedName("catalog")       val catalog: String? = null,
    @SerializedName("quantity")      val qtty: Double = 0.0,
    @SerializedName("price_in")      val priceIn: Double? = null,
    @SerializedName("price_out")     val priceOut: Double? = null,
    @SerializedName("discount")      val discount: Double? = null,
    @SerializedName("lot")           val lot: String? = null,
    @SerializedName("lot_id")        val lotId: Int? = null,
    @SerializedName("lot_end_date")  val lotEndDate: String? = null,
    @SerializedName("lot_serial_no") val lotSerialNo: String? = null,
    @SerializedName("note")          val note: String? = null,
)
