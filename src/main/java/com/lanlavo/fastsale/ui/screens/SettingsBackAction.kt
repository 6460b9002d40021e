package com.lanlavo.fastsale.ui.screens

import android.os.SystemClock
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

/**
 * Back from settings: pops to the page that opened it, or on the root settings page (no page
 * below) calls onRootSettingsBack. A second press within 500 ms is dropped, so a double tap
 * cannot leave two pages.
 */
internal fun handleSettingsBack(
    onRootSettingsBack: () -> Unit,
    navController: NavController,
    lastSettingsBackAt: MutableLongState,
) {
    val now = SystemClock.elapsedRealtime()
    val last = lastSettingsBackAt.longValue
    if (last != 0L && now - last < 500L) return
    lastSettingsBackAt.longValue = now
    if (navController.previousBackStackEntry != null) navController.popBackStack() else onRootSettingsBack()
}
