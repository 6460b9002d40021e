/*
 * No-argument action that passes its captured item to setDescriptionPanelItem whenever it is
 * invoked.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastsale.data.model.ItemDTO


internal class ShowDescriptionAction(
    private val item: ItemDTO,
    private val descriptionPanelItem: MutableState<ItemDTO?>
) : Function0<Unit> {
    override fun invoke() {
        setDescriptionPanelItem(descriptionPanelItem, item)
    }
}
