/*
 * Runs a Compose report that finds a client's sales of one item in one of the last three months,
 * for the object stored in shared preferences. The screen creates every state holder once and
 * passes the MutableState objects themselves to the content, the app bars and runSearch, so they
 * all read and write the same values. A one-time effect checks that the manager network is
 * reachable and loads partners from the offline cache or the API; a second effect prepares the
 * item catalog when the ITEM phase is entered. The user then walks PARTNER, MONTH, ITEM and
 * RESULTS. runSearch validates the choices, passes them to OrdersViewModel, runs its search and
 * turns the returned rows into document metadata before it switches to RESULTS. While the item
 * picker is open, it replaces the whole screen.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.ui.viewmodel.SaleItemSearchLineLotUi
import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bulgarian locale shared by the lot date formatter and the month label builder, so month names
 * and date patterns come out in Bulgarian.
 */
private val BG_LOCALE: Locale = Locale.forLanguageTag("bg-BG")

/** The steps of the search, in the order the screen walks them. */
internal enum class SaleItemSearchPhase { PARTNER, MONTH, ITEM, RESULTS }

/**
 * Builds the screen state, starts the partner load once and picks what to draw. That is either the
 * item picker (or its loading scaffold), or the phased content with the partner dialog drawn over
 * it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaleItemSearchReportScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel()
) {
    val context = LocalContext.current
    // Remembered so the preferences object is fetched once per composition; the three values below
    // are still read again on every recomposition.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // -1 means no object is stored. The item-phase effect and runSearch both treat any value of 0
    // or less as "no object".
    val objectId = prefs.getInt("object_id", -1)
    val objectName = prefs.getString("object_name", "") ?: ""
    val workMode = prefs.getInt("work_mode", 0)
    // Work modes 0 and 1 keep stock without lots; any other stored value works with lots (and the
    // lot filter), and a missing setting reads as 0.
    val lotsSupported = workMode != 0 && workMode != 1
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // View-model state that supplies the catalog, locations and loading flags used by the item
    // picker branch.
    val state by viewModel.newOrderState.collectAsState()

    // The holders are handed to the content and the bars, which read and write them directly.
    val phaseState = remember { mutableStateOf(SaleItemSearchPhase.PARTNER) }
    var phase by phaseState
    var partners by remember { mutableStateOf<List<PartnerDTO>>(emptyList()) }
    var partnerGroups by remember { mutableStateOf<List<PartnersGroupDTO>>(emptyList()) }
    // Starts true so the PARTNER phase shows a spinner, and the partner dialog stays hidden, until
    // the first effect finishes loading.
    val partnersLoadingState = remember { mutableStateOf(true) }
    var partnersLoading by partnersLoadingState
    // Starts true so the partner dialog opens by itself as soon as loading ends, without a tap.
    val showPartnerDialogState = remember { mutableStateOf(true) }
    var showPartnerDialog by showPartnerDialogState
    val selectedPartnerState = remember { mutableStateOf<PartnerDTO?>(null) }
    var selectedPartner by selectedPartnerState
    var partnerSearch by remember { mutableStateOf("") }
    // -1 stands for "no month chosen". runSearch refuses a negative index, and the ITEM phase
    // shows the period line only for 0 or more.
    val selectedMonthState = remember { mutableIntStateOf(-1) }
    var selectedMonth by selectedMonthState
    val selectedItemState = remember { mutableStateOf<ItemDTO?>(null) }
    var selectedItem by selectedItemState
    var selectedItemLabel by remember { mutableStateOf("") }
    // Lot filter text. The picker writes it, the ITEM text field edits it, and runSearch reads it
    // only when lots are supported.
    val lotFilterState = remember { mutableStateOf("") }
    val showItemPickerState = remember { mutableStateOf(false) }
    var showItemPicker by showItemPickerState
    val reportLoadingState = remember { mutableStateOf(false) }
    val reportErrorState = remember { mutableStateOf<String?>(null) }
    var reportError by reportErrorState
    val reportRowsState = remember { mutableStateOf<List<StornoCreditSalePickUi>>(emptyList()) }
    var reportRows by reportRowsState
    val reportDocumentsState = remember { mutableStateOf<List<SaleDocumentMetaDTO>>(emptyList()) }
    var reportDocuments by reportDocumentsState
    // Stays false until the first effect runs, which keeps the content on a full-screen spinner
    // instead of the phase UI.
    val managerCheckDoneState = remember { mutableStateOf(false) }
    var managerCheckDone by managerCheckDoneState
    val managerConnectionErrorState = remember { mutableStateOf<String?>(null) }
    var managerConnectionError by managerConnectionErrorState

    // Runs once when the screen enters composition. Binding the context and initialising the
    // network client come before the reachability test and any API call that depends on them.
    LaunchedEffect(Unit) {
        viewModel.bindContext(context)
        RetrofitClient.init(context)
        // Set before the reachability test so the content leaves its spinner and shows either the
        // connection error or the partner phase.
        managerCheckDone = true
        if (!viewModel.isManagerNetworkReachable(context)) {
            // Setting this error hides the partner dialog, turns the content into an error
            // message, and makes the app bar back button leave the screen.
            managerConnectionError = "Справката изисква активна връзка с Мениджъра."
            partnersLoading = false
            showPartnerDialog = false
            return@LaunchedEffect
        }
        partnersLoading = true
        // Deleted partners are filtered out here and from the API result alike, so neither source
        // ever offers them in the dialog.
        val fromDevice = OfflineMasterDataCache.readPartners(context)
            .filter { !it.deleted }
        val gdev = OfflineMasterDataCache.readPartnerGroups(context)
        // A non-empty device cache is used with no network call at all. The cached groups are
        // taken even when that list is empty.
        if (fromDevice.isNotEmpty()) {
            partners = fromDevice
            partnerGroups = gdev
            partnersLoading = false
            return@LaunchedEffect
        }
        try {
            val api = RetrofitClient.apiService
            // All partners are fetched in one request capped at 50000 rows, and groups at 5000
            // rows below.
            val pr = api.getPartners(limit = 50000)
            // check throws on a non-success status with the HTTP code as its message. The catch
            // below turns that into a snackbar and leaves the partner list empty.
            check(pr.isSuccessful) { "HTTP ${pr.code()}" }
            partners = (pr.body() ?: emptyList()).filter { !it.deleted }
            // The groups response status is not checked; a null body simply becomes an empty group
            // list.
            val pg = api.getPartnersGroups(5000)
            partnerGroups = pg.body() ?: emptyList()
        } catch (e: Exception) {
            // showSnackbar suspends until the snackbar is dismissed, so the finally block runs,
            // and the dialog appears, only after that.
            snackbarHostState.showSnackbar("Грешка при зареждане на клиенти.")
        } finally {
            // Clears the loading flag on success and on failure, which lets the partner dialog
            // condition at the end of the screen become true.
            partnersLoading = false
        }
    }

    // Keyed on phase and objectId, so it re-runs on every phase change but acts only when ITEM is
    // entered with a positive object id.
    LaunchedEffect(phase, objectId) {
        if (phase == SaleItemSearchPhase.ITEM && objectId > 0) {
            viewModel.bindContext(context)
            // Checked before seeding, so cold records whether the device held any items at all.
            // The server bootstrap for the object is loaded only in that case.
            val cold = OfflineMasterDataCache.readItems(context).isEmpty()
            viewModel.seedSaleItemSearchCatalogFromLocalCache(context)
            if (cold) {
                viewModel.loadSaleDeliveryBootstrap(context, objectId)
            }
        }
    }

    // The picker takes over the whole screen. The return at the end of this block skips the main
    // scaffold and the partner dialog while it is open.
    if (showItemPicker) {
        val selectedLocation = state.selectedLocation
        // The location is matched by id against the list, and nothing matches when no location is
        // selected.
        val location = state.locations.firstOrNull { selectedLocation != null && it.id == selectedLocation.id }
        // Passed to the picker as the object price group. It falls back to 2 when no location
        // matched or the location has no price group.
        val locationPriceGroup = location?.priceGroup ?: 2
        // Partner price group wins when valid, then the location's, otherwise group 2.
        val priceGroup = selectedPartner?.priceGroup?.takeIf { it in 0..12 }
            ?: selectedLocation?.priceGroup?.takeIf { it in 0..9 }
            ?: 2
        // && binds tighter than ||, so the picker shows when neither loading flag is set, or
        // whenever items already exist. For example, isLoading true with a non-empty item list
        // still shows the picker.
        if (!state.isLoading && !state.isCatalogLoading || state.items.isNotEmpty()) {
            // A blank stored object name falls back to the selected location's name, then to an
            // empty string.
            val pickerObjectName = objectName.ifBlank { selectedLocation?.name ?: "" }
            // The picker opens in sale mode with no preselected rows, markers or discount
            // allowance. Only the item and its lot are taken from the selection.
            ItemPickerScreen(
                kind = OrderDocumentKind.Sale,
                items = state.items,
                itemGroups = state.itemGroups,
                storeItems = state.storeItems,
                storeLotsByItem = state.storeLotsByItem,
                selectedRows = emptyList<OrderRow>(),
                itemMarkers = emptyMap<Int, Int>(),
                showAvailableQuantities = true,
                // Items sold earlier may be out of stock now and must still be found.
                allowNegativeStore = true,
                objectPriceGroup = locationPriceGroup,
                maxLineDiscountPercent = 0.0,
                initialEditRow = null,
                preselectedItemId = null,
                onItemSelected = { item, qty, weight, rate, lotNo, boxQty, supplierGroup, hsCode, zSize, discPercent, discFormula, salesTaxPct, valRate, saleValue, marginPct ->
                    // Picking records the item, its label and (with lots) the picked lot as the
                    // lot filter; the other picker results are ignored.
                    onItemPicked(
                        lotsSupported, selectedItemState, lotFilterState, showItemPickerState, item, qty, weight, rate ?: 0.0, lotNo.orEmpty(),
                        boxQty, supplierGroup, hsCode, zSize, discPercent, discFormula, salesTaxPct, valRate, saleValue, marginPct,
                    )
                    selectedItemLabel = item.name
                },
                onFindByBarcode = { barcode, onResult -> viewModel.findItemsByBarcode(barcode, onResult) },
                onAddFavorite = null,
                onDismiss = { showItemPicker = false },
            )
        } else {
            // While the catalog is still loading and no items exist, a plain scaffold is shown
            // whose back button closes the picker.
            Scaffold(
                topBar = { SaleItemSearchTopBar(showItemPickerState) },
                content = ComposableSingletonsSaleItemSearchReportScreen.loadingContent,
            )
        }
        return
    }

    // Main scaffold for the phased content. Its app bar steps back through the phases, and its
    // snackbar host serves the load and search messages.
    Scaffold(
        topBar = {
            SaleItemSearchAppBar(navController, managerConnectionErrorState, phaseState, showPartnerDialogState)
        },
        snackbarHost = { SaleItemSearchSnackbar(snackbarHostState) },
    ) { padding ->
        SaleItemSearchContent(
            objectNumber = objectId,
            objectLabel = objectName,
            showPartidaField = lotsSupported,
            scope = scope,
            model = viewModel,
            controller = navController,
            selectedPartnerState = selectedPartnerState,
            readerSettingsReadyState = managerCheckDoneState,
            readerSettingsErrorState = managerConnectionErrorState,
            searchPhaseState = phaseState,
            branchPickLoadingState = partnersLoadingState,
            showPartnerPickerState = showPartnerDialogState,
            saleMonthIndexState = selectedMonthState,
            selectedItemState = selectedItemState,
            partidaFilterState = lotFilterState,
            showItemPickerState = showItemPickerState,
            searchLoadingState = reportLoadingState,
            searchErrorState = reportErrorState,
            snackbarHostState = snackbarHostState,
            matchesState = reportRowsState,
            resultActionState = reportDocumentsState,
            padding = padding,
        )
    }

    // The dialog is drawn over the content only after partners have loaded and when no connection
    // error was set.
    if (showPartnerDialog && !partnersLoading && managerConnectionError == null) {
        // -1 in preferences means no remembered group, and takeIf turns it into null for the
        // dialog.
        val lastGroupId = prefs.getInt("last_partner_group_id", -1).takeIf { it >= 0 }
        PartnerSearchDialog(
            partners,
            partnerGroups,
            false,
            false,
            null,
            partnerSearch,
            { partnerSearch = it },
            lastGroupId,
            { groupId: Int? ->
                prefs.edit().putInt("last_partner_group_id", groupId ?: -1).apply()
            },
            { partner ->
                selectedPartner = partner
                // Picking a partner closes the dialog and moves to MONTH. The month, item, label,
                // rows, documents and error are cleared so nothing from the previous client's
                // search carries over.
                showPartnerDialog = false
                phase = SaleItemSearchPhase.MONTH
                selectedMonth = -1
                selectedItem = null
                selectedItemLabel = ""
                reportRows = emptyList()
                reportDocuments = emptyList()
                reportError = null
            },
            { _, cb -> cb(false, "Недостъпно в тази справка.", null) },
            { _, cb -> cb(false, "Недостъпно в тази справка.", null) },
            { dismissAndPopIfNoPartner(navController, showPartnerDialogState, selectedPartnerState) },
        )
    }
}

// Stores the picked item, keeps its lot only in batch mode and closes the item dialog.
internal fun onItemPicked(
    returnBatchOnly: Boolean,
    selectedItemState: MutableState<ItemDTO?>,
    lotInputState: MutableState<String>,
    showItemDialogState: MutableState<Boolean>,
    dto: ItemDTO,
    initialQty: Double,
    initialWeight: Double,
    initialRate: Double,
    lotNo: String,
    boxQty: Int,
    supplierGroup: String?,
    hsCode: String?,
    zSize: String?,
    discPercent: Double?,
    discFormula: String?,
    salesTaxPct: Double?,
    valRate: Double?,
    saleValue: Double?,
    defaultMarginPct: Double,
) {
    // The picked item is stored in both modes, so the ITEM card and the search button react at
    // once.
    selectedItemState.value = dto
    // A blank or missing lot number becomes "NA". For example " L12 " gives "L12" and "" gives
    // "NA".
    val cleanLot = lotNo.trim().ifBlank { "NA" }
    // With lots, "NA" in any letter case becomes an empty filter, which means no lot restriction;
    // any other lot becomes the filter text.
    if (returnBatchOnly) {
        lotInputState.value =
            if (cleanLot.equals("NA", ignoreCase = true)) "" else cleanLot
        showItemDialogState.value = false
        return
    }

    // Without lots, the filter is always cleared so no stale lot text reaches the search.
    lotInputState.value = ""
    showItemDialogState.value = false
}

/**
 * Top bar for the picker's loading scaffold. Its back button clears the flag that drives the
 * picker branch, which returns to the phased content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SaleItemSearchTopBar(showItemDialogState: MutableState<Boolean>) {
    CenterAlignedTopAppBar(
        title = ComposableSingletonsSaleItemSearchReportScreen.itemDialogTitle,
        navigationIcon = {
            FilledTonalIconButton(
                onClick = { showItemDialogState.value = false },
                shape = CircleShape,
                content = ComposableSingletonsSaleItemSearchReportScreen.itemDialogBackIcon,
            )
        },
    )
}

/**
 * App bar whose back button walks one phase back. It leaves the screen only from PARTNER or when a
 * connection error is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SaleItemSearchAppBar(
    navController: NavController,
    errorMessageState: MutableState<String?>,
    activeTabState: MutableState<SaleItemSearchPhase>,
    partnerInputVisibleState: MutableState<Boolean>,
) {
    // The same 22% surface variant is used for the normal and scrolled container, so the bar does
    // not change colour on scroll.
    val surfaceSoft = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f)

    CenterAlignedTopAppBar(
        title = ComposableSingletonsSaleItemSearchReportScreen.saleItemSearchTitle,
        navigationIcon = {
            FilledTonalIconButton(
                onClick = {
                    when {
                        // Checked first, so a connection error leaves the screen from any phase.
                        errorMessageState.value != null -> navController.popBackStack()
                        activeTabState.value == SaleItemSearchPhase.PARTNER ->
                            navController.popBackStack()

                        // Going back from MONTH reopens the partner dialog. The chosen partner
                        // stays set until a new one is picked.
                        activeTabState.value == SaleItemSearchPhase.MONTH -> {
                            activeTabState.value = SaleItemSearchPhase.PARTNER
                            partnerInputVisibleState.value = true
                        }

                        // Going back from ITEM keeps the chosen month and item, so moving forward
                        // again reuses them.
                        activeTabState.value == SaleItemSearchPhase.ITEM ->
                            activeTabState.value = SaleItemSearchPhase.MONTH

                        // Going back from RESULTS keeps the rows, and a new search overwrites
                        // them.
                        activeTabState.value == SaleItemSearchPhase.RESULTS ->
                            activeTabState.value = SaleItemSearchPhase.ITEM
                    }
                },
                shape = CircleShape,
                content = ComposableSingletonsSaleItemSearchReportScreen.searchBackIcon,
            )
        },
        expandedHeight = 44.dp,
        windowInsets = TopAppBarDefaults.windowInsets,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = surfaceSoft,
            scrolledContainerColor = surfaceSoft,
        ),
    )
}

/**
 * Hosts the snackbars raised by the partner load and by runSearch.
 */
