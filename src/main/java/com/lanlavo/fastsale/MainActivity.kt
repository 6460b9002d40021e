/*
 * Boots the sales app and gates its whole user interface behind a license check. onCreate
 * initialises the HTTP client, schedules offline backup and, unless the user chose explicit
 * offline mode, background sync. It also registers a default-network callback, which onDestroy
 * later unregisters. The Compose tree keeps one nullable license outcome as its switch: null shows
 * a spinner, each non-Ok outcome shows its own small NavHost with a settings route, and only Ok
 * builds the main NavHost of order, operation and report screens. One activity-scoped
 * OrdersViewModel is shared by every screen and is fetched again in onStop to persist offline
 * nomenclature.
 */
package com.lanlavo.fastsale

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanlavo.fastsale.data.network.RetrofitClient
import com.lanlavo.fastsale.sync.OfflineBackupScheduler
import com.lanlavo.fastsale.sync.SyncScheduler
import com.lanlavo.fastsale.ui.screens.CreditNoteReportsScreen
import com.lanlavo.fastsale.ui.screens.DeliveriesReportsScreen
import com.lanlavo.fastsale.ui.screens.DeliveryOperationScreen
import com.lanlavo.fastsale.ui.screens.OrderDocumentKind
import com.lanlavo.fastsale.ui.screens.OrderDocumentScreen
import com.lanlavo.fastsale.ui.screens.ExpiringLotsReportScreen
import com.lanlavo.fastsale.ui.screens.FiscalDeviceScreen
import com.lanlavo.fastsale.ui.screens.InvoicingScreen
import com.lanlavo.fastsale.ui.screens.NewOperationsScreen
import com.lanlavo.fastsale.ui.screens.OfflineSyncErrorsScreen
import com.lanlavo.fastsale.ui.screens.OfflineSyncScreen
import com.lanlavo.fastsale.ui.screens.OrderDetailScreen
import com.lanlavo.fastsale.ui.screens.OrdersListScreen
import com.lanlavo.fastsale.ui.screens.RecapitulationReportScreen
import com.lanlavo.fastsale.ui.screens.ReclamationReportsScreen
import com.lanlavo.fastsale.ui.screens.ReportsMenuScreen
import com.lanlavo.fastsale.ui.screens.SaleItemSearchReportScreen
import com.lanlavo.fastsale.ui.screens.SalesReportsScreen
import com.lanlavo.fastsale.ui.screens.SettingsScreen
import com.lanlavo.fastsale.ui.screens.SettlementPaymentsReportScreen
import com.lanlavo.fastsale.ui.screens.SettlementScreen
import com.lanlavo.fastsale.ui.screens.StockReportScreen
import com.lanlavo.fastsale.ui.screens.StornoCreditOperationScreen
import com.lanlavo.fastsale.ui.screens.StornoReportsScreen
import com.lanlavo.fastsale.ui.screens.TransferRequestDetailScreen
import com.lanlavo.fastsale.ui.screens.TransferRequestOperationScreen
import com.lanlavo.fastsale.ui.screens.TransferRequestReportsScreen
import com.lanlavo.fastsale.ui.screens.UnpaidDebtsReportScreen
import com.lanlavo.fastsale.ui.theme.MicroinvestOrdersTheme
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.update.LicenseCheckOutcome
import com.lanlavo.fastsale.util.AppThemeMode
import com.lanlavo.fastsale.util.AppUserPreferences
import com.lanlavo.fastsale.util.CameraHardwareButtonBridge
import com.lanlavo.fastsale.util.OfflineConnectionMode
import com.lanlavo.fastsale.util.RequestStartupRuntimePermissions
import kotlinx.coroutines.launch

/**
 * Single activity hosting every screen; it owns the lifetime of the network callback and routes
 * hardware key events through the camera button bridge before normal dispatch.
 */
class MainActivity : ComponentActivity() {

