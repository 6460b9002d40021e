/*
 * Holds the working state of the selected-item panel in an item picker: editable form values kept
 * in Compose snapshot state, a wide set of plain context flags and maps, and callbacks the panel
 * calls back into its owner. The owner fills the form values through syncFormFields, refreshes the
 * context through syncContext, and assigns every lateinit callback before the panel reads them.
 * openStringExpressionKeypad ties a text field to an on-screen keypad session through
 * setQtyKeypadSession. The first keypad keystroke replaces the field's text, and Enter resolves an
 * expression to a number before running the submit action.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.ui.components.appendQtyKeypadChar
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import com.lanlavo.fastsale.util.parseQtyExpression
import java.util.Locale

/**
 * Состояние формы панели выбранной позиции: цена, количество, партия и т.д.,
 * а также контекст и колбэки, которыми пользуется панель.
 */
internal class ItemPickerSelectedItemPanelHost {
    /**
     * Form values from here down to showRevisionWeightCount are backed by mutableStateOf, so
     * composables that read them recompose when they change. Under the default structural-equality
     * policy, assigning an equal value does not trigger recomposition.
     */
    var price by mutableStateOf("")
    /**
     * Quantity, line discount and the two purchase date fields are TextFieldValue rather than
     * String, so the cursor and selection are kept along with the text.
     */
    var quantity by mutableStateOf(TextFieldValue(""))
    var lineDiscount by mutableStateOf(TextFieldValue(""))
    var purchaseLot by mutableStateOf("")
    var purchaseExpiry by mutableStateOf(TextFieldValue(""))
    var purchaseProduction by mutableStateOf(TextFieldValue(""))
    var purchaseSerial by mutableStateOf("")
    var purchaseLocation by mutableStateOf("")
    var salePriceText by mutableStateOf("")
    var salesMarkupText by mutableStateOf("")
    var tradeDiscountText by mutableStateOf("")
    var deliveryTotalText by mutableStateOf("")
    /**
     * Unlike the neighbouring text fields, this is a parsed number, and it starts at 0.0 until
     * syncFormFields supplies one.
     */
    var deliveryListPrice by mutableStateOf(0.0)
    /**
     * Null means no new-lot draft is pending for revision.
     */
    var pendingRevisionNewLot by mutableStateOf<RevisionNewLotDraft?>(null)
    /**
     * Null means no lot selection error is shown.
     */
    var lotSelectionError by mutableStateOf<String?>(null)
    /**
     * Null means no counted weight total has been recorded yet.
     */
    var revisionWeightCountedTotal by mutableStateOf<Double?>(null)
    var showRevisionWeightCount by mutableStateOf(false)
    /**
     * Context fields from here to lastPrices are plain vars, not snapshot state. Writing them does
     * not recompose anything by itself; they are refreshed as a batch by syncContext.
     */
    var selectedItem: ItemDTO? = null
    var isPurchaseFlow: Boolean = false
    var showCostPrices: Boolean = false
    var isManualLotPolicy: Boolean = false
    /**
     * Lot lists are keyed by item id.
     */
    var storeLotsByItem: Map<Int, List<StoreDTO>> = emptyMap()
    var isStornoCreditFlow: Boolean = false
    var isTransferRequestFlow: Boolean = false
    var relaxSaleStockListFilter: Boolean = false
    /**
     * Maps the second object's stock quantities by item id, in the same shape as storeItems.
     */
    var secondaryStoreItems: Map<Int, Double> = emptyMap()
    var primaryObjectLabel: String = ""
    var secondaryObjectLabel: String = ""
    var transferRequestLineNote: String = ""
    var singleRelabelPrintMode: Boolean = false
    var lotLabelPrintMode: Boolean = false
    var lotsSupportedByConfig: Boolean = false
    var isRevisionFlow: Boolean = false
    var initialEditRow: OrderRow? = null
    var discountFieldsEnabled: Boolean = false
    var documentDiscountPercent: Double = 0.0
    var canEditPrice: Boolean = false
    var selectedRows: List<OrderRow> = emptyList()
    var autoCloseOnSubmit: Boolean = false
    var storeItems: Map<Int, Double> = emptyMap()
    var showAvailableQuantities: Boolean = false
    var barcodeWeightCountEnabled: Boolean = false
    var preselectedItemId: Int? = null
    var showSalePriceFields: Boolean = false
    var hidePurchaseTradeAndSumFields: Boolean = false
    var productionCostReadOnly: Boolean = false
    var canEditSalePrice: Boolean = false
    var objectPriceGroup: Int = 0
    var vatIncluded: Boolean = false
    var maxLineDiscountPercent: Double = 0.0
    var effectivePriceGroup: Int = 0
    var lastPrices: Map<Int, Double> = emptyMap()

