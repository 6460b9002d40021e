package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

/**
 * Sale variant of OrderDocumentScreen; every default is passed through unchanged to it.
 */
@Composable
fun NewOperationsScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    objectId: Int = -1,
    objectName: String = "",
    userIdNm: Int = 1,
) {
    OrderDocumentScreen(
        kind = OrderDocumentKind.Sale,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = objectId,
        defaultObjectName = objectName,
        defaultUserId = userIdNm,
    )
}
