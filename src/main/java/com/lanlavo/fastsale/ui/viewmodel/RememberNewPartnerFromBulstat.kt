/*
 * Same path as rememberNewPartner: the Bulstat-created partner goes to the offline cache helper.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

import com.lanlavo.fastsale.data.model.PartnerDTO

fun OrdersViewModel.rememberNewPartnerFromBulstat(ctx: Context, created: PartnerDTO) {
    rememberCreatedPartnerInOfflineCache(ctx, created)
}
