/*
 * Delegates to computePartnerSaleOpenBalance, passing a null objectId through unchanged.
 */
package com.lanlavo.fastsale.ui.viewmodel

suspend fun OrdersViewModel.loadPartnerBalanceResult(partnerId: Int, objectId: Int?): OrdersViewModel.PartnerSaleOpenBalance =
    computePartnerSaleOpenBalance(partnerId, objectId)
