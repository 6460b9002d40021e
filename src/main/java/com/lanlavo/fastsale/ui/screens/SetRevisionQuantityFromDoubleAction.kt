/*
 * Binds the quantity field state and forwards a numeric quantity, together with its item, to
 * setRevisionQuantityFromDouble.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastsale.data.model.ItemDTO

internal class SetRevisionQuantityFromDoubleAction(
    private val quantity: MutableState<TextFieldValue>,
) : (Double, ItemDTO) -> Unit {
    override fun invoke(value: Double, item: ItemDTO) {
        setRevisionQuantityFromDouble(quantity, value, item)
    }
}
