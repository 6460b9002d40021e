/*
 * Navigates to the transfer request detail route for the document number given at construction.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.navigation.NavController

internal class NavigateToTransferDetail(
    private val navController: NavController,
    private val docNum: Int
) : () -> Unit {
    override fun invoke() {
        navController.navigate("transfer_request_detail/$docNum")
    }
}
