/*
 * Renders one row of sale-item search results as a card. When a partner is selected, a click opens
 * a dialog with two paths. The storno path has the view model prepare a storno credit and
 * navigates only when it reports ready. The details path seeds the detail context, then opens the
 * order detail route.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import android.widget.Toast
import androidx.navigation.NavController

import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi

/**
 * The two MutableStates are kept by reference, so every call reads their current values rather
 * than values from construction time.
 */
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
            // The index must be inside items, or the list lookup throws.
            val ui = items[index]
            // The context is captured during composition because the error callback may run later
            // and needs it for the toast.
            val context = LocalContext.current
            // The sale found offers its detail or a storno of the item searched for.
            var choosing by remember { mutableStateOf(false) }
            // A click with no partner selected does nothing, since both dialog actions need one.
            SaleItemSearchResultCard(
                sale = ui,
                onClick = { if (selectedPartner.value != null) choosing = true },
            )
            // Reading the partner during composition means clearing it hides an open dialog.
            // Selecting a partner again reopens the dialog while choosing is still true.
            val p = selectedPartner.value
            if (choosing && p != null) {
                // Both buttons reset choosing first, so the dialog closes before the view model
                // call or navigation starts.
                AlertDialog(
                    onDismissRequest = { choosing = false },
                    title = { Text("Продажба № ${ui.documentNumber}") },
                    confirmButton = {
                        TextButton(onClick = {
                            choosing = false
                            viewModel.armStornoCreditFromSaleItemSearch(
                                ui, p,
                                onReady = { navController.navigate("new_operations/storno_credit") },
                                onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() },
                            )
                        }) { Text("Сторно") }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            choosing = false
                            viewModel.seedSaleItemSearchDetailContext(p, searchMeta.value)
                            navController.navigate("order_detail/${ui.documentNumber}")
                        }) { Text("Детайли") }
                    },
                )
            }
        }
    }
}
