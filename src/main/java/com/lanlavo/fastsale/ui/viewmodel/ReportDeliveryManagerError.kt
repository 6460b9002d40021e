/*
 * Always sends onError the same fixed message, since it takes no exception or response.
 */
package com.lanlavo.fastsale.ui.viewmodel

internal fun reportDeliveryManagerError(onError: (String) -> Unit) {
    onError("Няма връзка с Мениджъра. Заявките за доставка се зареждат директно от Manager.")
}