    /**
     * Optional callback, so callers must invoke it with a safe call. The panel offers no revision
     * extra-lot action when it is null.
     */
    var onAddRevisionExtraLot: (
        (ItemDTO, Double, Double, String, String, String, String, String) -> Unit
    )? = null
    /**
     * Default Enter action of openStringExpressionKeypad. It does nothing while this is null.
     */
    var invokeStickySubmit: (() -> Unit)? = null
    var setStickySubmit: (((() -> Unit)?, Boolean) -> Unit)? = null
    /**
     * When this is null, openStringExpressionKeypad only hides the soft keyboard and opens no
     * keypad.
     */
    var setQtyKeypadSession: ((QtyKeypadSession?) -> Unit)? = null
    /**
     * Both dimensions start at zero and take real values only after syncContext.
     */
    var panelMaxHeight = Dp(0f)
    var bottomBarInset = Dp(0f)

    /**
     * Accessing this before the first syncContext throws UninitializedPropertyAccessException.
     */
    lateinit var focusManager: FocusManager
    var keyboardController: SoftwareKeyboardController? = null
    /**
     * Starts as a fresh requester, but syncContext replaces it with the owner's instance. Focus
     * requests only reach the owner's field after that sync.
     */
    var focusRequester = FocusRequester()

    /**
     * Every lateinit callback below must be assigned by the owner before the panel calls it.
     * Reading one that was never set throws UninitializedPropertyAccessException.
     */
    lateinit var pushAddedToast: (String) -> Unit
    lateinit var setPrice: (String) -> Unit
    lateinit var setQuantity: (TextFieldValue) -> Unit
    lateinit var setLineDiscount: (TextFieldValue) -> Unit
    lateinit var setPurchaseLot: (String) -> Unit
    lateinit var setPurchaseExpiry: (TextFieldValue) -> Unit
    lateinit var setPurchaseProduction: (TextFieldValue) -> Unit
    lateinit var setPurchaseSerial: (String) -> Unit
    lateinit var setPurchaseLocation: (String) -> Unit
    lateinit var setSalePriceText: (String) -> Unit
    lateinit var setSalesMarkupText: (String) -> Unit
    lateinit var setTradeDiscountText: (String) -> Unit
    lateinit var setDeliveryTotalText: (String) -> Unit
    lateinit var setDeliveryListPrice: (Double) -> Unit
    lateinit var setTransferRequestLineNote: (String) -> Unit
    lateinit var setPendingRevisionNewLot: (RevisionNewLotDraft?) -> Unit
    lateinit var setLotSelectionError: (String?) -> Unit
    lateinit var setRevisionWeightCountedTotal: (Double?) -> Unit
    lateinit var setShowRevisionWeightCount: (Boolean) -> Unit
    lateinit var setShowRevisionNewLotDialog: (Boolean) -> Unit
    lateinit var setRevisionQuantityFromDouble: (Double, ItemDTO) -> Unit
    lateinit var setSelectedItem: (ItemDTO?) -> Unit
    lateinit var onDismiss: () -> Unit
    lateinit var onPreselectedScanDismissed: () -> Unit
    /**
     * onItemSelected and addItem share the same fifteen-argument signature, so the panel can route
     * a line through either one with the same values.
     */
    lateinit var onItemSelected: (
        ItemDTO, Double, Double, Double, String, Int, String, String, String, Double, String, Double, Double, Double, Double
    ) -> Unit
    lateinit var addItem: (
        ItemDTO, Double, Double, Double, String, Int, String, String, String, Double, String, Double, Double, Double, Double
    ) -> Unit
    /**
     * Pricing, formatting and lot checks are delegated to the owner through these function
     * properties rather than computed here.
     */
    lateinit var unitPriceForDocument: (ItemDTO) -> Double
    lateinit var itemHasOnlyNaStoreLots: (ItemDTO) -> Boolean
    lateinit var formatCountedQtyBadge: (ItemDTO, Double) -> String
    lateinit var formatLotEndDate: (String) -> String
    lateinit var catalogSalePriceForObject: (ItemDTO) -> Double
    /**
     * Returns null for text it cannot parse, so callers must handle the missing number.
     */
    lateinit var parseDecimalText: (String) -> Double?
    lateinit var buildRevisionNewLotDraftFromPurchaseFields: (
        Int, String, Double, String, TextFieldValue, TextFieldValue, String, String
    ) -> RevisionNewLotDraft?
    lateinit var recomputeMarkupFromPrices: (String, String) -> Unit
    /**
     * The recompute and apply callbacks update related pricing fields from a single edited text
     * value.
     */
    lateinit var recomputeSalePriceFromMarkup: (String) -> Unit
    lateinit var recomputeMarkupFromSalePrice: (String) -> Unit
    lateinit var recomputeDeliveryTotal: () -> Unit
    lateinit var applyTradeDiscount: (String) -> Unit
    lateinit var applyDeliveryTotal: (String) -> Unit
    lateinit var stornoManualLotFieldsForItem: (Int) -> Boolean
    /**
     * The form-reset and search-refocus callbacks let the owner decide what happens after a line
     * is added.
     */
    lateinit var clearPickerFormAfterAdd: () -> Unit
    lateinit var scheduleSearchFieldRefocus: () -> Unit

