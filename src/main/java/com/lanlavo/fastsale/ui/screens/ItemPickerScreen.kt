/*
 * Lets the user choose an item for a document line by walking goods groups, searching text or
 * scanning a barcode, then fill a panel with quantity, price and discount. Depending on the
 * document kind, the panel also asks for the lot, its dates, serial, storage place, delivery total
 * and sale price with markup, and the finished line goes to an ItemPickedHandler. ItemPickerScreen
 * owns every form field as remembered state and shares it with the panel through
 * ItemPickerSelectedItemPanelHost. On each recomposition the screen reassigns the host's setters
 * and helpers and pushes the current values through syncFormFields before the panel reads them.
 * submitSelected checks the quantity and the sale lot, then sends the line either as a revision
 * new-lot line or through onItemSelected. Codes from the search field, the camera and a Bluetooth
 * reader all go through one barcode lookup, and the top-level helpers do the price, markup,
 * delivery total, lot, date and weighted-barcode arithmetic.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.data.model.GoodsGroupDTO
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.StoreDTO
import com.lanlavo.fastsale.device.BluetoothSppBarcodeReader
import com.lanlavo.fastsale.ui.components.CameraHardwareScanTriggerEffect
import com.lanlavo.fastsale.ui.components.QtyExpressionKeypad
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.CatalogTextSearch
import com.lanlavo.fastsale.util.ScannerPreferences
import com.lanlavo.fastsale.util.StoreQuantityRules
import com.lanlavo.fastsale.util.formatDdMmYyyyInput
import com.lanlavo.fastsale.util.localDateToDdMmYyyy
import com.lanlavo.fastsale.util.parseDdMmYyyyToEpochMilli
import com.lanlavo.fastsale.util.parseDdMmYyyyToLocalDate
import com.lanlavo.fastsale.util.parseQtyExpression
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

/**
 * Handler of a picked item: item, price, quantity, discount %, lot, lot id, lot end date,
 * production date, serial, sale price, line note, markup %, trade discount, delivery total, list price.
 */
typealias ItemPickedHandler = (
    ItemDTO, Double, Double, Double?, String?, Int, String?, String?, String?, Double?, String?, Double?, Double?, Double, Double
) -> Unit

/** One expression-keypad session: the field it edits and what its keys do. */
class QtyKeypadSession(
    val allowDecimal: Boolean,
    val onAppendChar: (String) -> Unit,
    val onBackspace: () -> Unit,
    val onEnter: () -> Unit,
)

