package com.lanlavo.fastsale.ui.screens

import com.google.gson.annotations.SerializedName

/**
 * Serialized names map snake_case JSON keys; the 79 mm width default applies when built directly
 * in Kotlin.
 */
private data class PrinterEntry(
    val id: String,
    val type: String,
    val name: String,
    val address: String,
    @SerializedName("paper_width_mm") val paperWidthMm: Int = 79,
    @SerializedName("esc_pos_profile") val escPosProfile: String? = null,
    @SerializedName("esc_pos_protocol") val escPosProtocol: String? = null,
    @SerializedName("esc_pos_code_page") val escPosCodePage: String? = null
)