    /**
     * Hooks a text field to the on-screen keypad. The limits, formatter and hooks default to four
     * fraction digits, eight integer digits, compact price formatting, no after-change action and
     * the sticky submit.
     */
    fun openStringExpressionKeypad(
        getText: () -> String,
        setText: (String) -> Unit,
        allowDecimal: Boolean = true,
        maxFractionDigits: Int = 4,
        maxIntegerDigits: Int = 8,
        formatResolved: (Double) -> String = { formatPriceCompact(it) },
        onAfterChange: () -> Unit = {},
        onEnter: () -> Unit = { invokeStickySubmit?.invoke() }
    ) {
        // The soft keyboard is hidden so it does not cover the panel while the keypad is in use.
        keyboardController?.hide()
        // Первый ввод с кейпада заменяет текущий текст, а не дописывает к нему.
        var expressionFirstEdit = true
        // The first call returns an empty string and clears the flag. Every later call returns the
        // live text through getText.
        fun workingText(): String {
            if (expressionFirstEdit) {
                expressionFirstEdit = false
                return ""
            }
            return getText()
        }
        // The session's lambdas capture expressionFirstEdit, so each opened session tracks its own
        // first edit. Reopening the keypad starts again with replace-on-first-key.
        setQtyKeypadSession?.invoke(
            QtyKeypadSession(
                allowDecimal = allowDecimal,
                onAppendChar = { ch ->
                    val cur = workingText()
                    appendQtyKeypadChar(
                        cur, ch, allowDecimal,
                        maxIntegerDigits = maxIntegerDigits,
                        maxFractionDigits = maxFractionDigits
                    )?.let {
                        // Text changes only when appendQtyKeypadChar returns non-null. The flag is
                        // already cleared by workingText even when the character is rejected, so
                        // the next key appends to the old text.
                        setText(it)
                        onAfterChange()
                    }
                },
                onBackspace = {
                    if (expressionFirstEdit) {
                        // Backspace as the first keystroke clears the whole field instead of
                        // removing one character. For example, "12.5" becomes "".
                        expressionFirstEdit = false
                        setText("")
                    } else {
                        // After the first edit, Backspace drops one character, and dropLast on an
                        // empty string leaves it empty.
                        setText(getText().dropLast(1))
                    }
                    onAfterChange()
                },
                onEnter = {
                    parseQtyExpression(getText())?.let { setText(formatResolved(it)) }
                    onEnter()
                }
            )
        )
    }

    /** Переносит значения полей формы в состояние панели. */
    fun syncFormFields(
        price: String,
        quantity: TextFieldValue,
        lineDiscount: TextFieldValue,
        purchaseLot: String,
        purchaseExpiry: TextFieldValue,
        purchaseProduction: TextFieldValue,
        purchaseSerial: String,
        purchaseLocation: String,
        salePriceText: String,
        salesMarkupText: String,
        tradeDiscountText: String,
        deliveryTotalText: String,
        deliveryListPrice: Double,
        pendingRevisionNewLot: RevisionNewLotDraft?,
        lotSelectionError: String?,
        revisionWeightCountedTotal: Double?,
        showRevisionWeightCount: Boolean,
        transferRequestLineNote: String = ""
    ) {
        // Copies each form value into snapshot state. Values equal to the current ones cause no
        // recomposition.
        this.price = price
        this.quantity = quantity
        this.lineDiscount = lineDiscount
        this.purchaseLot = purchaseLot
        this.purchaseExpiry = purchaseExpiry
        this.purchaseProduction = purchaseProduction
        this.purchaseSerial = purchaseSerial
        this.purchaseLocation = purchaseLocation
        this.salePriceText = salePriceText
        this.salesMarkupText = salesMarkupText
        this.tradeDiscountText = tradeDiscountText
        this.deliveryTotalText = deliveryTotalText
        this.deliveryListPrice = deliveryListPrice
        this.pendingRevisionNewLot = pendingRevisionNewLot
        this.lotSelectionError = lotSelectionError
        this.revisionWeightCountedTotal = revisionWeightCountedTotal
        this.showRevisionWeightCount = showRevisionWeightCount
        // transferRequestLineNote defaults to "", so a caller that omits it clears any note
        // already stored.
        this.transferRequestLineNote = transferRequestLineNote
    }

