package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavController

internal class SettingsBackAction(
    private val onRootSettingsBack: () -> Unit,
    private val navController: NavController,
    private val lastSettingsBackAtDelegate: MutableLongState
) : () -> Unit {
    /**
     * Turns handleSettingsBack into a no-argument callback with its three inputs bound.
     */
    override fun invoke() {
        handleSettingsBack(onRootSettingsBack, navController, lastSettingsBackAtDelegate)
    }
}