@Composable
internal fun SaleItemSearchSnackbar(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

/**
 * Main content of the sale item search screen: object and client header, then the
 * partner, month, item and results steps of the search.
 */
@Composable
private fun SaleItemSearchContent(
    objectNumber: Int,
    objectLabel: String,
    showPartidaField: Boolean,
    scope: CoroutineScope,
    model: OrdersViewModel,
    controller: NavController,
    selectedPartnerState: MutableState<PartnerDTO?>,
    readerSettingsReadyState: MutableState<Boolean>,
    readerSettingsErrorState: MutableState<String?>,
    searchPhaseState: MutableState<SaleItemSearchPhase>,
    branchPickLoadingState: MutableState<Boolean>,
    showPartnerPickerState: MutableState<Boolean>,
    saleMonthIndexState: MutableIntState,
    selectedItemState: MutableState<ItemDTO?>,
    partidaFilterState: MutableState<String>,
    showItemPickerState: MutableState<Boolean>,
    searchLoadingState: MutableState<Boolean>,
    searchErrorState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    matchesState: MutableState<List<StornoCreditSalePickUi>>,
    resultActionState: MutableState<List<SaleDocumentMetaDTO>>,
    padding: PaddingValues,
) {
    // Delegates over the shared holders. The var ones write straight back into state owned by
    // SaleItemSearchReportScreen.
    val selectedPartner by selectedPartnerState
    val readerSettingsReady by readerSettingsReadyState
    val readerSettingsError by readerSettingsErrorState
    val searchPhase by searchPhaseState
    val branchPickLoading by branchPickLoadingState
    var showPartnerPicker by showPartnerPickerState
    var saleMonthIndex by saleMonthIndexState
    val selectedItem by selectedItemState
    var partidaFilter by partidaFilterState
    var showItemPicker by showItemPickerState
    val searchLoading by searchLoadingState
    val searchError by searchErrorState
    val matches by matchesState
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An id of 0 or less shows a dash; a valid id with a blank name shows "обект #" and the
        // id, for example "обект #7".
        val objectNameDisplay = when {
            objectNumber <= 0 -> "—"
            objectLabel.isBlank() -> "обект #$objectNumber"
            else -> objectLabel
        }
        Text(
            text = "Обект: $objectNameDisplay",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The trimmed company2 is preferred, and an empty value falls back to company. runSearch
        // derives the partner name with the same rule.
        selectedPartner?.let { partner ->
            val clientDisplayName = partner.company2?.trim().orEmpty().ifEmpty { partner.company }
            Text(
                text = "Клиент: $clientDisplayName",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        when {
            // Spinner until the first effect marks the manager check done, so no phase UI appears
            // before the network test.
            !readerSettingsReady -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // A connection error replaces all phase content; only the app bar back button remains
            // to leave.
            readerSettingsError != null -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = readerSettingsError!!,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(24.dp),
                    )
                }
            }
            else -> {
                when (searchPhase) {
                    SaleItemSearchPhase.PARTNER -> {
                        // Spinner while partners load; afterwards a button reopens the dialog
                        // drawn by the main screen.
                        if (branchPickLoading) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        } else {
                            Text(
                                text = "Изберете клиент за търсене на продажби.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            FilledTonalButton(
                                onClick = { showPartnerPicker = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(if (selectedPartner != null) "Смени клиент" else "Избери клиент")
                            }
                        }
                    }
                    SaleItemSearchPhase.MONTH -> {
                        Text(
                            text = "Период на продажбите",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        // Options 0, 1 and 2 are months ago. A tap stores the index and moves to
                        // ITEM, which also triggers the catalog effect.
                        listOf<Int>(0, 1, 2).forEach { monthIndexOption: Int ->
                            val optionLabel = when (monthIndexOption) {
                                0 -> "Текущ месец"
                                1 -> "Предходен месец"
                                else -> "Преди 2 месеца"
                            }
                            FilledTonalButton(
                                onClick = { saleMonthIndex = monthIndexOption
                                    searchPhaseState.value = SaleItemSearchPhase.ITEM  },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    Text(text = optionLabel, fontWeight = FontWeight.SemiBold)
                                    // The second line shows the actual month and year, for example
                                    // the calendar month before the current one for option 1.
                                    Text(
                                        text = saleItemSearchMonthLabel(monthIndexOption),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    SaleItemSearchPhase.ITEM -> {
                        // The period line appears only after a month was chosen, since -1 marks
                        // "none".
                        if ((saleMonthIndex >= 0)) {
                            Text(
                                text = "Период: ${saleItemSearchMonthLabel(saleMonthIndex)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text(
                            text = "Стока за търсене",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        selectedItem?.let { item ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                                ),
                            ) {
                                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(text = item.name, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        text = "Код: ${item.code ?: "—"}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The lot line appears on the card only for a non-blank
                                    // filter, whether the picker set it or the user typed it.
                                    if (partidaFilter.isNotBlank()) {
                                        Text(
                                            text = "Партида: $partidaFilter",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }
                        // Opening the picker replaces the whole screen until an item is picked or
                        // the picker is dismissed.
                        FilledTonalButton(
                            onClick = {
                                showItemPicker = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(if (selectedItem != null) "Смени стока" else "Избери стока")
                        }
                        // The editable lot field exists only in lot work modes, so the picked lot
                        // can be changed or cleared before searching.
                        if (showPartidaField) {
                            OutlinedTextField(
                                value = partidaFilter,
                                onValueChange = { partidaFilter = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = ComposableSingletonsSaleItemSearchReportScreen.lotLabel,
                                placeholder = ComposableSingletonsSaleItemSearchReportScreen.lotPlaceholder,
                                singleLine = true,
                            )
                        }
                        // Inline spinner shown in ITEM while a search runs, although runSearch
                        // moves to RESULTS when it finishes.
                        if (searchLoading) {
                            Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                        searchError?.let { msg ->
                            Text(
                                text = msg,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                            )
                        }
                        // Enabled only with an item and no running search; runSearch checks the
                        // partner, object and month itself.
                        FilledTonalButton(
                            onClick = {
                                 runSearch(
                                    objectNumber,
                                    scope,
                                    model,
                                    selectedPartnerState,
                                    snackbarHostState,
                                    selectedItemState,
                                    saleMonthIndexState,
                                    searchLoadingState,
                                    searchErrorState,
                                    partidaFilterState,
                                    showPartidaField,
                                    matchesState,
                                    resultActionState,
                                    searchPhaseState,
                                )
                                    },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = selectedItem != null && !searchLoading,
                        ) {
                            Text(if (searchLoading) "Търсене…" else "Търси продажби")
                        }
                    }
                    // RESULTS shows the searched item above a spinner, an error or the list of
                    // matching sales.
                    SaleItemSearchPhase.RESULTS -> {
                        selectedItem?.let { item ->
                            Text(
                                text = "Стока: ${item.name}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        when {
                            searchLoading -> {
                                Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator()
                                }
                            }
                            // An empty result reaches this branch as the "no sales" text that
                            // runSearch sets, as does any search failure.
                            searchError != null -> {
                                Text(
                                    text = searchError!!,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.Center,
                                )
                            }
                            else -> {
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(bottom = 16.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    val resultItem = SaleItemSearchResultItem(matches, model, controller, selectedPartnerState, resultActionState)
                                    // Each key joins operation type and document number, and
                                    // LazyColumn requires keys to be unique within the list.
                                    items(matches.size, key = { "${matches[it].operationType}-${matches[it].documentNumber}" }) { index ->
                                        resultItem(this, index)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one matching sale: document number, date and time, price or total, lot details and
 * invoice number. Tapping it calls onClick.
 */
@Composable
internal fun SaleItemSearchResultCard(
    sale: StornoCreditSalePickUi,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "Продажба № ${sale.documentNumber}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The date comes from userRealTime when present, otherwise from docDate, and shows
                // its first 10 characters.
                Text(
                    text = formatSaleItemSearchDate(sale.userRealTime ?: sale.docDate),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The time comes only from userRealTime, so a sale without it shows a dash here.
                Text(
                    text = formatSaleItemSearchTime(sale.userRealTime),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The item unit price is shown when present, otherwise the document total. Both are
            // shown without sign and with a dot separator, so -12.5 becomes "12.50".
            val priceText = sale.itemUnitPrice?.let { unitPrice ->
                "Цена: ${String.format(Locale.US, "%.2f", unitPrice.absoluteValue)} лв."
            } ?: "Сума: ${String.format(Locale.US, "%.2f", sale.totalSum.absoluteValue)} лв."
            Text(
                text = priceText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
            // Every lot after the first gets a divider above it, and lots with no details draw
            // nothing.
            sale.itemSaleLots.forEachIndexed { index, lot ->
                SaleItemSearchLotMetaSection(
                    ui = lot,
                    showDivider = index > 0,
                )
            }
            // The invoice number appears only for sales flagged as invoiced, and a null number
            // prints as empty text.
            if (sale.hasInvoice) {
                Text(
                    text = "Ф-ра: ${sale.invoiceNumber.orEmpty()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

private fun selectItemPhase(
    index: Int,
    selectedLotIndexState: MutableIntState,
    phase: MutableState<SaleItemSearchPhase>,
) {
    selectedLotIndexState.intValue = index
    phase.value = SaleItemSearchPhase.ITEM
}

// Hides the partner dialog; leaves the screen when no partner has been chosen.
private fun dismissAndPopIfNoPartner(
    navController: NavController,
    partnerDialogVisibleState: MutableState<Boolean>,
    selectedPartnerState: MutableState<PartnerDTO?>,
) {
    partnerDialogVisibleState.value = false
    if (selectedPartnerState.value == null) {
        navController.popBackStack()
    }
}

/**
 * One "label: value" row. The value takes the remaining width through weight, so long values wrap
 * without pushing the label.
 */
@Composable
private fun SaleItemSearchLotMetaLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "$label:",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = 4.dp)
        )
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Blank or null gives null, so no lot line is drawn. "NA" in any case is normalised, so " nA "
 * becomes "NA"; anything else is returned trimmed.
 */
private fun saleItemSearchLotLabel(lot: String?): String? {
    val t = lot?.trim().orEmpty()
    if (t.isEmpty()) return null
    if (t.equals("NA", ignoreCase = true)) return "NA"
    return t
}

/**
 * Values shorter than 10 characters are returned as they are. Otherwise the first 10 are parsed as
 * an ISO yyyy-MM-dd date and shown as dd.MM.yyyy, and on a parse error the raw first 10 characters
 * are shown.
 */
private fun saleItemSearchLotDateLabel(raw: String?): String? {
    val s = raw?.trim().takeIf { !it.isNullOrEmpty() } ?: return null
    if (s.length < 10) return s
    return try {
        LocalDate.parse(s.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy", BG_LOCALE))
    } catch (_: Exception) {
        s.take(10)
    }
}

// Name of the month monthsAgo months back, with its first letter in title case.
private fun saleItemSearchMonthLabel(monthsAgo: Int): String {
    // "LLLL" gives the stand-alone month name in Bulgarian, which may start in lower case.
    // replaceFirstChar capitalises only a lower-case first letter.
    return LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
        .format(DateTimeFormatter.ofPattern("LLLL yyyy", BG_LOCALE))
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(BG_LOCALE) else it.toString() }
}

/**
 * Assumes an ISO value and keeps its date part. Anything shorter than 10 characters, including
 * null, shows a dash.
 */
private fun formatSaleItemSearchDate(raw: String?): String {
    val d = raw?.trim().orEmpty()
    return if (d.length >= 10) d.take(10) else "—"
}

/**
 * For a timestamp of 19 or more characters, the characters 11 to 18 are the HH:mm:ss part, so
 * "…T14:05:33.120" gives "14:05:33". Shorter values keep their last 8 characters.
 */
private fun formatSaleItemSearchTime(raw: String?): String {
    val ts = raw?.trim().orEmpty()
    if (ts.isEmpty()) return "—"
    return try {
        if (ts.length >= 19) ts.substring(11, 19) else ts.takeLast(8)
    } catch (_: Exception) {
        "—"
    }
}

// Small accessors that read and write the Compose state values used by the sale item search report screen.

private fun currentPhase(
    state: androidx.compose.runtime.MutableState<SaleItemSearchPhase>,
): SaleItemSearchPhase = state.value

private fun partners(
    state: androidx.compose.runtime.MutableState<List<PartnerDTO>>,
): List<PartnerDTO> = state.value

private fun partnerGroups(
    state: androidx.compose.runtime.MutableState<List<PartnersGroupDTO>>,
): List<PartnersGroupDTO> = state.value

private fun showPartnerDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowPartnerDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun showGroupDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowGroupDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun selectedPartner(
    state: androidx.compose.runtime.MutableState<PartnerDTO?>,
): PartnerDTO? = state.value

private fun searchText(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value

private fun selectedIndex(
    state: androidx.compose.runtime.MutableIntState,
): Int = state.intValue

private fun selectedItem(
    state: androidx.compose.runtime.MutableState<ItemDTO?>,
): ItemDTO? = state.value

private fun barcode(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value

private fun showItemDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowItemDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun showConfirmDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowConfirmDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun reason(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value

private fun stornoPicks(
    state: androidx.compose.runtime.MutableState<List<StornoCreditSalePickUi>>,
): List<StornoCreditSalePickUi> = state.value

private fun saleDocuments(
    state: androidx.compose.runtime.MutableState<List<SaleDocumentMetaDTO>>,
): List<SaleDocumentMetaDTO> = state.value

private fun showSaleDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = state.value

private fun setShowSaleDialog(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun comment(
    state: androidx.compose.runtime.MutableState<String>,
): String = state.value

// Validates the selections, stores the search parameters and runs the search,
// then publishes results, metadata, errors and phase.
private fun runSearch(
    objectId: Int,
    scope: kotlinx.coroutines.CoroutineScope,
    model: OrdersViewModel,
    partnerState: MutableState<PartnerDTO?>,
    snackbarHostState: SnackbarHostState,
    itemState: MutableState<ItemDTO?>,
    monthsAgoState: MutableIntState,
    searchLoadingState: MutableState<Boolean>,
    searchErrorState: MutableState<String?>,
    lotFilterState: MutableState<String>,
    lotsSupported: Boolean,
    searchResultsState: MutableState<List<StornoCreditSalePickUi>>,
    searchMetaState: MutableState<List<SaleDocumentMetaDTO>>,
    phaseState: MutableState<SaleItemSearchPhase>,
) {
    // Checks run in order: partner, item, object, then month. The first failure shows a snackbar
    // and returns before any loading state is touched.
    val p = selectedPartner(partnerState) ?: run {
        scope.launch { snackbarHostState.showSnackbar("Изберете клиент.") }
        return
    }
    val item = selectedItem(itemState) ?: run {
        scope.launch { snackbarHostState.showSnackbar("Изберете стока.") }
        return
    }
    if (objectId <= 0) {
        scope.launch { snackbarHostState.showSnackbar("Няма избран обект.") }
        return
    }
    val months = selectedIndex(monthsAgoState)
    if (months < 0) {
        scope.launch { snackbarHostState.showSnackbar("Изберете период.") }
        return
    }
    // Loading is set and the old error cleared before the coroutine starts, so the ITEM spinner
    // and the disabled button appear at once.
    searchLoadingState.value = true
    searchErrorState.value = null
    // The target item and lot (lot only in lot modes) and the months-ago value are handed to the
    // view model before the search call.
    model.setSaleItemSearchTarget(
        item.id,
        if (lotsSupported) searchText(lotFilterState) else null,
    )
    model.setSaleItemSearchMonthsAgo(months)
    scope.launch {
        try {
            // The lot filter is read again inside the coroutine. After trimming, a blank value
            // becomes null, which means no lot restriction.
            val lf = if (lotsSupported) searchText(lotFilterState) else null
            val rows = model.searchSalesContainingItemApi(
                objectId,
                p.id,
                item.id,
                selectedIndex(monthsAgoState),
                lf?.trim()?.takeIf { it.isNotEmpty() },
            )
            searchResultsState.value = rows
            // One metadata entry is built per row, in row order, carrying the chosen partner's id
            // and display name.
            val meta: List<SaleDocumentMetaDTO> = rows.map { row ->
                SaleDocumentMetaDTO(
                    operationType = row.operationType,
                    documentNumber = row.documentNumber,
                    hasInvoice = row.hasInvoice,
                    invoiceNumber = row.invoiceNumber,
                    documentDate = row.docDate,
                    partnerId = p.id,
                    partnerName = p.company2?.trim()?.takeIf { it.isNotEmpty() } ?: p.company,
                    userRealTime = row.userRealTime,
                    documentTotal = row.totalSum,
                    hasFiscalBon = row.hasFiscalBon,
                )
            }
            searchMetaState.value = meta
            // An empty result becomes a message, so RESULTS shows text instead of an empty list.
            searchErrorState.value = if (rows.isEmpty()) {
                "Няма продажби с тази стока за избрания период."
            } else {
                null
            }
        } catch (e: Exception) {
            // The exception message is used when it is non-blank; otherwise a generic search error
            // text is used. Rows and metadata are cleared in both cases.
            val msg = e.message?.trim().orEmpty().ifBlank { "Грешка при търсене." }
            searchErrorState.value = msg
            searchResultsState.value = emptyList()
            searchMetaState.value = emptyList()
            // showSnackbar suspends until dismissal, so the finally block, and with it the phase
            // switch, waits until this snackbar closes.
            snackbarHostState.showSnackbar(msg)
        } finally {
            // On success, failure or cancellation alike, loading is cleared and the screen moves
            // to RESULTS.
            searchLoadingState.value = false
            phaseState.value = SaleItemSearchPhase.RESULTS
        }
    }
}

// Draws the non-empty lot details in a column, under an optional divider; draws nothing when all are empty.
@Composable
private fun SaleItemSearchLotMetaSection(
    ui: SaleItemSearchLineLotUi,
    showDivider: Boolean,
) {
    // Each detail is normalised to null when empty, so the later all-null test decides whether
    // anything is drawn.
    val parti = saleItemSearchLotLabel(ui.lot)
    val shelfEnd = saleItemSearchLotDateLabel(ui.endDate)
    val produced = saleItemSearchLotDateLabel(ui.productionDate)
    val serial = ui.serialNo?.trim()?.takeIf { it.isNotEmpty() }
    val location = ui.storageLocation?.trim()?.takeIf { it.isNotEmpty() }
    // Quantities within 1e-9 of zero count as absent. Others get 3 decimals with trailing zeros
    // and the dot stripped, so 2.500 gives "2.5", 3.000 gives "3" and -1.250 gives "-1.25".
    val qty = ui.quantity?.takeIf { abs(it) > 1e-9 }?.let { q ->
        String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
    }
    // With every detail empty, nothing is drawn, not even the divider, so empty lots leave no gap
    // in the card.
    if (parti == null && shelfEnd == null && produced == null && serial == null && location == null && qty == null) {
        return
    }
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
    // Lines always follow the order lot, quantity, best-before, production date, serial number,
    // location, each only when present.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        parti?.let { SaleItemSearchLotMetaLine("Партида", it) }
        qty?.let { SaleItemSearchLotMetaLine("К-во", it) }
        shelfEnd?.let { SaleItemSearchLotMetaLine("Годно до", it) }
        produced?.let { SaleItemSearchLotMetaLine("Произведено", it) }
        serial?.let { SaleItemSearchLotMetaLine("Сериен №", it) }
        location?.let { SaleItemSearchLotMetaLine("Локация", it) }
    }
}
