/*
 * Wraps popDocumentScreenBack as a no-argument callback that forwards the navigation controller,
 * view-model, context and back-lock state captured at construction each time it is called.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel

internal class DocumentPopBackAction(
    private val navController: NavController,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val documentBackLocked: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The lock goes as its holder, not as a snapshot.
     */
    override fun invoke() {
        popDocumentScreenBack(
            navController = navController,
            viewModel = viewModel,
            context = context,
            documentBackLocked = documentBackLocked,
        )
    }
}
