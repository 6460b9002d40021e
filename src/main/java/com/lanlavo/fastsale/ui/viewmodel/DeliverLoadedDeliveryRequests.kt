/*
 * Hands the already-built delivery request list to the onLoaded callback unchanged.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun deliverLoadedDeliveryRequests(
    onLoaded: (List<DeliveryRequestDocUi>) -> Unit,
    ui: List<DeliveryRequestDocUi>,
) {
    onLoaded(ui)
}
