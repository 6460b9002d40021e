/*
 * Opens the shared order document screen in transfer-request mode, passing every other argument
 * through unchanged.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Экран заявки на перемещение. Логика общая с [OrderDocumentScreen].
 */
@Composable
fun TransferRequestOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    objectId: Int = -1,
    objectName: String = "",
    userIdNm: Int = 1,
) {
    val kind = OrderDocumentKind.TransferRequest
    // Arguments are positional, so they must match OrderDocumentScreen's parameter order; defaults
    // such as objectId -1 pass through as given.
    OrderDocumentScreen(
        kind,
        navController,
        viewModel,
        objectId,
        objectName,
        userIdNm,
    )
}
