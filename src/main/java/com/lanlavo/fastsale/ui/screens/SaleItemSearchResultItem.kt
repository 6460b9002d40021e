package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi

internal class SaleItemSearchResultItem(
    private val items: List<StornoCreditSalePickUi>,
    private val viewModel: OrdersViewModel,
    private val navController: NavController,
    private val selectedPartner: MutableState<PartnerDTO?>,
    private val searchMeta: MutableState<List<SaleDocumentMetaDTO>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            val ui = items[index]
            SaleItemSearchResultCard(
                sale = ui,
                onClick = remember(viewModel, navController, ui) {
                    onClick@{
                        // Without a selected partner there is no detail context to open
                        val p = selectedPartner.value ?: return@onClick
                        // Seeded before navigating, so the context is set before the detail route
                        // opens.
                        viewModel.seedSaleItemSearchDetailContext(p, searchMeta.value)
                        navController.navigate("order_detail/${ui.documentNumber}")
                    }
                },
            )
        }
    }
}