/** Избор на стока за документа: групи, търсене, баркод, панел за количество и цена. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ItemPickerScreen(
    kind: OrderDocumentKind,
    items: List<ItemDTO>,
    itemGroups: List<GoodsGroupDTO>,
    storeItems: Map<Int, Double>,
    storeLotsByItem: Map<Int, List<StoreDTO>>,
    selectedRows: List<OrderRow>,
    itemMarkers: Map<Int, Int>,
    showAvailableQuantities: Boolean,
    allowNegativeStore: Boolean,
    objectPriceGroup: Int,
    maxLineDiscountPercent: Double,
    initialEditRow: OrderRow?,
    preselectedItemId: Int?,
    onItemSelected: ItemPickedHandler,
    /** Мястото на партидата от панела на доставката; идва точно преди [onItemSelected]. */
    onStorageLocation: (String?) -> Unit = {},
    onFindByBarcode: (String, (List<ItemDTO>) -> Unit) -> Unit,
    onLaunchCameraScan: (((String) -> Unit) -> Unit)? = null,
    newGoodDialog: (@Composable (Int, (ItemDTO?) -> Unit) -> Unit)? = null,
    onAddFavorite: ((Int, String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The scope behind snackbars from callbacks and the text-field handlers.
    val scope = rememberCoroutineScope()
    // May be null. It is handed to the panel host and to the list content for the refocus logic.
    val keyboardController = LocalSoftwareKeyboardController.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Purchase (delivery) documents get the lot, date, serial, place, trade discount, total and
    // sale-price fields in the panel.
    val isPurchaseFlow = kind.isPurchaseDoc
    val isTransferRequestFlow = kind == OrderDocumentKind.TransferRequest
    val isStornoCreditFlow = kind == OrderDocumentKind.StornoCredit
    val isRevisionFlow = kind == OrderDocumentKind.Revision
    // Продажба и трансфер показват само налични стоки, освен при разрешена отрицателна наличност.
    val filterByStock = (kind == OrderDocumentKind.Sale || kind == OrderDocumentKind.Transfer) && !allowNegativeStore

    // The path of opened groups. The last entry is the current group, and an empty list means the
    // top level.
    val groupStack = remember { mutableStateOf<List<GoodsGroupDTO>>(emptyList()) }
    val searchQuery = remember { mutableStateOf("") }
    // Resolved once by id. It is null when no id was given or the id is not among items.
    val selectedItem = remember { mutableStateOf(items.firstOrNull { it.id == preselectedItemId }) }
    // When editing, the row's values are shown in compact form, for example quantity 2.0 shows as
    // "2.00". A new line starts at "1".
    val quantity = remember { mutableStateOf(TextFieldValue(initialEditRow?.let { formatPriceCompact(it.quantity) } ?: "1")) }
    val price = remember { mutableStateOf(initialEditRow?.let { formatPriceCompact(it.price) } ?: "") }
    // Line discount starts at "0" for a new line.
    val lineDiscount = remember { mutableStateOf(TextFieldValue(initialEditRow?.let { formatPriceCompact(it.discountPercent) } ?: "0")) }
    val addedMessage = remember { mutableStateOf<String?>(null) }
    // Starts from filterByStock. The list content gets this state, so the user can change it.
    val onlyAvailable = remember { mutableStateOf(filterByStock) }
    val showLots = remember { mutableStateOf(false) }
    val lotSelectionError = remember { mutableStateOf<String?>(null) }
    val transferRequestLineNote = remember { mutableStateOf(initialEditRow?.lineNote.orEmpty()) }
    // With preserveSearchAfterNextAdd, decides whether performQuickAdd clears the search text
    // after an add.
    val searchFilterLocked = remember { mutableStateOf(false) }
    val preserveSearchAfterNextAdd = remember { mutableStateOf(false) }
    val revisionWeightCountedTotal = remember { mutableStateOf(0.0) }
    // Ids of the items that matched a scanned barcode when there was more than one match. The list
    // content receives this state.
    val barcodeAmbiguousIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // The Android EditText behind the search field. scheduleSearchFieldRefocus focuses it directly
    // in the non-keyboard scanner modes.
    val searchHardwareEditText = remember { mutableStateOf<EditText?>(null) }
    val searchFocusRequester = remember { FocusRequester() }
    // Counters that scheduleSearchFieldRefocus increments to ask for the soft keyboard to be shown
    // or suppressed.
    val searchKeyboardShowKey = remember { mutableStateOf(0) }
    val searchKeyboardSuppressKey = remember { mutableStateOf(0) }
    val pendingProgrammaticFocus = remember { mutableStateOf(false) }
    val purchaseLot = remember { mutableStateOf(initialEditRow?.lot.orEmpty()) }
    // The lot dates are kept in dd.MM.yyyy text, which lotDateIso turns back into ISO on submit.
    // They are blank when the edit row has no date.
    val purchaseExpiry = remember { mutableStateOf(TextFieldValue(formatLotEndDate(initialEditRow?.lotEndDate))) }
    val purchaseProduction = remember { mutableStateOf(TextFieldValue(formatLotEndDate(initialEditRow?.lotProductionDate))) }
    val purchaseSerial = remember { mutableStateOf(initialEditRow?.lotSerialNo.orEmpty()) }
    val purchaseLocation = remember { mutableStateOf(initialEditRow?.storageLocation.orEmpty()) }
    // A revision lot entered in the new-lot dialog and waiting for submit. It only applies to the
    // item whose id it holds.
    val pendingRevisionNewLot = remember { mutableStateOf<RevisionNewLotDraft?>(null) }
    // The edit row's sale price with two decimals, or an empty string.
    val salePriceText = remember { mutableStateOf(initialEditRow?.salePrice?.let { formatPrice2(it) }.orEmpty()) }
    val salesMarkupText = remember { mutableStateOf("") }
    val tradeDiscountText = remember { mutableStateOf("") }
    val deliveryTotalText = remember { mutableStateOf("") }
    // The delivery list price. The panel refreshes it from the price field each time the price
    // changes.
    val deliveryListPrice = remember { mutableStateOf(0.0) }
    val descriptionPanelItem = remember { mutableStateOf<ItemDTO?>(null) }
    // The expression-keypad session shown in the bottom bar. Null hides the keypad.
    val keypadSession = remember { mutableStateOf<QtyKeypadSession?>(null) }
    val showRevisionNewLotDialog = remember { mutableStateOf(false) }
    // The host is remembered once, but its callbacks are reassigned on every recomposition below.
    // Each callback writes to a remembered state, so they always target the same states the screen
    // reads.
    val panelHost = remember { ItemPickerSelectedItemPanelHost() }
    panelHost.keyboardController = keyboardController
    panelHost.setQtyKeypadSession = { keypadSession.value = it }
    panelHost.setPurchaseLot = { purchaseLot.value = it }
    panelHost.setPurchaseExpiry = { purchaseExpiry.value = it }
    panelHost.setPurchaseProduction = { purchaseProduction.value = it }
    panelHost.setPurchaseSerial = { purchaseSerial.value = it }
    panelHost.setPurchaseLocation = { purchaseLocation.value = it }
    panelHost.setSalePriceText = { salePriceText.value = it }
    panelHost.setSalesMarkupText = { salesMarkupText.value = it }
    panelHost.setDeliveryListPrice = { deliveryListPrice.value = it }
    panelHost.setPendingRevisionNewLot = { pendingRevisionNewLot.value = it }
    panelHost.setLotSelectionError = { lotSelectionError.value = it }
    panelHost.setShowRevisionNewLotDialog = { showRevisionNewLotDialog.value = it }
    // These are built from the current parameters, so a new lots map or price group reaches the
    // panel on the next recomposition.
    panelHost.itemHasOnlyNaStoreLots = ItemHasOnlyNaStoreLotsFunction(storeLotsByItem)
    panelHost.formatCountedQtyBadge = formatCountedQtyBadgeFn
    panelHost.formatLotEndDate = FormatLotEndDateFunction
    panelHost.catalogSalePriceForObject = CatalogSalePriceFunction(objectPriceGroup)
    panelHost.buildRevisionNewLotDraftFromPurchaseFields = BuildRevisionNewLotDraftFunction
    // The three recompute actions are bound to the screen's price, sale price and markup states,
    // and the panel calls them with raw field text.
    panelHost.recomputeMarkupFromPrices = RecomputeMarkupFromPricesAction(salesMarkupText)
    panelHost.recomputeSalePriceFromMarkup = RecomputeSalePriceFromMarkupAction(price, salePriceText)
    panelHost.recomputeMarkupFromSalePrice = RecomputeMarkupFromSalePriceAction(price, salesMarkupText)
    // Ревизия: преброеното от нова партида влиза като отделен ред с партидата и срока ѝ.
    panelHost.onAddRevisionExtraLot = { item, itemPrice, qty, lot, endDate, production, serial, location ->
        onStorageLocation(location.ifEmpty { null })
        onItemSelected(item, itemPrice, qty, 0.0, lot, 0, endDate.ifEmpty { null }, production.ifEmpty { null }, serial.ifEmpty { null }, null, null, null, null, 0.0, 0.0)
    }
    // Стока, избрана не с докосване (предварително избрана, сканирана, нова), се избира като докоснатата.
    val selectItem: (ItemDTO) -> Unit = { item ->
        selectItemAction(
            false, onItemSelected, item, false, onDismiss, isPurchaseFlow, isRevisionFlow, isStornoCreditFlow, initialEditRow,
            unitPriceForDocument(isPurchaseFlow, objectPriceGroup, emptyMap(), item), isTransferRequestFlow, isPurchaseFlow,
            selectedItem, price, quantity, lineDiscount, purchaseLot, purchaseExpiry, purchaseProduction, purchaseSerial,
            purchaseLocation, true, storeLotsByItem, transferRequestLineNote, tradeDiscountText, deliveryTotalText,
            objectPriceGroup, salePriceText, salesMarkupText,
        )()
    }
    // Редът за редакция пази своите стойности.
    // Предварително избраната стока се избира преди полетата да минат в панела.
    remember { if (initialEditRow == null) selectedItem.value?.let(selectItem) }
    // Pushes every current field value into the host. This must come after the setters above and
    // before SelectedItemPanel reads panelHost later in this composition.
    panelHost.syncFormFields(
        price.value, quantity.value, lineDiscount.value, purchaseLot.value, purchaseExpiry.value, purchaseProduction.value,
        purchaseSerial.value, purchaseLocation.value, salePriceText.value, salesMarkupText.value, tradeDiscountText.value,
        deliveryTotalText.value, deliveryListPrice.value, pendingRevisionNewLot.value, lotSelectionError.value,
        revisionWeightCountedTotal.value, panelHost.showRevisionWeightCount, transferRequestLineNote.value,
    )

    // Runs when the panel's add button is pressed, and also through the host's sticky submit.
    val submitSelected: () -> Unit = submit@{
        // Without a selected item the submit does nothing.
        val item = selectedItem.value ?: return@submit
        // The quantity text goes through parseQtyExpression. Text it cannot parse counts as 0 and
        // is rejected like a zero or negative quantity.
        val qty = parseQtyExpression(quantity.value.text) ?: 0.0
        if (qty <= 0.0) {
            scope.launch { snackbarHostState.showSnackbar("Въведете количество.") }
            return@submit
        }
        // Продажба на стока с няколко партиди: партидата се избира в панела.
        val saleLots = if (kind == OrderDocumentKind.Sale) storeLotsByItem[item.id].orEmpty() else emptyList()
        // The panel writes the tapped lot's number into purchaseLot, and the lot is found again by
        // that text. It is null when nothing was tapped or the text matches no lot.
        val saleLot = saleLots.firstOrNull { it.lot == purchaseLot.value }
        // A choice is required only when the item has more than one lot in store and they are not
        // all unnumbered "NA" lots. With a single lot nothing is forced, and lotId then goes out
        // as 0.
        if (saleLots.size > 1 && !panelHost.itemHasOnlyNaStoreLots(item) && saleLot == null) {
            panelHost.setLotSelectionError("Изберете партида.")
            return@submit
        }
        // The trade discount applies only to purchase documents and is clamped to [0, 100]. Price
        // 10 with discount 15 sends a unit price of 8.5, and the raw discount text is passed along
        // as well.
        val tradeDiscount = if (isPurchaseFlow) (parseDecimalText(tradeDiscountText.value) ?: 0.0).coerceIn(0.0, 100.0) else 0.0
        // The draft is used only in a revision and only for the same item. A draft left over for
        // another item is ignored, and the line goes the normal way.
        val newLot = pendingRevisionNewLot.value?.takeIf { isRevisionFlow && it.itemId == item.id }
        if (newLot != null) {
            // The new-lot line takes the price as typed, with no trade discount, and the quantity
            // from the panel rather than the one saved in the draft.
            panelHost.onAddRevisionExtraLot?.invoke(
                item, parseDecimalText(price.value) ?: 0.0, qty, newLot.lot, newLot.endDate,
                lotDateIso(purchaseProduction.value.text).orEmpty(), purchaseSerial.value.trim(), purchaseLocation.value.trim(),
            )
            // The draft is cleared so that the next submit for this item adds a normal line.
            panelHost.setPendingRevisionNewLot(null)
        } else {
            // The storage place is sent first, as ItemPickedHandler's caller expects it just
            // before the line.
            onStorageLocation(purchaseLocation.value.trim().ifEmpty { null })
            // Arguments follow the ItemPickedHandler order. The line discount is clamped to [0,
            // maxLineDiscountPercent], and the lot dates go out as ISO text. Empty strings become
            // null, and an unparseable delivery total becomes 0.
            onItemSelected(
                item, (parseDecimalText(price.value) ?: 0.0) * (1.0 - tradeDiscount / 100.0), qty,
                (parseDecimalText(lineDiscount.value.text) ?: 0.0).coerceIn(0.0, maxLineDiscountPercent),
                purchaseLot.value.trim().ifEmpty { null }, saleLot?.lotId ?: 0, lotDateIso(purchaseExpiry.value.text),
                lotDateIso(purchaseProduction.value.text), purchaseSerial.value.trim().ifEmpty { null },
                parseDecimalText(salePriceText.value), transferRequestLineNote.value.trim().ifEmpty { null },
                parseDecimalText(salesMarkupText.value), parseDecimalText(tradeDiscountText.value),
                parseDecimalText(deliveryTotalText.value) ?: 0.0, deliveryListPrice.value,
            )
        }
        // The lot error is cleared, and addedMessage triggers the snackbar effect further down.
        panelHost.setLotSelectionError(null)
        addedMessage.value = "Добавено: ${item.name}"
        // Clearing the item closes the panel, and clearing the session hides the keypad.
        selectedItem.value = null
        keypadSession.value = null
        // When editing an existing row, one submit finishes the picker.
        if (initialEditRow != null) onDismiss()
    }
    // Exposed on the host so the panel can submit without the button.
    panelHost.invokeStickySubmit = submitSelected


    // Баркод от скенер с Enter, камерата или Bluetooth четеца: едно съвпадение избира стоката.
    val findScannedBarcode: (String) -> Unit = { code ->
        onFindByBarcode(code) { found ->
            when (found.size) {
                // No match only shows a snackbar, and the search text is left unchanged.
                0 -> scope.launch { snackbarHostState.showSnackbar("Няма стока с баркод $code") }
                // A single match is selected as if it had been tapped.
                1 -> selectItem(found.first())
                else -> {
                    // With several matches, their ids are kept for the list content and the code
                    // is put into the search, whose text search also covers the barcode fields.
                    barcodeAmbiguousIds.value = found.map { it.id }.toSet()
                    searchQuery.value = code
                }
            }
        }
    }
    // The preferences object is remembered, but the mode and Bluetooth address are read again on
    // every recomposition.
    val userPrefs = remember { AppUserPreferences.prefs(context) }
    // Falls back to the default mode when the key is missing or null. The code below compares the
    // value with "camera" and "bluetooth", and scheduleSearchFieldRefocus compares it with
    // "keyboard".
    val scannerMode = userPrefs.getString("scanner_input_mode", ScannerPreferences.defaultMode()) ?: ScannerPreferences.defaultMode()
    // Докато е отворено броенето по баркод при ревизия, сканираното отива при него.
    val revisionPendingScan = remember { mutableStateOf<String?>(null) }
    // Codes are cleaned first. While the revision barcode count is open, every scan goes to it.
    // Otherwise only a non-empty code is looked up.
    val onScannedCode: (String) -> Unit = { raw ->
        val code = normalizeBarcodeScanInput(raw)
        if (panelHost.showRevisionWeightCount) revisionPendingScan.value = code else if (code.isNotEmpty()) findScannedBarcode(code)
    }
    // The camera and Bluetooth callbacks live longer than one composition. Going through this
    // state makes them call the newest onScannedCode rather than the one captured when they were
    // created.
    val latestScannedCode = rememberUpdatedState(onScannedCode)
    // Wraps the caller's camera launcher so that its result goes through onScannedCode. It is null
    // when no launcher was given.
    val launchCameraScan: (() -> Unit)? = onLaunchCameraScan?.let { launch -> { launch { latestScannedCode.value(it) } } }
    // A hardware scan trigger starts the camera scan only in camera mode and only when a launcher
    // exists.
    CameraHardwareScanTriggerEffect(enabled = scannerMode == "camera" && launchCameraScan != null) { launchCameraScan?.invoke() }
    val btAddr = userPrefs.getString("scanner_bt_address", "") ?: ""
    // Created once per screen on the application context.
    val btReader = remember { BluetoothSppBarcodeReader(context.applicationContext) }
    // Restarted whenever the scanner mode or the Bluetooth address changes. The reader is started
    // only in Bluetooth mode with a non-blank address, and the returned disposable receives the
    // reader in every case.
    DisposableEffect(scannerMode, btAddr) {
        if (scannerMode == "bluetooth" && btAddr.isNotBlank()) {
            // Reader errors are shown through addedMessage, so they appear as a snackbar.
            btReader.start(btAddr, onHardwareScan = { latestScannedCode.value(it) }, onError = { addedMessage.value = it })
        }
        BluetoothSppDisposable(btReader)
    }
    val showNewGood = remember { mutableStateOf(false) }

    // Shows each message, then sets it to null. Clearing it restarts the effect harmlessly and
    // lets the same text appear again later.
    LaunchedEffect(addedMessage.value) {
        addedMessage.value?.let {
            snackbarHostState.showSnackbar(it)
            addedMessage.value = null
        }
    }

    // null at the top level.
    val currentGroup = groupStack.value.lastOrNull()
    val query = searchQuery.value
    // Recomputed only when one of these keys changes. The store map must be a new instance for a
    // stock change to be seen.
    val listedItems = remember(items, query, currentGroup, onlyAvailable.value, storeItems) {
        // An empty token list means there is no search, and the list is then limited to the
        // current group.
        val tokens = CatalogTextSearch.tokens(query)
        // The stock filter applies with and without search. A search looks through the whole
        // catalogue whatever group is open, and every token must occur in the joined fields. For
        // example, "cola 05" needs both "cola" and "05".
        items.filter { item ->
            (!onlyAvailable.value || StoreQuantityRules.isMeaningful(storeItems[item.id] ?: 0.0)) &&
                if (tokens.isNotEmpty()) {
                    // The item's fields go through the same CatalogTextSearch helper as the
                    // tokens, so both sides are compared in the same form. Null fields are left
                    // out.
                    val hay = CatalogTextSearch.normalizeField(
                        listOfNotNull(item.name, item.code, item.barcode, item.barcode2, item.barcode3, item.catalog1).joinToString(" ")
                    )
                    tokens.all { hay.contains(it) }
                } else {
                    // At the top level without search, every item is listed.
                    currentGroup == null || item.groupId == currentGroup.id
                }
        }
    }
    // Без търсене се показват подгрупите на текущата група, после стоките ѝ.
    val listedGroups = if (query.isNotBlank()) emptyList() else itemGroups.filter { g ->
        (g.parentCode ?: "") == (currentGroup?.code ?: "") && g.code != currentGroup?.code &&
            itemPickerCountInBranch(g, items, itemGroups, storeItems, onlyAvailable.value) > 0
    }
    // Groups come first and items after them, so an index below listedGroups.size is a group row.
    // Groups are listed only when the search is blank: those whose parentCode equals the current
    // group's code (null counts as the top level), excluding the current group itself and any
    // group whose branch counts zero items under the stock filter.
    val rows: List<Any?> = listedGroups + listedItems
    // Opening a group pushes onto groupStack. The content also receives the search and selection
    // states.
    val groupRowContent = ItemPickerGroupRowContent(rows, items, itemGroups, storeItems, onlyAvailable.value, groupStack, searchQuery, selectedItem)
    // Most screen states go to the list content so that its taps and quick adds write the same
    // fields the panel shows. Fixed values here: lots are supported, manual lot policy is off,
    // lotPolicyMode is 0 and there are no last prices.
    val itemContent = ItemPickerItemContent(
        items = listedItems,
        selectedRows = selectedRows,
        itemMarkers = itemMarkers,
        enableFavoriteItemSwipe = onAddFavorite != null,
        isPurchaseFlow = isPurchaseFlow,
        isTransferRequestFlow = isTransferRequestFlow,
        lotsSupportedByConfig = true,
        storeLotsByItem = storeLotsByItem,
        initialEditRow = initialEditRow,
        isStornoCreditFlow = isStornoCreditFlow,
        effectiveStoreLotsByItem = storeLotsByItem,
        isManualLotPolicy = false,
        showAvailableQuantities = showAvailableQuantities,
        listStockItems = storeItems,
        quickAddEnabled = initialEditRow == null,
        isRevisionFlow = isRevisionFlow,
        relaxSaleStockListFilter = allowNegativeStore,
        storeItems = storeItems,
        maxLineDiscountPercent = maxLineDiscountPercent,
        onTransferRequestLineNote = { transferRequestLineNote.value = it },
        onItemSelected = onItemSelected,
        scope = scope,
        scannerMode = scannerMode,
        keyboardController = keyboardController,
        context = context,
        lotPolicyMode = 0,
        onAddFavorite = onAddFavorite,
        selectionOnlyMode = false,
        autoCloseOnSubmit = false,
        onDismiss = onDismiss,
        showSalePriceFields = isPurchaseFlow,
        objectPriceGroup = objectPriceGroup,
        isDeliveryDocument = isPurchaseFlow,
        effectivePriceGroup = objectPriceGroup,
        lastPrices = emptyMap(),
        selectedItemState = selectedItem,
        onlyAvailableState = onlyAvailable,
        showLotsState = showLots,
        lotSelectionErrorState = lotSelectionError,
        transferRequestLineNoteState = transferRequestLineNote,
        searchFilterLockedState = searchFilterLocked,
        preserveSearchAfterNextAddState = preserveSearchAfterNextAdd,
        addedMessageState = addedMessage,
        revisionWeightCountedTotalState = revisionWeightCountedTotal,
        quantityState = quantity,
        priceState = price,
        lineDiscountState = lineDiscount,
        barcodeAmbiguousIdsState = barcodeAmbiguousIds,
        searchQueryState = searchQuery,
        searchHardwareEditTextState = searchHardwareEditText,
        searchFocusRequester = searchFocusRequester,
        searchKeyboardShowKeyState = searchKeyboardShowKey,
        searchKeyboardSuppressKeyState = searchKeyboardSuppressKey,
        pendingProgrammaticFocusState = pendingProgrammaticFocus,
        purchaseLotState = purchaseLot,
        purchaseExpiryState = purchaseExpiry,
        purchaseProductionState = purchaseProduction,
        purchaseSerialState = purchaseSerial,
        purchaseLocationState = purchaseLocation,
        pendingRevisionNewLotState = pendingRevisionNewLot,
        salePriceTextState = salePriceText,
        salesMarkupTextState = salesMarkupText,
        tradeDiscountTextState = tradeDiscountText,
        deliveryTotalTextState = deliveryTotalText,
        deliveryListPriceState = deliveryListPrice,
        descriptionPanelItemState = descriptionPanelItem,
    )

    // The title follows the open group.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsItemPickerScreen.whiteSnackbar) },
        topBar = {
            TopAppBar(
                title = { Text(currentGroup?.name ?: "Избор на стока") },
                navigationIcon = {
                    IconButton(onClick = {
                        // Назад излиза от групата, а от най-горното ниво затваря избора.
                        if (groupStack.value.isNotEmpty()) groupStack.value = groupStack.value.dropLast(1) else onDismiss()
                    }, content = ComposableSingletonsItemPickerScreen.backIcon)
                },
                actions = {
                    if (newGoodDialog != null) TextButton(onClick = { showNewGood.value = true }) { Text("Нова стока") }
                },
            )
        },
        // The keypad is measured before the list and the panel, so a small window keeps it.
        bottomBar = {
            keypadSession.value?.let { s ->
                QtyExpressionKeypad(
                    allowDecimal = s.allowDecimal,
                    onAppend = s.onAppendChar,
                    onBackspace = s.onBackspace,
                    onEnter = s.onEnter,
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 8.dp)) {
            // Search field. It also receives keyboard-wedge scanners that end a code with Enter.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { raw ->
                    // Сканер с Enter накрая: търсене по баркод и директен избор при едно съвпадение.
                    if (raw.contains('\n')) {
                        // Any text already typed before the scan becomes part of the code. trim
                        // drops the trailing newline.
                        val code = raw.trim()
                        searchQuery.value = ""
                        findScannedBarcode(code)
                    } else {
                        searchQuery.value = raw
                    }
                },
                modifier = Modifier.fillMaxWidth().focusRequester(searchFocusRequester),
                label = ComposableSingletonsItemPickerScreen.itemSearchLabel,
                singleLine = true,
                trailingIcon = {
                    if (searchQuery.value.isNotEmpty()) {
                        // With text present, the trailing icon clears the search. Otherwise in
                        // camera mode it starts a scan.
                        IconButton(onClick = { searchQuery.value = "" }, content = ComposableSingletonsItemPickerScreen.clearSearchIcon)
                    } else if (scannerMode == "camera" && launchCameraScan != null) {
                        IconButton(onClick = launchCameraScan, content = ComposableSingletonsItemPickerScreen.scanBarcodeIcon)
                    }
                },
            )
            LazyColumn(Modifier.weight(1f)) {
                // Keys carry "g" or "i" prefixes, so a group and an item with the same id do not
                // collide, since Compose keys must be unique.
                items(
                    count = rows.size,
                    key = ItemPickerKeyLookup({ if (it is GoodsGroupDTO) "g${it.id}" else "i${(it as ItemDTO).id}" }, rows),
                    contentType = ItemPickerContentTypeLookup(ItemPickerNullContentType, rows),
                ) { index ->
                    if (index < listedGroups.size) {
                        // Group rows use the row index directly.
                        with(groupRowContent) { invoke(index) }
                    } else {
                        // Item rows are offset by the number of groups. With 3 groups, row 5 is
                        // item 2 of listedItems.
                        itemContent(this, index - listedGroups.size)
                    }
                }
                // A placeholder row is shown when neither groups nor items match.
                if (rows.isEmpty()) item(content = ComposableSingletonsItemPickerScreen.noItemsFoundItem)
            }
            // The panel shows while an item is selected. countedQty sums the document's other rows
            // of the same item, leaving out the row being edited by identity.
            selectedItem.value?.let { item ->
                SelectedItemPanel(
                    item = item,
                    kind = kind,
                    stock = storeItems[item.id],
                    quantity = quantity,
                    price = price,
                    lineDiscount = lineDiscount,
                    lineNote = transferRequestLineNote,
                    tradeDiscountText = tradeDiscountText,
                    deliveryTotalText = deliveryTotalText,
                    lots = storeLotsByItem[item.id].orEmpty(),
                    countedQty = selectedRows.filter { it.item.id == item.id && it !== initialEditRow }.sumOf { it.quantity },
                    showRevisionNewLotDialog = showRevisionNewLotDialog.value,
                    panelHost = panelHost,
                    scannerModeUsesCamera = scannerMode == "camera",
                    onLaunchCameraScan = launchCameraScan,
                    revisionPendingScan = revisionPendingScan,
                    onCancel = { selectedItem.value = null; keypadSession.value = null },
                    onSubmit = submitSelected,
                )
            }
        }
    }
    // The description dialog is open while an item is set. Its image list and loading flag are
    // keyed on the item, so they reset when another item opens.
    descriptionPanelItem.value?.let { item ->
        val descriptionImageUrls = remember(item) { mutableStateOf<List<String>>(emptyList()) }
        val descriptionImagesLoading = remember(item) { mutableStateOf(false) }
        // Reloads the images each time the dialog's item changes.
        LaunchedEffect(item) { loadDescriptionImages(item, descriptionImageUrls, descriptionImagesLoading) }
        AlertDialog(
            onDismissRequest = { setDescriptionPanelItem(descriptionPanelItem, null) },
            confirmButton = { TextButton(onClick = { setDescriptionPanelItem(descriptionPanelItem, null) }) { Text("Затвори") } },
            title = { Text(item.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.description.orEmpty())
                    if (descriptionImagesLoading.value) CircularProgressIndicator()
                    descriptionImageUrls.value.forEach { url -> DescriptionImage(url, item.name) }
                }
            },
        )
    }
    // The new-goods dialog gets the open group's id, or 0 at the top level. A created item is
    // selected like a scanned one, and null only closes the dialog.
    if (showNewGood.value) {
        newGoodDialog?.invoke(currentGroup?.id ?: 0) { created ->
            showNewGood.value = false
            created?.let(selectItem)
        }
    }
    // The short delay lets the field attach before focus is requested. runCatching covers
    // requestFocus throwing when the requester is not attached yet. Nothing happens when an item
    // is already selected.
    LaunchedEffect(Unit) {
        delay(100)
        if (selectedItem.value == null) runCatching { searchFocusRequester.requestFocus() }
    }
}

