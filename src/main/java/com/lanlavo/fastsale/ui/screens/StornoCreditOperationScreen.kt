/*
 * Shows OrderDocumentScreen with kind StornoCredit, passing on this screen's arguments.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

@Composable
fun StornoCreditOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    objectId: Int = -1,
    objectName: String = "",
    userIdNm: Int = 1,
) {
    // objectId, objectName and userIdNm become the document's defaults. With no arguments,
    // objectId is -1 and the user id is 1.
    OrderDocumentScreen(
        kind = OrderDocumentKind.StornoCredit,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = objectId,
        defaultObjectName = objectName,
        defaultUserId = userIdNm,
    )
}
