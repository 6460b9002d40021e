package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.ui.viewmodel.OrderRow
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import java.util.Locale

private val BG_LOCALE: Locale = Locale.forLanguageTag("bg-BG")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaleItemSearchReportScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel()
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    val objectId = prefs.getInt("object_id", -1)
    val objectName = prefs.getString("object_name", "") ?: ""
    val workMode = prefs.getInt("work_mode", 0)
    // Only modes 0 and 1 count as online; any other stored value is offline, and a missing setting
    // reads as 0.
    val offline = workMode != 0 && workMode != 1
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val state by viewModel.newOrderState.collectAsState()

    var phase by remember { mutableStateOf(SaleItemSearchPhase.PARTNER) }
    var partners by remember { mutableStateOf<List<PartnerDTO>>(emptyList()) }
    var partnerGroups by remember { mutableStateOf<List<PartnersGroupDTO>>(emptyList()) }
    var partnersLoading by remember { mutableStateOf(true) }
    var showPartnerDialog by remember { mutableStateOf(true) }
    var selectedPartner by remember { mutableStateOf<PartnerDTO?>(null) }
    var partnerSearch by remember { mutableStateOf("") }
    var selectedMonth by remember { mutableIntStateOf(-1) }
    var selectedItem by remember { mutableStateOf<ItemDTO?>(null) }
    var selectedItemLabel by remember { mutableStateOf("") }
    var showItemPicker by remember { mutableStateOf(false) }
    var reportLoading by remember { mutableStateOf(false) }
    var reportError by remember { mutableStateOf<String?>(null) }
    var reportRows by remember { mutableStateOf<List<Any>>(emptyList()) }
    var reportDocuments by remember { mutableStateOf<List<Any>>(emptyList()) }
    var managerCheckDone by remember { mutableStateOf(false) }
    var managerConnectionError by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        viewModel.bindContext(context)
        RetrofitClient.init(context)
        managerCheckDone = true
        // When the manager is unreachable, loading is cleared and the dialog is hidden, so the
        // partner dialog never opens and back leaves the screen.
        if (!viewModel.isManagerNetworkReachable(context)) {
            managerConnectionError = "Справката изисква активна връзка с Мениджъра."
            partnersLoading = false
            showPartnerDialog = false
            return@LaunchedEffect
        }
        partnersLoading = true
        val fromDevice = OfflineMasterDataCache.readPartners(context)
            .filter { !it.deleted }
        val gdev = OfflineMasterDataCache.readPartnerGroups(context)
        // A non-empty device cache wins, and the network is not asked at all, even if the cached
        // group list is empty.
        if (fromDevice.isNotEmpty()) {
            partners = fromDevice
            partnerGroups = gdev
            partnersLoading = false
            return@LaunchedEffect
        }
        try {
            val api = RetrofitClient.apiService
            val pr = api.getPartners(limit = 50000)
            // A null body is treated as no partners; deleted partners are dropped here as for the
            // device cache.
            partners = (pr.body() ?: emptyList()).filter { !it.deleted }
            val pg = api.getPartnersGroups(5000)
            partnerGroups = pg.body() ?: emptyList()
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("Грешка при зареждане на клиенти.")
        } finally {
            // Cleared even after a failure, so the dialog still opens, then with whatever partners
            // were loaded, possibly none.
            partnersLoading = false
        }
    }

    // Keyed on phase, so it runs each time the screen enters the item phase; an objectId of 0 or
    // the -1 default skips all catalog loading.
    LaunchedEffect(phase, objectId) {
        if (phase == SaleItemSearchPhase.ITEM && objectId > 0) {
            viewModel.bindContext(context)
            // The cold check is read before seeding, so the bootstrap download is decided by
            // whether the device item cache was empty to begin with.
            val cold = OfflineMasterDataCache.readItems(context).isEmpty()
            viewModel.seedSaleItemSearchCatalogFromLocalCache(context)
            if (cold) {
                viewModel.loadSaleDeliveryBootstrap(context, objectId)
            }
        }
    }

    if (showItemPicker) {
        val selectedLocation = state.selectedLocation
        val location = state.locations.firstOrNull { selectedLocation != null && it.id == selectedLocation.id }
        // Passed to the picker separately from the combined price group below; with no selected
        // location, or none matching its id, it falls back to group 2.
        val locationPriceGroup = location?.priceGroup ?: 2
        // Partner price group wins when valid, then the location's, otherwise group 2.
        val priceGroup = selectedPartner?.priceGroup?.takeIf { it in 0..12 }
            ?: selectedLocation?.priceGroup?.takeIf { it in 0..9 }
            ?: 2
        // && binds tighter than ||, so the picker opens once neither the general nor the catalog
        // load is running, or at once if any items are already loaded, even mid-load.
        if (!state.isLoading && !state.isCatalogLoading || state.items.isNotEmpty()) {
            // A blank stored object name falls back to the selected location's name, then to an
            // empty string.
            val pickerObjectName = objectName.ifBlank { selectedLocation?.name ?: "" }
            ItemPickerScreen(
                state.items,
                state.itemGroups,
                null,
                true,
                state.storeItems,
                null,
                state.storeLotsByItem,
                null,
                state.workMode,
                locationPriceGroup,
                priceGroup,
                0.0,
                emptyList<OrderRow>(),
                emptyMap<Int, Double>(),
                emptyMap<Int, Int>(),
                false,
                0.0,
                state.vatIncluded,
                false,
                false,
                false,
                true,
                state.showCostPrices,
                0.0,
                false,
                false,
                null,
                false,
                false,
                false,
                false,
                pickerObjectName,
                null,
                false,
                null,
                true,
                { barcode, onResult -> viewModel.findItemsByBarcode(barcode, onResult) },
                { item, _, _, _, _, _, _, _, _, _, _, _, _, _, _ ->
                    selectedItem = item
                    // Picking only records the item and its label; the other picker results are
                    // ignored.
                    selectedItemLabel = item.name
                    showItemPicker = false
                },
                null,
                null,
                { _, done -> done(false, "") },
                null,
                null,
                null,
                { showItemPicker = false },
            )
        } else {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { },
                        navigationIcon = {
                            IconButton(onClick = { showItemPicker = false }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                            }
                        },
                    )
                },
            ) { padding ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
        // While the picker is open, neither the main scaffold nor the partner dialog is composed;
        // closing the picker brings both back with their state kept.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = {
                        if (phase != SaleItemSearchPhase.PARTNER && managerConnectionError == null) {
                            // From a later phase, back returns to partner selection and reopens
                            // the dialog instead of leaving the screen.
                            phase = SaleItemSearchPhase.PARTNER
                            showPartnerDialog = true
                        } else {
                            navController.popBackStack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        SaleItemSearchReportContent(
            padding = padding,
            objectId = objectId,
            objectName = objectName,
            offline = offline,
            scope = scope,
            viewModel = viewModel,
            navController = navController,
            snackbarHostState = snackbarHostState,
            selectedPartner = selectedPartner,
            managerCheckDone = managerCheckDone,
            managerConnectionError = managerConnectionError,
            phase = phase,
            onPhaseChange = { phase = it },
            partnersLoading = partnersLoading,
            onShowPartnerDialog = { showPartnerDialog = it },
            selectedMonth = selectedMonth,
            onSelectedMonthChange = { selectedMonth = it },
            selectedItem = selectedItem,
            selectedItemLabel = selectedItemLabel,
            onShowItemPicker = { showItemPicker = it },
            reportLoading = reportLoading,
            onReportLoadingChange = { reportLoading = it },
            reportError = reportError,
            onReportErrorChange = { reportError = it },
            reportRows = reportRows,
            onReportRowsChange = { reportRows = it },
            reportDocuments = reportDocuments,
            onReportDocumentsChange = { reportDocuments = it },
        )
    }

    // Shown only after partners finish loading and only when the manager was reachable.
    if (showPartnerDialog && !partnersLoading && managerConnectionError == null) {
        // -1 is stored to mean no group, and any negative value reads back as null.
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
                // A new partner restarts at month selection and clears the month, item and any
                // earlier report, so no results from the previous partner remain.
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
            {
                showPartnerDialog = false
                // Dismissing before any partner was ever chosen leaves the screen; with an earlier
                // partner the current selection and report stay.
                if (selectedPartner == null) {
                    navController.popBackStack()
                }
            },
        )
    }
}
