/*
 * Adapts a favorite-add request into a no-argument action that hands the captured item to
 * onAddFavorite, together with a result callback bound to the shared added-message state.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState

import com.lanlavo.fastsale.data.model.ItemDTO

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

internal class AddFavoriteAction(
    private val onAddFavorite: Function2<ItemDTO, Function2<Boolean, String, Unit>, Unit>,
    private val item: ItemDTO,
    private val addedMessage: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        onAddFavorite.invoke(
            item,
            AddedMessageCallback(addedMessage)
        )
    }
}
