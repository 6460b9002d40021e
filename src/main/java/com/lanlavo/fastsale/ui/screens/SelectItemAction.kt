/*
 * Builds the handler run when an item is picked: the returned lambda either hands the item
 * straight to onItemSelected in selection-only mode, or loads it into the caller's form state,
 * resetting quantity, discount, lot fields, transfer note, delivery helpers and sale price by
 * flow. Nothing runs until the lambda is invoked, and it uses the itemPrice, flags and edit row
 * captured when it was built.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.ui.viewmodel.OrderRow

internal fun selectItemAction(
    selectionOnlyMode: Boolean,
    onItemSelected: (ItemDTO, Double, Double, Double, String, Int, String?, String?, String?, Double?, String?, Double, Double, Double, Double) -> Unit,
    item: ItemDTO,
    autoCloseOnSubmit: Boolean,
    onDismiss: () -> Unit,
    isPurchaseFlow: Boolean,
    isRevisionFlow: Boolean,
    isStornoCreditFlow: Boolean,
    initialEditRow: OrderRow?,
    itemPrice: Double,
    isTransferRequestFlow: Boolean,
    showSalePriceFields: Boolean,
    selectedItemState: MutableState<ItemDTO?>,
    priceState: MutableState<String>,
    quantityState: MutableState<TextFieldValue>,
    lineDiscountState: MutableState<TextFieldValue>,
    purchaseLotState: MutableState<String>,
    purchaseExpiryState: MutableState<TextFieldValue>,
    purchaseProductionState: MutableState<TextFieldValue>,
    purchaseSerialState: MutableState<String>,
    purchaseLocationState: MutableState<String>,
    lotsSupportedByConfig: Boolean,
    effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    transferRequestLineNoteState: MutableState<String>,
    tradeDiscountTextState: MutableState<String>,
    deliveryTotalTextState: MutableState<String>,
    objectPriceGroup: Int,
    salePriceTextState: MutableState<String>,
    salesMarkupTextState: MutableState<String>
): () -> Unit = run@{

    // Selection-only mode reports the item with zero amounts, quantity 1 and "NA" in the string
    // slot, and touches no form state.
    if (selectionOnlyMode) {
        onItemSelected(
            item,
            0.0,
            0.0,
            0.0,
            "NA",
            1,
            null,
            null,
            null,
            null,
            null,
            0.0,
            0.0,
            0.0,
            0.0
        )
        if (autoCloseOnSubmit) onDismiss()
        return@run
    }

    // Read before selectedItemState is overwritten, because the transfer note check below needs
    // the previous id.
    val previousItemId = selectedItemState.value?.id
    // True when the item being edited in purchase, revision or storno credit is picked again while
    // already selected; e.g. editing item 5 with 5 selected and picking 5 keeps quantity, discount
    // and lot fields.
    val preserveInitEditSnapshot =
        (isPurchaseFlow || isRevisionFlow || isStornoCreditFlow) &&
        initialEditRow != null &&
        initialEditRow.item.id == item.id &&
        selectedItemState.value?.id == item.id

    selectedItemState.value = item
    priceState.value = formatPriceCompact(itemPrice)
    if (!preserveInitEditSnapshot) {
        // Quantity becomes 1 with all text selected, so typing replaces it; the discount cursor
        // sits after its 0.
        quantityState.value = TextFieldValue("1", selection = TextRange(0, 1))
        lineDiscountState.value = TextFieldValue("0", selection = TextRange(1))

        // При выборе позиции сбрасываем поля лота/срока.
        when {
            // Purchase and revision clear lot fields; storno credit clears them only when
            // stornoManualLotFieldsForItem is true, and other flows leave them unchanged.
            isPurchaseFlow || isRevisionFlow -> {
                purchaseLotState.value = ""
                purchaseExpiryState.value = TextFieldValue("")
                purchaseProductionState.value = TextFieldValue("")
                purchaseSerialState.value = ""
                purchaseLocationState.value = ""
            }
            stornoManualLotFieldsForItem(
                isStornoCreditFlow = isStornoCreditFlow,
                lotsSupportedByConfig = lotsSupportedByConfig,
                effectiveStoreLotsByItem = effectiveStoreLotsByItem,
                itemId = item.id
            ) -> {
                purchaseLotState.value = ""
                purchaseExpiryState.value = TextFieldValue("")
                purchaseProductionState.value = TextFieldValue("")
                purchaseSerialState.value = ""
                purchaseLocationState.value = ""
            }
        }
    }
    // The note reloads only when the item changes, taking the trimmed edit-row note for the same
    // item, else blank.
    if (isTransferRequestFlow && previousItemId != item.id) {
        transferRequestLineNoteState.value =
            initialEditRow
                ?.takeIf { it.item.id == item.id }
                ?.lineNote
                ?.trim()
                .orEmpty()
    }
    if (isPurchaseFlow) {
        // Gets the same formatted price text just put into priceState.
        initDeliveryHelpers(
            tradeDiscountTextState,
            priceState,
            quantityState,
            deliveryTotalTextState,
            formatPriceCompact(itemPrice)
        )
    }
    if (showSalePriceFields) {
        val cat = catalogSalePriceForObject(objectPriceGroup, item)
        // A catalog price of zero or less leaves the sale price blank before markup is recomputed
        // from purchase and sale texts.
        salePriceTextState.value = if (cat > 0) formatPrice2(cat) else ""
        recomputeMarkupFromPrices(
            salesMarkupTextState,
            formatPriceCompact(itemPrice),
            salePriceTextState.value
        )
    } else {
        // Clears both texts so values from an earlier item do not remain.
        salePriceTextState.value = ""
        salesMarkupTextState.value = ""
    }
}
