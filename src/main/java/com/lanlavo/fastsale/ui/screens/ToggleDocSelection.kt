/*
 * Handles a checkbox change for one open document. Checking adds its key to the shared selection
 * set, unchecking removes it, and the result is written back to selectedDocsState. The selection's
 * category is taken from the first key in the set, looked up in openDocsState.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleDocSelection(
    private val d: OpenDebtDoc,
    private val scope: CoroutineScope,
    private val key: Pair<Int, Int>,
    private val selectedDocsState: MutableState<Set<Pair<Int, Int>>>,
    private val openDocsState: MutableState<List<OpenDebtDoc>>,
    private val snackbarHostState: SnackbarHostState
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        var set: Set<Pair<Int, Int>>
        set = if (checked) {
            val newCat = settlementSelectionCategory(d.operationType)
            val firstKey = selectedDocsState.value.firstOrNull()
            // If the first selected key has no match in openDocsState, selCat is null and the new
            // key is added without a category check.
            val selCat =
                firstKey?.let { fk -> openDocsState.value.firstOrNull { it.operationType == fk.first && it.documentNumber == fk.second } }
                    ?.let { settlementSelectionCategory(it.operationType) }
            // Only documents of a single category may be selected together.
            if (selCat != null && selCat != newCat) {
                scope.launch {
                    snackbarHostState.showSnackbar("Изберете документи само от един тип (продажба, доставка или сторно/КИ).")
                }
                // On a mismatch the set stays unchanged, so the later assignment writes back the
                // same value.
                selectedDocsState.value
            } else {
                selectedDocsState.value + key
            }
        } else {
            selectedDocsState.value - key
        }
        selectedDocsState.value = set
    }
}
