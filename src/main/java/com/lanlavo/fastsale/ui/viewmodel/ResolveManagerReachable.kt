/*
 * Decides whether the manager counts as reachable for this call.
 */
package com.lanlavo.fastsale.ui.viewmodel

import android.content.Context

internal suspend fun resolveManagerReachable(
    model: OrdersViewModel,
    ctx: Context,
    explicitOffline: Boolean
): Boolean =
    if (explicitOffline) false else model.isManagerReachableCached(ctx)
