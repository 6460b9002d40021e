package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.local.offline.OfflineRepository

/** Локална сума неплатени документи за правила за цени. */
internal suspend fun localUnpaidSumForPriceRules(
    gateCtx: Context,
    partnerIdForRules: Int,
    objectIdForRules: Int,
): Double = OfflineRepository.get(gateCtx).unpaidDocumentsSumForPriceRules(partnerIdForRules, objectIdForRules)
