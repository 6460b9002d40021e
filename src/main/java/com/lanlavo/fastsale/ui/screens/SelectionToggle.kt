/*
 * A checkbox callback that adds or removes one key pair in a shared selection state.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

private class SelectionToggle(
    private val received: Boolean,
    private val key: Pair<Int, Int>,
    private val selectedKeys: MutableState<Set<Pair<Int, Int>>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Received entries ignore the toggle, so the selection set keeps its current contents.
        if (received) return
        selectedKeys.value = if (checked) selectedKeys.value + key else selectedKeys.value - key
    }
}
