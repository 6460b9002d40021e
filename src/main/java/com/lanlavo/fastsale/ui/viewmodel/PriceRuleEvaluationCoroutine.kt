/*
 * Adds an OrdersViewModel extension for price-rule evaluation at order submit. It passes every
 * argument unchanged to evaluateLocalPriceRulesBatch and returns that batch preview response as
 * is.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewRequestDTO

/**
 * The explicit JVM name fixes this top-level function's name in bytecode.
 */
@JvmName("evaluatePriceRulesForSubmitOrdersViewModel")
internal suspend fun OrdersViewModel.evaluatePriceRulesForSubmit(
    localCtx: Context,
    state: NewOrderUiState,
    priceRuleEvalRows: List<OrderRow>,
    requests: List<PriceRulePreviewRequestDTO>,
    partnerIdForRules: Int,
    objectIdForRules: Int,
): PriceRulePreviewBatchResponseDTO = evaluateLocalPriceRulesBatch(
    localCtx,
    state,
    priceRuleEvalRows,
    requests,
    partnerIdForRules,
    objectIdForRules,
)
