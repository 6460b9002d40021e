package com.lanlavo.fastsale.ui.screens

import com.google.gson.annotations.SerializedName

/**
 * Serialized names map snake_case JSON keys; the 79 mm width default applies when built directly
 * in Kotlin.
 */
data class PrinterEntry(
    val id: String,
    val type: String,
    val name: String,
    val address: String,
    @SerializedName("paper_width_mm") val paperWidthMm: Int = 79,
    @SerializedName("esc_pos_profile") val escPosProfile: String? = null,
    @SerializedName("esc_pos_protocol") val escPosProtocol: String? = null,
    @SerializedName("esc_pos_code_page") val escPosCodePage: String? = null
) {
    /** The stored protocol, else the calibrated profile; null or blank leaves the sender's default. */
    fun resolvedProtocol(): String? = escPosProtocol?.takeIf { it.isNotBlank() } ?: escPosProfile?.takeIf { it.isNotBlank() }

    /** The stored code page; null or blank leaves the formatter's default. */
    fun resolvedCodePage(): String? = escPosCodePage?.takeIf { it.isNotBlank() }
}
