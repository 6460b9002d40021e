/*
 * Describes one document row as the price-rule preview receives it, and the batch that carries
 * several such rows. The field names match those of the same data in CreateOperationDTO, such as
 * the groups, barcodes, catalog codes and lot end date.
 */
package com.lanlavo.fastsale.data.model

/** Ред за предварителен изчисление на ценовите правила. */
data class PriceRulePreviewRequestDTO(
    val operationType: Int = 0,
    val goodId: Int = 0,
    val partnerId: Int = 0,
    val partnerGroup: String? = null,
    val objectGroup: String? = null,
    val objectId: Int = 0,
    val date: String = "",
    val priceOut: Double = 0.0,
    val priceIn: Double = 0.0,
    val discount: Double = 0.0,
    val qtty: Double = 0.0,
    val goodsGroupCode: String? = null,
    val userId: Int = 0,
    val userGroup: String? = null,
    val goodBarcode1: String? = null,
    val goodBarcode2: String? = null,
    val goodBarcode3: String? = null,
    val goodCatalog1: String? = null,
    val goodCatalog2: String? = null,
    val goodCatalog3: String? = null,
    val goodName: String? = null,
    val lotEndDate: String? = null
)

/**
 * Sends several rows to previewPriceRuleBatch in one request. The answer comes back as a single
 * PriceRulePreviewBatchResponseDTO.
 */
data class PriceRulePreviewBatchRequestDTO(
    val rows: List<PriceRulePreviewRequestDTO> = emptyList()
)