    /**
     * Kept so that onDestroy can unregister exactly the callback that registerNetworkSyncCallback
     * registered; it is null before registration and again after teardown.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The client is initialised and background work is scheduled before setContent, so any network
     * call made from the composed UI runs after RetrofitClient.init has already been called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RetrofitClient.init(this)
        // Offline backup is scheduled unconditionally, including when the user has chosen explicit
        // offline mode.
        OfflineBackupScheduler.schedulePeriodic(this)
        // In explicit offline mode neither periodic nor immediate sync is queued here, but the
        // network callback below is still registered whatever the mode.
        if (!OfflineConnectionMode.isExplicitOffline(this)) {
            SyncScheduler.schedulePeriodic(this)
            // Queues one sync run at startup alongside the periodic schedule.
            SyncScheduler.triggerImmediate(this)
        }
        // Each activity instance registers its own callback here and unregisters that same one in
        // its onDestroy.
        registerNetworkSyncCallback()

        enableEdgeToEdge()

        // Values wrapped in remember below survive recomposition but are created afresh when the
        // activity is recreated, for example on rotation, because setContent then builds a new
        // composition.
        setContent {
            RequestStartupRuntimePermissions()
            // The preferences handle is fetched once per composition and is only used to seed the
            // initial theme mode.
            val themePrefs = remember {
                AppUserPreferences.prefs(this@MainActivity)
            }
            // Holding the mode in Compose state lets a change made on any SettingsScreen re-theme
            // the whole tree at once, without restarting the activity.
            var appThemeMode by remember {
                mutableStateOf(AppThemeMode.fromPrefs(themePrefs))
            }
            // Updates the in-memory state first, so the theme changes immediately, then persists
            // mode.prefValue under the key app_theme_mode. The same lambda is handed to each of
            // the four SettingsScreen instances, one per non-spinner branch.
            val onAppThemeChanged: (AppThemeMode) -> Unit = { mode ->
                appThemeMode = mode
                AppUserPreferences.putString(
                    this@MainActivity,
                    "app_theme_mode",
                    mode.prefValue,
                )
            }
            // The theme wraps every branch, so the setup, update and blocked screens follow the
            // chosen mode as well as the main app.
            MicroinvestOrdersTheme(appThemeMode = appThemeMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // viewModel() here is scoped to the activity, so this is the same
                    // OrdersViewModel instance that onStop retrieves through
                    // ViewModelProvider(this), and it outlives the branch switches below.
                    val ordersViewModel: OrdersViewModel = viewModel()
                    val context = this@MainActivity
                    // Computed once per composition, so a manager IP saved later from settings
                    // does not change this value; onSettingsSaved therefore starts the license
                    // check itself. A blank or whitespace-only address counts as missing because
                    // of the trim.
                    val hasManagerIp = remember {
                        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        (prefs.getString("manager_ip", "") ?: "").trim().isNotEmpty()
                    }
                    // The single switch for the whole screen: null means a check is in progress.
                    // Without a manager IP it starts at NeedsManagerSettings, so the settings
                    // screen appears on the first frame instead of the spinner.
                    var licenseOutcome by remember {
                        mutableStateOf<LicenseCheckOutcome?>(
                            if (hasManagerIp) null else LicenseCheckOutcome.NeedsManagerSettings
                        )
                    }

                    // Keyed on Unit, so it runs once when this Surface enters composition, not on
                    // every recomposition. It receives the outcome as it was at launch time (null
                    // or NeedsManagerSettings), skips network checks when no manager IP is set,
                    // and can report a new outcome through setLicenseOutcome, which writes the
                    // state that the when below reads.
                    LaunchedEffect(Unit) {
                        runStartupLicenseAndInitialLoad(
                            skipNetworkChecks = !hasManagerIp,
                            viewModel = ordersViewModel,
                            context = context,
                            licenseOutcome = licenseOutcome,
                            setLicenseOutcome = { licenseOutcome = it },
                        )
                    }

                    // Binding to a local val smart-casts the value once, so the AppUpdateRequired
                    // and LicenseBlocked branches can read outcome.message even though
                    // licenseOutcome is a delegated var.
                    when (val outcome = licenseOutcome) {
                        // Shown while a check runs. Every retry path sets the state back to null
                        // first, so this spinner replaces the current card until checkLicense
                        // calls back.
                        null -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(16.dp),
                                ) {
                                    CircularProgressIndicator()
                                    Text(
                                        text = "Проверка на лиценз...",
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                            }
                        }
                        // Settings is the only route in this branch. Saving settings clears the
                        // outcome to show the spinner and asks the view model for a fresh check
                        // whose callback stores the new outcome; the exit request finishes the
                        // activity.
                        LicenseCheckOutcome.NeedsManagerSettings -> {
                            // Each branch creates its own NavController, so leaving a branch drops
                            // its back stack, and re-entering it starts again from its start
                            // destination.
                            val settingsNavController = rememberNavController()
                            NavHost(
                                navController = settingsNavController,
                                startDestination = "settings",
                            ) {
                                composable("settings") {
                                    SettingsScreen(
                                        navController = settingsNavController,
                                        onSettingsSaved = {
                                            licenseOutcome = null
                                            ordersViewModel.checkLicense(this@MainActivity) { licenseOutcome = it }
                                        },
                                        onRequestAppExit = {
                                            this@MainActivity.finish()
                                        },
                                        onAppThemeChanged = onAppThemeChanged,
                                    )
                                }
                            }
                        }
                        is LicenseCheckOutcome.AppUpdateRequired -> {
                            // Navigation in this branch only moves between the update card and
                            // settings.
                            val updateNavController = rememberNavController()
                            // This scope belongs to this branch, so a download coroutine launched
                            // from it is cancelled if the outcome changes and the branch leaves
                            // composition.
                            val scope = rememberCoroutineScope()
                            // Both states are passed as MutableState so downloadAndInstallUpdate can set
                            // the progress flag and the error text that this card shows. While
                            // isDownloading is true, the download and recheck buttons are
                            // disabled.
                            val downloadError = remember { mutableStateOf<String?>(null) }
                            val isDownloading = remember { mutableStateOf(false) }
                            // Captured from the smart-cast outcome so the nested composable
                            // lambdas use a plain String.
                            val updateMessage = outcome.message
                            NavHost(
                                navController = updateNavController,
                                startDestination = "app_update",
                            ) {
                                composable("app_update") {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Card(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(24.dp),
                                            colors = CardDefaults.cardColors(
                                                containerColor = MaterialTheme.colorScheme.primaryContainer,
                                            ),
                                        ) {
                                            Column(
                                                modifier = Modifier.padding(24.dp),
                                                horizontalAlignment = Alignment.CenterHorizontally,
                                                verticalArrangement = Arrangement.spacedBy(14.dp),
                                            ) {
                                                Text(
                                                    text = "Налична е нова версия",
                                                    style = MaterialTheme.typography.titleLarge,
                                                    fontWeight = FontWeight.Bold,
                                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                )
                                                Text(
                                                    text = updateMessage,
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                    textAlign = TextAlign.Center,
                                                )
                                                Text(
                                                    text = "Започната поръчка се запазва автоматично като чернова до след рестарт.",
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                    textAlign = TextAlign.Center,
                                                )
                                                // The error line appears only after
                                                // downloadAndInstallUpdate has stored a message in
                                                // downloadError.
                                                downloadError.value?.let { err ->
                                                    Text(
                                                        text = err,
                                                        style = MaterialTheme.typography.bodySmall,
                                                        color = MaterialTheme.colorScheme.error,
                                                        textAlign = TextAlign.Center,
                                                    )
                                                }
                                                // Each tap launches a new coroutine. Because the
                                                // button is disabled while isDownloading is true, a
                                                // second download cannot be started from here while
                                                // one is marked as running.
                                                Button(
                                                    onClick = {
                                                        scope.launch {
                                                            downloadAndInstallUpdate(
                                                                activity = this@MainActivity,
                                                                downloadBusy = isDownloading,
                                                                downloadErr = downloadError,
                                                            )
                                                        }
                                                    },
                                                    enabled = !isDownloading.value,
                                                ) {
                                                    // The label switches on the same isDownloading flag
                                                    // that disables the button.
                                                    Text(if (isDownloading.value) "\u0422\u0435\u0433\u043b\u0435\u043d\u0435\u2026" else "Изтегли от Мениджъра")
                                                }
                                                // Re-checks the license: clearing the outcome to
                                                // null removes this branch, discarding its
                                                // downloadError and isDownloading state, and
                                                // checkLicense then stores whatever outcome it
                                                // reports.
                                                OutlinedButton(
                                                    onClick = {
                                                        licenseOutcome = null
                                                        ordersViewModel.checkLicense(this@MainActivity) { licenseOutcome = it }
                                                    },
                                                    enabled = !isDownloading.value,
                                                ) {
                                                    Text("Провери отново")
                                                }
                                                // Not tied to isDownloading, so settings stay
                                                // reachable while a download runs.
                                                OutlinedButton(
                                                    onClick = {
                                                        updateNavController.navigate("settings")
                                                    },
                                                ) {
                                                    Text("Настройки")
                                                }
                                            }
                                        }
                                    }
                                }
                                // No onSettingsSaved is passed here, so saving settings from this
                                // route does not start a new license check; the recheck button on
                                // the update card does that.
                                composable("settings") {
                                    SettingsScreen(
                                        navController = updateNavController,
                                        onAppThemeChanged = onAppThemeChanged,
                                    )
                                }
                            }
                        }
                        is LicenseCheckOutcome.LicenseBlocked -> {
                            // Same pattern as the update branch: a card as the start destination
                            // plus a settings route, both on a branch-local controller.
                            val blockedNavController = rememberNavController()
                            NavHost(
                                navController = blockedNavController,
                                startDestination = "blocked",
                            ) {
                                composable("blocked") {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Card(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(32.dp),
                                            colors = CardDefaults.cardColors(
                                                containerColor = MaterialTheme.colorScheme.errorContainer,
                                            ),
                                        ) {
                                            Column(
                                                modifier = Modifier.padding(24.dp),
                                                horizontalAlignment = Alignment.CenterHorizontally,
                                                verticalArrangement = Arrangement.spacedBy(16.dp),
                                            ) {
                                                Text(
                                                    text = "⛔",
                                                    style = MaterialTheme.typography.displayMedium,
                                                )
                                                Text(
                                                    text = "Достъпът е блокиран",
                                                    style = MaterialTheme.typography.titleLarge,
                                                    fontWeight = FontWeight.Bold,
                                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                                )
                                                Text(
                                                    text = outcome.message,
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                                    textAlign = TextAlign.Center,
                                                )
                                                // Same retry path as on the update card: null first,
                                                // to show the spinner, then the result of
                                                // checkLicense.
                                                Button(
                                                    onClick = {
                                                        licenseOutcome = null
                                                        ordersViewModel.checkLicense(this@MainActivity) { licenseOutcome = it }
                                                    },
                                                ) {
                                                    Text("Провери отново")
                                                }
                                                OutlinedButton(
                                                    onClick = {
                                                        blockedNavController.navigate("settings")
                                                    },
                                                ) {
                                                    Text("Настройки")
                                                }
                                            }
                                        }
                                    }
                                }
                                // As in the update branch, only the theme callback is passed, so a
                                // license recheck has to be started from the blocked card.
                                composable("settings") {
                                    SettingsScreen(
                                        navController = blockedNavController,
                                        onAppThemeChanged = onAppThemeChanged,
                                    )
                                }
                            }
                        }
                        is LicenseCheckOutcome.Ok -> {
                            // Runs when the Ok branch enters composition. Every recheck passes
                            // through null, so a later return to Ok enters composition again and
                            // reloads the startup data.
                            LaunchedEffect(Unit) {
                                loadStartupData(
                                    viewModel = ordersViewModel,
                                    context = context,
                                )
                            }
                            // This controller exists only in the Ok branch, so the main screens
                            // and their back stack are rebuilt whenever the outcome leaves Ok and
                            // later returns.
                            val navController = rememberNavController()
                            // Not wrapped in remember: the object id, object name and user id are
                            // read from app_settings again each time this branch recomposes, so
                            // they reflect whatever values are stored at that moment.
                            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            // -1 stands for no stored object. It is passed unchanged to the
                            // operation screens as objectId or defaultObjectId.
                            val objectId = prefs.getInt("object_id", -1)
                            val objectName = prefs.getString("object_name", "") ?: ""
                            // Falls back to user 1 when no user id is stored, unlike objectId,
                            // which falls back to -1.
                            val uid = prefs.getInt("user_id", 1)
                            // The orders list is the start destination. The other routes are
                            // reached by navigate calls from the screens, and every screen except
                            // the fiscal device and settings screens shares ordersViewModel.
                            NavHost(
                                navController = navController,
                                startDestination = "orders",
                            ) {
                                composable("orders") {
                                    OrdersListScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                // The operation screens receive the object id, object name and
                                // user id read above; the report screens below receive only the
                                // controller and the view model.
                                composable("new_operations") {
                                    NewOperationsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                        objectId = objectId,
                                        objectName = objectName,
                                        userIdNm = uid,
                                    )
                                }
                                // Operation sub-routes sit under new_operations/. The loop below
                                // adds new_operations/transfer and new_operations/revision beside
                                // this one.
                                composable("new_operations/delivery") {
                                    DeliveryOperationScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                        objectId = objectId,
                                        objectName = objectName,
                                        userIdNm = uid,
                                    )
                                }
                                // Transfer and revision: the document screen of their kind, as the delivery's.
                                listOf("transfer" to OrderDocumentKind.Transfer, "revision" to OrderDocumentKind.Revision).forEach { (route, kind) ->
                                    composable("new_operations/$route") {
                                        // kind is the only argument that differs between the two
                                        // routes; the defaults come from the same preference
                                        // values as the other operation screens.
                                        OrderDocumentScreen(
                                            kind = kind,
                                            navController = navController,
                                            viewModel = ordersViewModel,
                                            defaultObjectId = objectId,
                                            defaultObjectName = objectName,
                                            defaultUserId = uid,
                                        )
                                    }
                                }
                                composable("new_operations/transfer_request") {
                                    TransferRequestOperationScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                        objectId = objectId,
                                        objectName = objectName,
                                        userIdNm = uid,
                                    )
                                }
                                composable("new_operations/storno_credit") {
                                    StornoCreditOperationScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                        objectId = objectId,
                                        objectName = objectName,
                                        userIdNm = uid,
                                    )
                                }
                                // The reports menu has its own route, sales reports use the plain
                                // reports route, and the remaining reports use paths under
                                // reports/.
                                composable("reports_menu") {
                                    ReportsMenuScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports") {
                                    SalesReportsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/sale-item-search") {
                                    SaleItemSearchReportScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/deliveries") {
                                    DeliveriesReportsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/storno") {
                                    StornoReportsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/reclamation") {
                                    ReclamationReportsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/credit") {
                                    CreditNoteReportsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/settlements") {
                                    SettlementPaymentsReportScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/recapitulation") {
                                    RecapitulationReportScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/unpaid-debts") {
                                    UnpaidDebtsReportScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/stock") {
                                    StockReportScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/expiring-lots") {
                                    ExpiringLotsReportScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("reports/transfer-requests") {
                                    TransferRequestReportsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                // The IntType argument turns a route such as
                                // transfer_request_detail/42 into documentNumber 42. If the
                                // arguments bundle is missing, the composable returns early and
                                // draws nothing.
                                composable(
                                    route = "transfer_request_detail/{documentNumber}",
                                    arguments = listOf(navArgument("documentNumber") { type = NavType.IntType }),
                                ) { backStackEntry ->
                                    val documentNumber = backStackEntry.arguments?.getInt("documentNumber") ?: return@composable
                                    // Receives the parsed number; order_detail below follows the
                                    // same pattern.
                                    TransferRequestDetailScreen(
                                        navController = navController,
                                        documentNumber = documentNumber,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                // Settlements and invoicing are top-level routes beside orders,
                                // not under new_operations or reports.
                                composable("settlements") {
                                    SettlementScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                composable("invoicing") {
                                    InvoicingScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                // Same argument handling as transfer_request_detail:
                                // order_detail/7 passes 7 to OrderDetailScreen, and a missing
                                // bundle renders nothing.
                                composable(
                                    route = "order_detail/{documentNumber}",
                                    arguments = listOf(navArgument("documentNumber") { type = NavType.IntType }),
                                ) { backStackEntry ->
                                    val documentNumber = backStackEntry.arguments?.getInt("documentNumber") ?: return@composable
                                    OrderDetailScreen(
                                        navController = navController,
                                        documentNumber = documentNumber,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                // Offline sync receives the object id and user id defaults but not
                                // the object name.
                                composable("offline_sync") {
                                    OfflineSyncScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                        defaultObjectId = objectId,
                                        defaultUserId = uid,
                                    )
                                }
                                composable("offline_sync_errors") {
                                    OfflineSyncErrorsScreen(
                                        navController = navController,
                                        viewModel = ordersViewModel,
                                    )
                                }
                                // The fiscal device screen receives only the controller and no
                                // view model.
                                composable("fiscal_device") {
                                    FiscalDeviceScreen(navController = navController)
                                }
                                // Settings inside the main app; like the update and blocked
                                // branches, it passes only the theme callback.
                                composable("settings") {
                                    SettingsScreen(
                                        navController = navController,
                                        onAppThemeChanged = onAppThemeChanged,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * onStop runs whenever the activity goes to the background and before it is destroyed, so the
     * view model's offline nomenclature is written to preferences at each of those points.
     */
    override fun onStop() {
        super.onStop()
        // ViewModelProvider(this) returns the activity-scoped instance already created by
        // viewModel() in composition rather than a new one, and the application context is passed
        // instead of the activity.
        ViewModelProvider(this).get(OrdersViewModel::class.java)
            .persistOfflineNomenclatureToPreferences(applicationContext)
    }

    /**
     * The bridge sees every key event first. When it reports the event as handled, returning true
     * consumes the event, so the default dispatch never receives it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (CameraHardwareButtonBridge.handleKeyEvent(this, event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Unregisters the callback stored by registerNetworkSyncCallback. Clearing the field
     * afterwards means a second pass finds null and skips the unregister call.
     */
    override fun onDestroy() {
        super.onDestroy()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let { cm.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    /**
     * Wraps the connectivity manager and this activity in a NetworkSyncCallback and registers it
     * for the system default network, so it follows whichever network the system currently uses
     * rather than a network request built by the app; the field keeps the reference for onDestroy.
     */
    private fun registerNetworkSyncCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = NetworkSyncCallback(cm, this)
        cm.registerDefaultNetworkCallback(cb)
        networkCallback = cb
    }
}
