/*
 * Adds an OrdersViewModel extension that evaluates price rules from a given Context. It passes
 * every argument unchanged to evaluateLocalPriceRulesBatch and returns that batch preview
 * response.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context
import com.lanlavo.fastsale.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.fastsale.data.model.PriceRulePreviewRequestDTO

/**
 * The explicit JVM name fixes this top-level function's name in bytecode.
 */
@JvmName("evaluatePriceRulesFromContextOrdersViewModel")
internal suspend fun OrdersViewModel.evaluatePriceRulesFromContext(
    ctx: Context,
    state: NewOrderUiState,
    priceRuleEvalRows: List<OrderRow>,
    requests: List<PriceRulePreviewRequestDTO>,
    partnerIdForRules: Int,
    objectIdForRules: Int,
): PriceRulePreviewBatchResponseDTO = evaluateLocalPriceRulesBatch(
    ctx,
    state,
    priceRuleEvalRows,
    requests,
    partnerIdForRules,
    objectIdForRules,
)