/** Панел на избраната стока: количество (с клавиатура за изрази), цена и отстъпка. */
@Composable
private fun SelectedItemPanel(
    item: ItemDTO,
    kind: OrderDocumentKind,
    stock: Double?,
    quantity: MutableState<TextFieldValue>,
    price: MutableState<String>,
    lineDiscount: MutableState<TextFieldValue>,
    lineNote: MutableState<String>,
    tradeDiscountText: MutableState<String>,
    deliveryTotalText: MutableState<String>,
    lots: List<StoreDTO>,
    countedQty: Double,
    showRevisionNewLotDialog: Boolean,
    panelHost: ItemPickerSelectedItemPanelHost,
    scannerModeUsesCamera: Boolean,
    onLaunchCameraScan: (() -> Unit)?,
    revisionPendingScan: MutableState<String?>,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    // The panel is a card below the list that holds every field of the line.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // In a small window the panel takes the height the list leaves and scrolls.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, fontWeight = FontWeight.Bold)
            // Stock is shown only when the store map has a value for the item.
            stock?.let { Text("Наличност: ${formatPriceCompact(it)} ${item.measure.orEmpty()}", style = MaterialTheme.typography.bodySmall) }
            // In a revision the badge shows how much of the item the document already counts. It
            // is hidden at zero.
            if (kind == OrderDocumentKind.Revision && countedQty > 0.0) {
                // Вече преброеното от стоката в документа.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    ComposableSingletonsItemPickerScreen.countedQtyIcon()
                    Badge { Text(panelHost.formatCountedQtyBadge(item, countedQty)) }
                }
            }
            // The same condition as the lot check in submitSelected, so a lot list appears exactly
            // when submit needs a choice.
            if (kind == OrderDocumentKind.Sale && lots.size > 1 && !panelHost.itemHasOnlyNaStoreLots(item)) {
                // Партидата за продажбата.
                lots.forEach { lot ->
                    val chosen = panelHost.purchaseLot == lot.lot
                    // Each lot line shows the number, the end date and the quantity. The chosen
                    // lot is the one whose number equals the host's purchaseLot.
                    Text(
                        listOfNotNull(
                            "Партида ${lot.lot.orEmpty()}",
                            lot.endDate?.let { "годно до ${panelHost.formatLotEndDate(it)}" },
                            formatPriceCompact(lot.quantity ?: 0.0),
                        ).joinToString(" · "),
                        fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
                        color = if (chosen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Tapping writes the lot number (an empty string for a null number),
                            // which submit matches against the lots, and clears any earlier error.
                            panelHost.setPurchaseLot(lot.lot.orEmpty())
                            panelHost.setLotSelectionError(null)
                        }.padding(vertical = 4.dp),
                    )
                }
            }
            // Shows the "Изберете партида." error set by submit.
            panelHost.lotSelectionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Quantity can be typed directly or built on the expression keypad.
                OutlinedTextField(
                    value = quantity.value,
                    onValueChange = { quantity.value = it },
                    label = { Text("Количество") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // In a revision, the icon passes the available stock to
                // SetRevisionQuantityFromDoubleAction, and it is shown only when stock is known.
                // The count button opens the barcode-count overlay.
                if (kind == OrderDocumentKind.Revision) {
                    stock?.let { available ->
                        IconButton(
                            onClick = { SetRevisionQuantityFromDoubleAction(quantity).invoke(available, item) },
                            content = ComposableSingletonsItemPickerScreen.maxAvailableQtyIcon,
                        )
                    }
                    BarcodeCountBroeneButton(onClick = { panelHost.showRevisionWeightCount = true })
                }
                // Opens a keypad session on the quantity text, allowing three fraction digits and
                // showing the resolved value in compact form.
                OutlinedButton(onClick = {
                    panelHost.openStringExpressionKeypad(
                        getText = { quantity.value.text },
                        setText = { quantity.value = TextFieldValue(it) },
                        maxFractionDigits = 3,
                        formatResolved = { formatPriceCompact(it) },
                    )
                }) { Text("123") }
            }
            // Revisions and transfer requests have no price. Purchase documents have a price
            // without a line discount.
            if (kind != OrderDocumentKind.Revision && kind != OrderDocumentKind.TransferRequest) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = price.value,
                        onValueChange = { price.value = it },
                        label = { Text("Цена") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    if (!kind.isPurchaseDoc) {
                        OutlinedTextField(
                            value = lineDiscount.value,
                            onValueChange = { lineDiscount.value = it },
                            label = { Text("Отстъпка %") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            // Delivery line total. It follows price × quantity less the trade discount unless the
            // total was typed by hand.
            if (kind.isPurchaseDoc) {
                val recomputeTotal = RecomputeDeliveryTotalAction(price, quantity, deliveryTotalText, tradeDiscountText)
                // The price and quantity that a typed total produced; the typed total text stays for them.
                val typedTotalBasis = remember { mutableStateOf<Pair<String, String>?>(null) }
                // A typed total changes the price (and sometimes the quantity basis). If the new
                // pair equals the basis saved by the typed total, the total is kept. For example,
                // typing 25 with quantity 2 makes the price "12.50" and keeps "25". Changing the
                // quantity to 3 breaks the match, clears the basis and recomputes "37.50".
                LaunchedEffect(price.value, quantity.value.text) {
                    if (typedTotalBasis.value != (price.value to quantity.value.text)) {
                        typedTotalBasis.value = null
                        recomputeTotal()
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Trade discount edits go to ApplyTradeDiscountAction, bound to the same
                    // price, quantity and total states.
                    OutlinedTextField(
                        value = tradeDiscountText.value,
                        onValueChange = ApplyTradeDiscountAction(price, quantity, deliveryTotalText, tradeDiscountText),
                        label = { Text("Търг. отстъпка %") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The raw total text is stored first, then ApplyDeliveryTotalAction works out
                    // the price from it. The basis is saved after that so that the effect above
                    // keeps this total.
                    OutlinedTextField(
                        value = deliveryTotalText.value,
                        onValueChange = { raw ->
                            deliveryTotalText.value = raw
                            ApplyDeliveryTotalAction(quantity, price, tradeDiscountText).invoke(raw)
                            typedTotalBasis.value = price.value to quantity.value.text
                        },
                        label = { Text("Сума") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Purchase documents also get the lot, serial, dates, storage place, and the new sale
            // price with its markup.
            if (kind.isPurchaseDoc) {
                // Партидата на доставката и новата продажна цена (с надценката над доставната).
                LaunchedEffect(price.value) {
                    // Each price change recomputes the markup against the current sale price and
                    // stores the parsed price, or 0, as the delivery list price.
                    panelHost.recomputeMarkupFromPrices(price.value, panelHost.salePriceText)
                    panelHost.setDeliveryListPrice(parseDecimalText(price.value) ?: 0.0)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = panelHost.purchaseLot,
                        onValueChange = panelHost.setPurchaseLot,
                        label = { Text("Партида") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = panelHost.purchaseSerial,
                        onValueChange = panelHost.setPurchaseSerial,
                        label = { Text("Сериен №") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Both lot dates are dd.MM.yyyy fields with a calendar.
                    LotDateField(ComposableSingletonsItemPickerScreen.purchaseExpiryLabel, panelHost.purchaseExpiry, panelHost.setPurchaseExpiry, Modifier.weight(1f))
                    LotDateField(ComposableSingletonsItemPickerScreen.purchaseProductionLabel, panelHost.purchaseProduction, panelHost.setPurchaseProduction, Modifier.weight(1f))
                }
                OutlinedTextField(
                    value = panelHost.purchaseLocation,
                    onValueChange = panelHost.setPurchaseLocation,
                    label = { Text("Място") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Editing the sale price recomputes the markup. The supporting text shows the
                    // item's current catalogue sale price for the object's price group.
                    OutlinedTextField(
                        value = panelHost.salePriceText,
                        onValueChange = { raw ->
                            panelHost.setSalePriceText(raw)
                            panelHost.recomputeMarkupFromSalePrice(raw)
                        },
                        label = { Text("Продажна цена") },
                        supportingText = { Text("сега ${formatPrice2(panelHost.catalogSalePriceForObject(item))}") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Editing the markup recomputes the sale price from the current delivery
                    // price.
                    OutlinedTextField(
                        value = panelHost.salesMarkupText,
                        onValueChange = { raw ->
                            panelHost.setSalesMarkupText(raw)
                            panelHost.recomputeSalePriceFromMarkup(raw)
                        },
                        label = { Text("Надценка %") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // In a revision the panel shows the pending new lot for this item and a button that
            // opens the new-lot dialog.
            if (kind == OrderDocumentKind.Revision) {
                // Нова партида при ревизия: номер, срок и дата на производство.
                panelHost.pendingRevisionNewLot?.takeIf { it.itemId == item.id }?.let { draft ->
                    Text(
                        "Нова партида ${draft.lot}" + draft.endDate.takeIf { it.isNotEmpty() }?.let { ", годно до ${panelHost.formatLotEndDate(it)}" }.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Opens the dialog whose OK builds the pending new-lot draft.
                OutlinedButton(onClick = { panelHost.setShowRevisionNewLotDialog(true) }, content = ComposableSingletonsItemPickerScreen.newLotButtonLabel)
            }
            if (showRevisionNewLotDialog) {
                // OK does nothing while the lot number is blank. Otherwise it saves a draft with
                // the item id, the lot, the expiry as ISO text (empty when missing) and the
                // quantity at that moment, then closes. The next submit sends it as a separate
                // line.
                AlertDialog(
                    onDismissRequest = { panelHost.setShowRevisionNewLotDialog(false) },
                    title = ComposableSingletonsItemPickerScreen.newLotDialogTitle,
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The dialog edits the same purchaseLot and date states as the
                            // delivery fields.
                            OutlinedTextField(
                                value = panelHost.purchaseLot,
                                onValueChange = panelHost.setPurchaseLot,
                                label = { Text("Партида") },
                                singleLine = true,
                            )
                            LotDateField(ComposableSingletonsItemPickerScreen.newLotExpiryLabel, panelHost.purchaseExpiry, panelHost.setPurchaseExpiry, Modifier)
                            LotDateField(ComposableSingletonsItemPickerScreen.newLotProductionLabel, panelHost.purchaseProduction, panelHost.setPurchaseProduction, Modifier)
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            if (panelHost.purchaseLot.isBlank()) return@TextButton
                            panelHost.setPendingRevisionNewLot(
                                panelHost.buildRevisionNewLotDraftFromPurchaseFields(
                                    item.id, "", parseDecimalText(panelHost.salesMarkupText) ?: 0.0,
                                    lotDateIso(panelHost.purchaseExpiry.text).orEmpty(), TextFieldValue(price.value), quantity.value,
                                    "", panelHost.purchaseLot,
                                )
                            )
                            panelHost.setShowRevisionNewLotDialog(false)
                        }, content = ComposableSingletonsItemPickerScreen.okLabel)
                    },
                    dismissButton = {
                        TextButton(onClick = { panelHost.setShowRevisionNewLotDialog(false) }, content = ComposableSingletonsItemPickerScreen.dialogCancelLabel)
                    },
                )
            }
            // Only transfer requests have a free-text line note.
            if (kind == OrderDocumentKind.TransferRequest) {
                OutlinedTextField(
                    value = lineNote.value,
                    onValueChange = { lineNote.value = it },
                    label = { Text("Бележка") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Barcode counting for a revision. A finished total replaces the quantity and closes
            // the overlay. Scans arriving from outside pass through revisionPendingScan and are
            // cleared once consumed.
            if (panelHost.showRevisionWeightCount) {
                RevisionWeightCountOverlay(
                    item = item,
                    onDismiss = { panelHost.showRevisionWeightCount = false },
                    onComplete = { total ->
                        SetRevisionQuantityFromDoubleAction(quantity).invoke(total, item)
                        panelHost.showRevisionWeightCount = false
                    },
                    onLaunchCameraScan = onLaunchCameraScan,
                    scannerModeUsesCamera = scannerModeUsesCamera,
                    pendingExternalScan = revisionPendingScan.value,
                    onPendingExternalScanConsumed = { revisionPendingScan.value = null },
                )
            }
            // Cancel clears the selection and keypad, and add runs submitSelected.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancel, content = ComposableSingletonsItemPickerScreen.panelCancelLabel)
                Button(onClick = onSubmit, content = ComposableSingletonsItemPickerScreen.addLabel)
            }
        }
    }
}

/** Дата на партидата (ДД.ММ.ГГГГ) с календар. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LotDateField(
    label: @Composable () -> Unit,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
) {
    // Local to each field, so the two date fields open their calendars independently.
    val showCalendar = remember { mutableStateOf(false) }
    // Each edit goes through formatDdMmYyyyInput with both the previous and the new value, and its
    // result is what gets stored.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(formatDdMmYyyyInput(value, it)) },
        label = label,
        singleLine = true,
        trailingIcon = { IconButton(onClick = { showCalendar.value = true }, content = ComposableSingletonsItemPickerScreen.calendarIcon) },
        modifier = modifier,
    )
    if (showCalendar.value) {
        // Material 3 DatePicker works in UTC milliseconds, so the text is parsed at UTC. Text that
        // does not parse leaves the picker without a selection.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = parseDdMmYyyyToEpochMilli(value.text, ZoneOffset.UTC))
        DatePickerDialog(
            onDismissRequest = { showCalendar.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Converted back at UTC so the chosen day does not shift by the device
                        // time zone. Dismissing without a selection leaves the field unchanged.
                        onValueChange(TextFieldValue(localDateToDdMmYyyy(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())))
                    }
                    showCalendar.value = false
                }, content = ComposableSingletonsItemPickerScreen.okLabel)
            },
            dismissButton = {
                TextButton(onClick = { showCalendar.value = false }, content = ComposableSingletonsItemPickerScreen.dialogCancelLabel)
            },
        ) { DatePicker(pickerState) }
    }
}

/** Датата от полето (ДД.ММ.ГГГГ) като ISO дата за реда; празно дава null. */
private fun lotDateIso(raw: String): String? =
    parseDdMmYyyyToLocalDate(raw)?.toString() ?: raw.trim().ifEmpty { null }

/** Карта на стока в списъка на избора. */
@Composable
internal fun ItemRow(
    item: ItemDTO,
    isSelected: Boolean,
    hasSelection: Boolean,
    isInOrder: Boolean,
    selectionMarker: Int?,
    enableFavoriteSwipe: Boolean,
    activeLots: List<StoreDTO>,
    stockQuantity: Double?,
    itemPrice: Double,
    hasStock: Boolean,
    canQuickAdd: Boolean,
    onQuickAdd: () -> Unit,
    onAddToFavorite: () -> Unit,
    onShowDescription: () -> Unit,
    onSelect: () -> Unit,
) {
    // The whole card selects the item.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable(onClick = onSelect),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Background priority: the selected item first, then an item already in the
                // document, then a plain card that fades further while another item is selected.
                isSelected -> MaterialTheme.colorScheme.primaryContainer
                isInOrder -> MaterialTheme.colorScheme.secondaryContainer
                else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (hasSelection) 0.3f else 0.6f)
            }
        ),
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.SemiBold)
                // Code, price and stock are joined with " · ", and a missing code or stock is left
                // out.
                Text(
                    listOfNotNull(item.code, formatPrice2(itemPrice), stockQuantity?.let { "нал. ${formatPriceCompact(it)}" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
                // One line per active lot with its quantity. A null quantity shows as 0.
                activeLots.forEach { lot ->
                    Text("Партида ${lot.lot.orEmpty()}: ${formatPriceCompact(lot.quantity ?: 0.0)}", style = MaterialTheme.typography.labelSmall)
                }
            }
            // 71 е маркерът „Любими“.
            // Същото действие маха стока от „Любими“.
            if (enableFavoriteSwipe) TextButton(onClick = onAddToFavorite) { Text(if (selectionMarker == 71) "★" else "☆") }
            else if (selectionMarker == 71) Badge { Text("★") }
            // The "i" button shows only for items with a non-blank description.
            if (!item.description.isNullOrBlank()) TextButton(onClick = onShowDescription) { Text("i") }
            // "+1" needs both stock and an allowed quick add.
            if (hasStock && canQuickAdd) TextButton(onClick = onQuickAdd) { Text("+1") }
        }
    }
}

/** Ред на група стоки с броя стоки в клона ѝ. */
@Composable
internal fun GroupRow(name: String, count: Int, onClick: () -> Unit) {
    // A group row shows the item count of its whole branch as a badge.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("▸ $name", modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
        Badge { Text(count.toString()) }
    }
}

/**
 * Thin accessors that read or write a MutableState's value.
 */
internal fun <T> setGroupStack(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> groupStackValue(state: MutableState<T>): T = state.value
internal fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
internal fun setSelectedItem(state: MutableState<ItemDTO?>, value: ItemDTO?) { state.value = value }
internal fun setDescriptionPanelItem(state: MutableState<ItemDTO?>, value: ItemDTO?) { state.value = value }

/** Броят стоки в групата и подгрупите ѝ (по код), по избор само наличните. */
internal fun itemPickerCountInBranch(
    group: GoodsGroupDTO,
    allItems: List<ItemDTO>,
    itemGroups: List<GoodsGroupDTO>,
    stockFilterItems: Map<Int, Double>,
    filterByStock: Boolean,
): Int {
    // The branch is found by code prefix, so a group includes itself and every group whose code
    // starts with its code. Group "01" covers "01", "0101" and "010203".
    val ids = itemGroups.filter { it.code.startsWith(group.code) }.map { it.id }.toSet()
    // Counts items in those groups. With the filter on, only items whose stock StoreQuantityRules
    // treats as meaningful are counted, and a missing stock counts as 0.
    return allItems.count { it.groupId in ids && (!filterByStock || StoreQuantityRules.isMeaningful(stockFilterItems[it.id] ?: 0.0)) }
}

/** Цената за документа: доставна при доставка (последна доставна, ако има), иначе продажна по ценовата група. */
internal fun unitPriceForDocument(
    isDeliveryDocument: Boolean,
    effectivePriceGroup: Int,
    lastPrices: Map<Int, Double>,
    item: ItemDTO,
): Double = lastPrices[item.id]
    ?: if (isDeliveryDocument) item.lastDeliveryPriceIn ?: item.priceIn ?: 0.0
    else item.catalogSalePriceForObjectPriceGroup(effectivePriceGroup)

/**
 * Catalogue sale price of the item for the given price group.
 */
internal fun catalogSalePriceForObject(objectPriceGroup: Int, item: ItemDTO): Double =
    item.catalogSalePriceForObjectPriceGroup(objectPriceGroup)

/** Партидите на стоката, намалени с количествата, които редовете на документа вече вземат. */
internal fun List<StoreDTO>.remainingLotsAfterDocument(
    itemId: Int,
    selectedRows: List<OrderRow>,
    initialEditRow: OrderRow?,
    initialEditOnly: Boolean,
): List<StoreDTO> {
    // With initialEditOnly only the row being edited counts. Otherwise all rows count except that
    // row, compared by identity.
    val rows = if (initialEditOnly) listOfNotNull(initialEditRow) else selectedRows.filter { it !== initialEditRow }
    // Each lot loses the quantity of the rows with the same item, lot id and lot number. A lot of
    // 10 with rows of 3 and 2 leaves 5. A null lot quantity counts as 0, and the result can fall
    // below zero.
    return map { lot ->
        val taken = rows.filter { it.item.id == itemId && it.lotId == lot.lotId && it.lot == lot.lot }.sumOf { it.quantity }
        lot.copy(quantity = (lot.quantity ?: 0.0) - taken)
    }
}

/** Бързо добавяне (+1) е възможно, когато стоката не иска ръчна партида и има наличност за продажбата. */
internal fun isQuickAddActiveForItem(
    selectionOnlyMode: Boolean,
    isTransferRequestFlow: Boolean,
    isPurchaseFlow: Boolean,
    lotPolicyMode: Int,
    relaxSaleStockListFilter: Boolean,
    isRevisionFlow: Boolean,
    isStornoCreditFlow: Boolean,
    isManualLotPolicy: Boolean,
    lotsSupportedByConfig: Boolean,
    effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    selectedRows: List<OrderRow>,
    initialEditRow: OrderRow?,
    storeItems: Map<Int, Double>,
    storeLotsByItem: Map<Int, List<StoreDTO>>,
    item: ItemDTO,
): Boolean {
    // Checked in order. A selection-only picker, a manual lot policy or any lotPolicyMode other
    // than 0 never allows quick add.
    if (selectionOnlyMode || isManualLotPolicy || lotPolicyMode != 0) return false
    // Purchases, transfer requests and revisions need no stock, so quick add is always allowed
    // there.
    if (isPurchaseFlow || isTransferRequestFlow || isRevisionFlow) return true
    // Storno allows quick add only when no lot has to be typed by hand for the item.
    if (isStornoCreditFlow) return !stornoManualLotFieldsForItem(isStornoCreditFlow, lotsSupportedByConfig, effectiveStoreLotsByItem, item.id)
    // A sale with negative stock allowed skips the stock check.
    if (relaxSaleStockListFilter) return true
    // Only the item's other document rows count, not the row being edited.
    val inDoc = selectedRows.filter { it.item.id == item.id && it !== initialEditRow }.sumOf { it.quantity }
    // At least one whole unit must remain. Stock 3 with 2.5 in the document leaves 0.5 and blocks
    // quick add. The 1e-9 margin absorbs floating-point error just under 1.
    return (storeItems[item.id] ?: 0.0) - inDoc >= 1.0 - 1e-9
}

/** Сторно без партиди в склада: партидата се въвежда ръчно. */
internal fun stornoManualLotFieldsForItem(
    isStornoCreditFlow: Boolean,
    lotsSupportedByConfig: Boolean,
    effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    itemId: Int,
): Boolean = isStornoCreditFlow && lotsSupportedByConfig && effectiveStoreLotsByItem[itemId].isNullOrEmpty()

/** Бързо добавяне на една бройка по цената от картата. */
internal fun performQuickAdd(
    isTransferRequestFlow: Boolean, isPurchaseFlow: Boolean, lotPolicyMode: Int,
    relaxSaleStockListFilter: Boolean, isRevisionFlow: Boolean, isStornoCreditFlow: Boolean,
    storeItems: Map<Int, Double>, storeLotsByItem: Map<Int, List<StoreDTO>>,
    selectedRows: List<OrderRow>, initialEditRow: OrderRow?, lotsSupportedByConfig: Boolean, maxLineDiscountPercent: Double,
    onTransferRequestLineNote: (String) -> Unit, onItemSelected: ItemPickedHandler, lotSelectionError: MutableState<String?>,
    transferRequestLineNote: MutableState<String>, searchFilterLocked: MutableState<Boolean>, preserveSearchAfterNextAdd: MutableState<Boolean>,
    addedMessage: MutableState<String?>, selectedItem: MutableState<ItemDTO?>, revisionWeightCountedTotal: MutableState<Double>,
    quantity: MutableState<TextFieldValue>, price: MutableState<String>, lineDiscount: MutableState<TextFieldValue>, barcodeAmbiguousIds: MutableState<Set<Int>>,
    searchQuery: MutableState<String>, searchHardwareEditText: MutableState<EditText?>, scope: CoroutineScope, scannerMode: String, keyboardController: SoftwareKeyboardController?,
    searchFocusRequester: FocusRequester, searchKeyboardShowKey: MutableState<Int>, context: Context, searchKeyboardSuppressKey: MutableState<Int>,
    pendingProgrammaticFocus: MutableState<Boolean>, purchaseLot: MutableState<String>, purchaseExpiry: MutableState<TextFieldValue>,
    purchaseProduction: MutableState<TextFieldValue>, purchaseSerial: MutableState<String>, purchaseLocation: MutableState<String>,
    pendingRevisionNewLot: MutableState<RevisionNewLotDraft?>, salePriceText: MutableState<String>, salesMarkupText: MutableState<String>,
    tradeDiscountText: MutableState<String>, deliveryTotalText: MutableState<String>, deliveryListPrice: MutableState<Double>,
    isManualLotPolicy: Boolean, effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>, item: ItemDTO, itemPrice: Double,
) {
    // Clears a lot error left by an earlier submit.
    lotSelectionError.value = null
    // The note is used only in a transfer request, where it is also reported to the caller.
    val note = if (isTransferRequestFlow) transferRequestLineNote.value.trim() else ""
    if (isTransferRequestFlow) onTransferRequestLineNote(note)
    // One unit at the card's price with no discount, lot, dates or delivery values.
    onItemSelected(item, itemPrice, 1.0, 0.0, null, 0, null, null, null, null, note.ifEmpty { null }, null, null, 0.0, 0.0)
    addedMessage.value = "Добавено: ${item.name} × 1"
    barcodeAmbiguousIds.value = emptySet()
    // The search is cleared unless it is locked or the caller asked to keep it once. The keep flag
    // resets after every add.
    if (!preserveSearchAfterNextAdd.value && !searchFilterLocked.value) searchQuery.value = ""
    preserveSearchAfterNextAdd.value = false
    // Closes any open panel.
    selectedItem.value = null
    // Sends focus back to the search so the next scan or search can start without a tap.
    scheduleSearchFieldRefocus(
        scope, scannerMode, keyboardController, selectedItem, searchFocusRequester, searchKeyboardShowKey,
        context, searchKeyboardSuppressKey, searchHardwareEditText, searchQuery, pendingProgrammaticFocus,
    )
}

/** Връща фокуса в полето за търсене след добавяне (без клавиатура при хардуерен скенер). */
internal fun scheduleSearchFieldRefocus(
    scope: CoroutineScope,
    scannerMode: String,
    keyboardController: SoftwareKeyboardController?,
    selectedItemState: MutableState<ItemDTO?>,
    searchFocusRequester: FocusRequester,
    searchKeyboardShowKeyState: MutableState<Int>,
    context: Context,
    searchKeyboardSuppressKeyState: MutableState<Int>,
    searchHardwareEditTextState: MutableState<EditText?>,
    searchQueryState: MutableState<String>,
    pendingProgrammaticFocusState: MutableState<Boolean>,
) {
    // The short delay lets the state changes from the add settle first. It is skipped when an item
    // was selected in the meantime.
    scope.launch {
        delay(60)
        if (selectedItemState.value != null) return@launch
        // Marks the coming focus as programmatic.
        pendingProgrammaticFocusState.value = true
        // In keyboard mode, the show counter is bumped and Compose focus is requested, guarded
        // because requestFocus throws when the requester is not attached.
        if (scannerMode == "keyboard") {
            searchKeyboardShowKeyState.value += 1
            runCatching { searchFocusRequester.requestFocus() }
        } else {
            // In scanner modes the soft keyboard is suppressed and hidden, and the EditText takes
            // focus directly so that scanner input lands in the field without a keyboard.
            searchKeyboardSuppressKeyState.value += 1
            keyboardController?.hide()
            searchHardwareEditTextState.value?.requestFocus()
        }
    }
}

/** Форматирует цену с точностью до 4 знаков, отбрасывая лишние нули (не меньше 2 знаков после точки). */
internal fun formatPriceCompact(v: Double): String {
    // Locale.US keeps the decimal separator a dot whatever the device locale, so the dot
    // search below finds it for finite values; rounding to four places happens here.
    val raw = String.format(Locale.US, "%.4f", v)
    // The index of the decimal point that the trimming below stops at.
    val dot = raw.indexOf('.')
    var end = raw.length
    // Trims trailing zeros but keeps at least two fraction digits: 12.5 gives "12.5000" then
    // "12.50", 2.125 gives "2.125", 3.14159 gives "3.1416".
    while (end > dot + 3 && raw[end - 1] == '0') end--
    return raw.substring(0, end)
}

/**
 * Two fixed decimals with a dot whatever the device locale, for example 1.5 gives "1.50".
 */
internal fun formatPrice2(v: Double): String = String.format(Locale.US, "%.2f", v)

/** Число от полето: запетая или точка, празно или невалидно дава null. */
internal fun parseDecimalText(raw: String): Double? = raw.trim().replace(',', '.').toDoubleOrNull()

/** Доставка: търговската отстъпка започва от 0, сумата е цена × количество. */
internal fun initDeliveryHelpers(
    tradeDiscountText: MutableState<String>,
    price: MutableState<String>,
    quantity: MutableState<TextFieldValue>,
    deliveryTotalText: MutableState<String>,
    priceText: String,
) {
    // Used when a delivery line starts. The trade discount is reset so that the first total is
    // price × quantity.
    price.value = priceText
    tradeDiscountText.value = "0"
    // Unparseable price or quantity counts as 0. Price "4.5" with quantity "2" gives a total of
    // "9.00".
    val total = (parseDecimalText(priceText) ?: 0.0) * (parseQtyExpression(quantity.value.text) ?: 0.0)
    deliveryTotalText.value = formatPrice2(total)
}

/** Надценката в % от доставната и продажната цена; празна, когато доставната е нула. */
internal fun recomputeMarkupFromPrices(salesMarkupText: MutableState<String>, purchasePriceRaw: String, salePriceRaw: String) {
    // An unparseable purchase price counts as 0, which leaves the markup empty.
    val buy = parseDecimalText(purchasePriceRaw) ?: 0.0
    val sell = parseDecimalText(salePriceRaw)
    // Markup is sell / buy − 1 in percent. Buy 10 and sell 12.5 give "25.00", and a missing sale
    // price also gives an empty markup.
    salesMarkupText.value = if (buy > 0.0 && sell != null) formatPrice2((sell / buy - 1.0) * 100.0) else ""
}

/** Нова партида, въведена при ревизия, преди да бъде добавена като ред. */
class RevisionNewLotDraft(val itemId: Int, val lot: String, val endDate: String, val quantity: Double)

/** Един сканиран баркод при броене на стока и количеството от него. */
data class RevisionWeightScanLine(val barcodeDisplay: String, val quantity: Double)

/** Баркодът от скенера без интервали и управляващи знаци. */
internal fun normalizeBarcodeScanInput(raw: String): String = raw.filter { !it.isWhitespace() && !it.isISOControl() }

/**
 * Количеството от един сканиран баркод на стоката: 1 за собствен баркод; за тегловен EAN-13
 * ("2" + код на стоката от 6 цифри + 5 цифри грамаж + контролна) грамажът в килограми. Null, когато
 * баркодът не е на тази стока.
 */
internal fun parseBarcodeCountQuantityForItem(item: ItemDTO, code: String): Double? {
    // The item's own barcodes, cleaned the same way as scans, with empty ones dropped.
    val own = listOfNotNull(item.barcode, item.barcode2, item.barcode3).map { normalizeBarcodeScanInput(it) }.filter { it.isNotEmpty() }
    // A scan equal to one of them, ignoring case, counts as one unit.
    if (own.any { it.equals(code, ignoreCase = true) }) return 1.0
    // Otherwise only a 13-digit code starting with "2" is read as a weighted barcode. Anything
    // else does not belong to the item.
    if (code.length != 13 || !code.startsWith("2") || !code.all { it.isDigit() }) return null
    // The first seven characters are the "2" plus the six-digit item code.
    val plu = code.substring(0, 7)
    // One of the item's own barcodes must be at least seven characters long and start with those
    // seven characters.
    if (own.none { it.length >= 7 && it.startsWith(plu) }) return null
    // Characters 8 to 12 are grams, converted to kilograms. Code "2123456012345" gives 1234 g,
    // which is 1.234.
    return code.substring(7, 12).toInt() / 1000.0
}

/** Преброеното количество в полето за количество (без десетични за бройки). */
internal fun setRevisionQuantityFromDouble(quantity: MutableState<TextFieldValue>, value: Double, item: ItemDTO) {
    // Items measured in "бр." with a whole value get an integer text, so 3.0 shows as "3".
    // Anything else uses the compact form, so 2.5 shows as "2.50".
    val text = if (item.measure?.trim() == "бр." && value == Math.floor(value)) value.toLong().toString() else formatPriceCompact(value)
    quantity.value = TextFieldValue(text)
}

/** Доставка: сумата на реда = цена × количество, намалена с търговската отстъпка. */
internal fun recomputeDeliveryTotal(
    price: MutableState<String>,
    quantity: MutableState<TextFieldValue>,
    deliveryTotalText: MutableState<String>,
    tradeDiscountText: MutableState<String>,
) {
    // The discount is clamped to [0, 100], and unparseable text counts as 0.
    val discount = (parseDecimalText(tradeDiscountText.value) ?: 0.0).coerceIn(0.0, 100.0)
    // Price 10, quantity 3 and discount 10 give 27.00. An unparseable price or quantity gives 0.
    val total = (parseDecimalText(price.value) ?: 0.0) * (parseQtyExpression(quantity.value.text) ?: 0.0) * (1.0 - discount / 100.0)
    deliveryTotalText.value = formatPrice2(total)
}

/**
 * Stores the raw discount text first and then recomputes the total with it.
 */
internal fun applyTradeDiscount(
    price: MutableState<String>,
    quantity: MutableState<TextFieldValue>,
    deliveryTotalText: MutableState<String>,
    tradeDiscountText: MutableState<String>,
    discountRaw: String,
) {
    tradeDiscountText.value = discountRaw
    recomputeDeliveryTotal(price, quantity, deliveryTotalText, tradeDiscountText)
}

/** Въведена сума на реда: цената става сума / количество, без търговска отстъпка. */
internal fun applyDeliveryTotal(
    quantity: MutableState<TextFieldValue>,
    price: MutableState<String>,
    tradeDiscountText: MutableState<String>,
    totalRaw: String,
) {
    // Nothing changes when the total does not parse or the quantity is zero or below, which also
    // avoids dividing by zero.
    val qty = parseQtyExpression(quantity.value.text) ?: 0.0
    val total = parseDecimalText(totalRaw) ?: return
    if (qty <= 0.0) return
    // A total of 25 with quantity 2 sets the price to "12.50". The discount becomes 0 because the
    // typed total is already the net amount.
    price.value = formatPriceCompact(total / qty)
    tradeDiscountText.value = "0"
}

/**
 * Setter for the message that the snackbar effect shows.
 */
internal fun setAddedMessage(state: MutableState<String?>, value: String?) { state.value = value }

/** Преброеното количество върху картата на стоката при ревизия. */
internal fun formatCountedQtyBadge(item: ItemDTO, qty: Double): String =
    "${formatPriceCompact(qty)} ${item.measure.orEmpty()}".trim()

/** Срокът на партидата (ISO дата, по избор с час) като ДД.ММ.ГГГГ; празен без дата. */
internal fun formatLotEndDate(raw: String?): String {
    // Only the first 10 characters are used, which drops a time part.
    val d = raw?.trim()?.take(10).orEmpty()
    // Text that is not shaped like yyyy-MM-dd is returned as those 10 characters unchanged.
    if (d.length != 10 || d[4] != '-' || d[7] != '-') return d
    // Rebuilds the date as dd.MM.yyyy.
    return "${d.substring(8, 10)}.${d.substring(5, 7)}.${d.substring(0, 4)}"
}

/** Стоката има само партиди без номер („NA“) в склада. */
internal fun itemHasOnlyNaStoreLots(effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>, item: ItemDTO): Boolean {
    // An item with no lots at all does not count as having only NA lots.
    val lots = effectiveStoreLotsByItem[item.id].orEmpty()
    // A null or blank lot number counts as "NA", compared ignoring case.
    return lots.isNotEmpty() && lots.all { it.lot.orEmpty().trim().ifBlank { "NA" }.equals("NA", ignoreCase = true) }
}

/** Продажната цена от доставната и надценката в %. */
internal fun recomputeSalePriceFromMarkup(price: MutableState<String>, salePriceText: MutableState<String>, markupRaw: String) {
    // Nothing changes while the purchase price or the markup does not parse.
    val buy = parseDecimalText(price.value) ?: return
    val markup = parseDecimalText(markupRaw) ?: return
    // Buy 8 with markup 25 gives a sale price of "10.00".
    salePriceText.value = formatPrice2(buy * (1.0 + markup / 100.0))
}

/**
 * Reads the delivery price from its state and recomputes the markup against the given sale price
 * text.
 */
internal fun recomputeMarkupFromSalePrice(price: MutableState<String>, salesMarkupText: MutableState<String>, salePriceRaw: String) {
    recomputeMarkupFromPrices(salesMarkupText, price.value, salePriceRaw)
}

/** Нова партида при ревизия от полетата на доставката: номер, срок и количество. */
internal fun buildRevisionNewLotDraftFromPurchaseFields(
    itemId: Int,
    supplier: String,
    markupPercent: Double?,
    pdzExpireDate: String,
    price: TextFieldValue,
    quantity: TextFieldValue,
    lotWarehouseSap: String,
    lotBatch: String,
): RevisionNewLotDraft =
    RevisionNewLotDraft(itemId, lotBatch.trim(), pdzExpireDate.trim(), parseQtyExpression(quantity.text) ?: 0.0)
