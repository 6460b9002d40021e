/*
 * Click action that opens the order detail route for one sale document, built from its document
 * number.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.navigation.NavController
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO

internal class NavigateToOrderDetailAction(
    private val navController: NavController,
    private val doc: SaleDocumentMetaDTO,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("order_detail/${doc.documentNumber}")
    }
}