    /** Обновляет контекст панели. */
    fun syncContext(
        selectedItem: ItemDTO?,
        isPurchaseFlow: Boolean,
        showCostPrices: Boolean,
        isManualLotPolicy: Boolean,
        storeLotsByItem: Map<Int, List<StoreDTO>>,
        isStornoCreditFlow: Boolean = false,
        isTransferRequestFlow: Boolean = false,
        relaxSaleStockListFilter: Boolean = false,
        secondaryStoreItems: Map<Int, Double> = emptyMap(),
        primaryObjectLabel: String = "",
        secondaryObjectLabel: String = "",
        singleRelabelPrintMode: Boolean,
        lotLabelPrintMode: Boolean,
        lotsSupportedByConfig: Boolean,
        isRevisionFlow: Boolean,
        initialEditRow: OrderRow?,
        discountFieldsEnabled: Boolean,
        documentDiscountPercent: Double,
        canEditPrice: Boolean,
        selectedRows: List<OrderRow>,
        autoCloseOnSubmit: Boolean,
        storeItems: Map<Int, Double>,
        showAvailableQuantities: Boolean,
        barcodeWeightCountEnabled: Boolean,
        preselectedItemId: Int?,
        showSalePriceFields: Boolean,
        hidePurchaseTradeAndSumFields: Boolean = false,
        productionCostReadOnly: Boolean = false,
        canEditSalePrice: Boolean,
        objectPriceGroup: Int,
        vatIncluded: Boolean,
        maxLineDiscountPercent: Double,
        effectivePriceGroup: Int,
        lastPrices: Map<Int, Double>,
        panelMaxHeight: Dp,
        bottomBarInset: Dp,
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
        focusRequester: FocusRequester
    ) {
        // Overwrites every context field on each call. Parameters with defaults, such as
        // isStornoCreditFlow or secondaryStoreItems, reset to false or empty when a caller omits
        // them.
        this.selectedItem = selectedItem
        this.isPurchaseFlow = isPurchaseFlow
        this.showCostPrices = showCostPrices
        this.isManualLotPolicy = isManualLotPolicy
        this.storeLotsByItem = storeLotsByItem
        this.isStornoCreditFlow = isStornoCreditFlow
        this.isTransferRequestFlow = isTransferRequestFlow
        this.relaxSaleStockListFilter = relaxSaleStockListFilter
        this.secondaryStoreItems = secondaryStoreItems
        this.primaryObjectLabel = primaryObjectLabel
        this.secondaryObjectLabel = secondaryObjectLabel
        this.singleRelabelPrintMode = singleRelabelPrintMode
        this.lotLabelPrintMode = lotLabelPrintMode
        this.lotsSupportedByConfig = lotsSupportedByConfig
        this.isRevisionFlow = isRevisionFlow
        this.initialEditRow = initialEditRow
        this.discountFieldsEnabled = discountFieldsEnabled
        this.documentDiscountPercent = documentDiscountPercent
        this.canEditPrice = canEditPrice
        this.selectedRows = selectedRows
        this.autoCloseOnSubmit = autoCloseOnSubmit
        this.storeItems = storeItems
        this.showAvailableQuantities = showAvailableQuantities
        this.barcodeWeightCountEnabled = barcodeWeightCountEnabled
        // A null preselectedItemId means no item id is preselected.
        this.preselectedItemId = preselectedItemId
        this.showSalePriceFields = showSalePriceFields
        this.hidePurchaseTradeAndSumFields = hidePurchaseTradeAndSumFields
        this.productionCostReadOnly = productionCostReadOnly
        this.canEditSalePrice = canEditSalePrice
        this.objectPriceGroup = objectPriceGroup
        this.vatIncluded = vatIncluded
        this.maxLineDiscountPercent = maxLineDiscountPercent
        this.effectivePriceGroup = effectivePriceGroup
        this.lastPrices = lastPrices
        // Both dimensions are only meaningful after this sync; before it they stay at zero.
        this.panelMaxHeight = panelMaxHeight
        this.bottomBarInset = bottomBarInset
        // The first call here is what initialises the lateinit focusManager.
        this.focusManager = focusManager
        this.keyboardController = keyboardController
        // Replaces the default requester, so any focus request made before this sync targets a
        // requester no field is attached to.
        this.focusRequester = focusRequester
    }
}
