/*
 * Stores a newly created partner in the offline cache through the shared helper.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.model.PartnerDTO

fun OrdersViewModel.rememberNewPartner(ctx: Context, created: PartnerDTO) {
    rememberCreatedPartnerInOfflineCache(ctx, created)
}
