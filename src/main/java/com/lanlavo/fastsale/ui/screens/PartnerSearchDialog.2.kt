/*
 * Two private composables build parts of a partner search dialog: a header row with the title and
 * an optional "+" button, and a content block that puts the inner body inside a
 * keyboard-dismissing wrapper. The header's button writes MutableState values that the caller owns
 * and observes. The content function keeps no state of its own and only passes its parameters on,
 * in a different order, to partnerSearchDialogLambda57Inner.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanlavo.fastsale.ui.components.DismissKeyboardOutsideInputFields

// Title row of the dialog; the add button shows only when no preset selection was passed in.
@Composable
private fun PartnerSearchDialogHeader(
    title: String,
    showAddNew: Boolean,
    preselected: Set<String>?,
    showKeyboard: () -> Unit,
    isDialogVisible: MutableState<Boolean>,
    source: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is added after a fixed prefix, so an empty title shows only the prefix.
        Text("Избери $title")
        if (showAddNew && preselected == null) {
            // The keyboard is shown first, then the visibility flag is set and source is cleared
            // to null; because both are shared state, every composable that reads them recomposes.
            TextButton(onClick = {
                showKeyboard()
                isDialogVisible.value = true
                source.value = null
            }) { Text("+") }
        }
    }
}

/**
 * focusManager and keyboardController each go to two places: the wrapper and the inner body.
 */
@Composable
private fun PartnerSearchDialogContent(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    label: String,
    onFindByName: () -> Unit,
    enabled: Boolean,
    onFindByLocation: () -> Unit,
    hasGotLocationOnce: Boolean,
    hasBatterySaverOn: Boolean,
    hasLocationManager: FocusRequester,
    hasContactsPermission: String,
    hasLocationPermission: (String) -> Unit,
    manualPhone: List<String>,
    query: String,
    hasLocationHistory: Context,
    hasContactsHistory: String,
    onQueryChange: (String) -> Unit,
    hasPermissionContact: MutableState<String>,
    hasLocation: String,
    onPhoneChangeChange: (String) -> Unit,
    locationPartners: MutableState<Set<String>>,
    shouldShowAddDialog: MutableState<Boolean>,
    inputValue: String,
) {
    // keyboardController may be null and is passed to the wrapper unchanged.
    DismissKeyboardOutsideInputFields(
        focusManager,
        keyboardController,
    ) {
        // The arguments are positional and several share a type (String, Boolean), so a swapped
        // pair still compiles; the order must match the inner function's parameter list exactly.
        partnerSearchDialogLambda57Inner(
            label,
            onFindByName,
            enabled,
            onFindByLocation,
            hasGotLocationOnce,
            hasBatterySaverOn,
            hasLocationManager,
            hasContactsPermission,
            hasLocationPermission,
            manualPhone,
            query,
            focusManager,
            keyboardController,
            hasLocationHistory,
            hasContactsHistory,
            onQueryChange,
            hasPermissionContact,
            hasLocation,
            onPhoneChangeChange,
            locationPartners,
            shouldShowAddDialog,
            inputValue
        )
    }
}
