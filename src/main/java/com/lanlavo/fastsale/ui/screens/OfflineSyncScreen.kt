/*
 * Shows the offline exchange screen. It lists the local document counts still waiting to be sent,
 * shows sync progress, and starts one of three OrdersViewModel jobs: upload only, master-cache
 * refresh or full sync. Each job receives a callback object built from setter lambdas over the
 * screen's remembered state. finishSync and finishCacheRefresh take the same kind of setters plus
 * a Result and turn it into running, status and error values; finishSync can also raise an
 * app-update dialog. On entry, a LaunchedEffect refreshes the counts and may start a full sync or
 * offer one, based on flags read from OfflineSyncUpdatePrefs.
 */
package com.lanlavo.fastsale.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.R
import com.lanlavo.fastsale.data.local.offline.OfflinePendingCounts
import com.lanlavo.fastsale.offline.OfflineSyncOutcome
import com.lanlavo.fastsale.offline.OfflineSyncUpdatePrefs
import com.lanlavo.fastsale.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastsale.update.AppUpdateGate
import com.lanlavo.fastsale.update.ManagerAppVersionProbe
import com.lanlavo.fastsale.util.OfflineConnectionMode
import kotlinx.coroutines.launch

/**
 * The screen keeps all UI state locally in remember and reads progress, pending counts and error
 * count from the view model's flows. The defaultObjectId default of -1 makes every sync action
 * stop with the "choose an object" error until a positive id is passed. defaultUserId is forwarded
 * as is.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineSyncScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultUserId: Int = 1
) {
    val context = LocalContext.current
    // This is null when the composition context is not an Activity. In that case the update
    // dialog's download button stays disabled, because the update gate needs a host activity.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // running is the single guard against overlapping jobs. Each start path sets it to true before
    // calling the view model, and only the finish setters set it back to false.
    var running by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // This holds the requirement reported by a successful sync. It is read into a local val below
    // so it can be smart-cast, which a delegated var does not allow.
    var pendingUpdateRequired by remember { mutableStateOf<ManagerAppVersionProbe.UpdateRequirement?>(null) }
    // This copies the outcome's offerFullSyncAfterUpdate flag. Every way of closing the update
    // dialog checks it to decide whether to mark the full-sync offer in OfflineSyncUpdatePrefs.
    var offerFullSyncAfterUpdate by remember { mutableStateOf(false) }
    var showUpdateDialog by remember { mutableStateOf(false) }
    var showFullSyncOfferDialog by remember { mutableStateOf(false) }
    var updateChecking by remember { mutableStateOf(false) }
    var updateError by remember { mutableStateOf<String?>(null) }
    // progress is nullable: null means no job is reporting. It drives both the progress block and
    // the choice between live and stored pending counts.
    val progress by viewModel.offlineSyncProgress.collectAsState()
    val pendingCounts by viewModel.offlinePendingCounts.collectAsState()
    val syncErrorCount by viewModel.offlineSyncErrorCount.collectAsState()

    // Runs once per entry into the composition, keyed on Unit. The counts refresh comes first so
    // the list is current even if nothing else happens.
    LaunchedEffect(Unit) {
        viewModel.refreshOfflinePendingCounts(context)
        // The && chain short-circuits, so the auto-sync flag is consumed only in explicit offline
        // mode. Because the !running check comes last, the flag is consumed even in the case where
        // no sync then starts.
        if (OfflineConnectionMode.isExplicitOffline(context) &&
            OfflineSyncUpdatePrefs.consumeAutoFullSyncAfterOfflineSwitch(context) &&
            !running
        ) {
            if (defaultObjectId <= 0) {
                error = "Изберете обект в настройки преди синхронизация."
                // Returning here also skips the update-offer check below for this entry.
                return@LaunchedEffect
            }
            running = true
            error = null
            status = null
            viewModel.runOfflineFullSync(context, defaultObjectId, defaultUserId, FinishSyncCallback(
                viewModel = viewModel,
                context = context,
                running = { running = it },
                error = { error = it },
                status = { status = it },
                pendingUpdateRequired = { pendingUpdateRequired = it },
                offerFullSyncAfterUpdate = { offerFullSyncAfterUpdate = it },
                showUpdateDialog = { showUpdateDialog = it }
            ))
        }
        // isUpdateRequired is checked before consumeOfferFullSyncAfterUpdate, so the offer flag is
        // read only once no update is required any more. The offer appears as a dialog rather than
        // starting a sync on its own.
        if (OfflineConnectionMode.isExplicitOffline(context) &&
            !AppUpdateGate.isUpdateRequired(context) &&
            OfflineSyncUpdatePrefs.consumeOfferFullSyncAfterUpdate(context)
        ) {
            showFullSyncOfferDialog = true
        }
    }

    val updateReq = pendingUpdateRequired
    // The dialog needs both the flag and a stored requirement. A dismissal sets only the flag to
    // false and leaves pendingUpdateRequired in place.
    if (showUpdateDialog && updateReq != null) {
        // Each of the dialog's close paths (outside tap, skip button, up-to-date, launched) marks
        // the full-sync offer when offerFullSyncAfterUpdate is set. Only onError keeps the dialog
        // open.
        AlertDialog(
            onDismissRequest = {
                if (!updateChecking) {
                    // Outside taps are ignored while an update check runs, matching the disabled
                    // buttons, so the dialog cannot disappear mid-check.
                    showUpdateDialog = false
                    if (offerFullSyncAfterUpdate) {
                        OfflineSyncUpdatePrefs.markOfferFullSyncAfterUpdate(context)
                    }
                }
            },
            title = { Text(stringResource(R.string.update_required_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(updateReq.message)
                    Text(
                        "Синхронизацията приключи успешно. " +
                            "Можете да актуализирате приложението и да останете в офлайн режим.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Filled by onError from the update gate. It is cleared at the start of each
                    // new download attempt.
                    updateError?.let { msg ->
                        Text(
                            msg,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        activity?.let { hostActivity ->
                            scope.launch {
                                // Clearing first ensures an error shown after a retry belongs to
                                // that retry, not the previous attempt.
                                updateError = null
                                // Runs in the composition's coroutine scope, so it is cancelled if
                                // the screen leaves the composition. onChecking toggles
                                // updateChecking, which disables both buttons and changes the
                                // label.
                                AppUpdateGate.checkPackageAndMaybeLaunchUpdate(
                                    context = context,
                                    activity = hostActivity,
                                    onChecking = { updateChecking = it },
                                    onUpToDate = {
                                        showUpdateDialog = false
                                        if (offerFullSyncAfterUpdate) {
                                            OfflineSyncUpdatePrefs.markOfferFullSyncAfterUpdate(context)
                                        }
                                    },
                                    onLaunched = {
                                        showUpdateDialog = false
                                        if (offerFullSyncAfterUpdate) {
                                            OfflineSyncUpdatePrefs.markOfferFullSyncAfterUpdate(context)
                                        }
                                    },
                                    onError = { updateError = it }
                                )
                            }
                        }
                    },
                    enabled = !updateChecking && activity != null
                ) {
                    Text(if (updateChecking) "Теглене…" else "Изтегли от Мениджъра")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showUpdateDialog = false
                        if (offerFullSyncAfterUpdate) {
                            OfflineSyncUpdatePrefs.markOfferFullSyncAfterUpdate(context)
                        }
                    },
                    enabled = !updateChecking
                ) {
                    Text(stringResource(R.string.update_required_cancel))
                }
            }
        )
    }

    // The offer dialog's confirm button repeats the full-sync start path with the same guards. It
    // closes the dialog first, so the dialog also closes when the object check fails and the error
    // appears on the screen instead.
    if (showFullSyncOfferDialog) {
        AlertDialog(
            onDismissRequest = { showFullSyncOfferDialog = false },
            title = { Text(stringResource(R.string.update_installed_offer_full_sync_title)) },
            text = { Text(stringResource(R.string.update_installed_offer_full_sync_text)) },
            confirmButton = {
                Button(
                    onClick = {
                        showFullSyncOfferDialog = false
                        if (!running) {
                            if (defaultObjectId <= 0) {
                                error = "Изберете обект в настройки преди синхронизация."
                                return@Button
                            }
                            running = true
                            error = null
                            status = null
                            viewModel.runOfflineFullSync(
                                context,
                                defaultObjectId,
                                defaultUserId,
                                FinishSyncCallback(
                                    viewModel = viewModel,
                                    context = context,
                                    running = { running = it },
                                    error = { error = it },
                                    status = { status = it },
                                    pendingUpdateRequired = { pendingUpdateRequired = it },
                                    offerFullSyncAfterUpdate = { offerFullSyncAfterUpdate = it },
                                    showUpdateDialog = { showUpdateDialog = it }
                                )
                            )
                        }
                    },
                    enabled = !running
                ) {
                    Text(stringResource(R.string.update_installed_offer_full_sync_now))
                }
            },
            dismissButton = {
                TextButton(onClick = { showFullSyncOfferDialog = false }) {
                    Text(stringResource(R.string.update_installed_offer_full_sync_later))
                }
            }
        )
    }

    // Counts reported by a running sync take precedence over the stored ones.
    val pending = progress?.pendingCounts ?: pendingCounts
    // The top bar title is fixed text. The back arrow only pops the back stack and does not cancel
    // a running job.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("1С Обмен с МОФС") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back)
                        )
                    }
                }
            )
        }
    ) { padding ->
        val scroll = rememberScrollState()
        // The Scaffold's insets are applied before verticalScroll and the 16dp padding after it,
        // so the content scrolls inside the bars and keeps its margin while scrolling.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                "Режим: Офлайн. „Изпращане на операции“ качва локалните документи и нулира справките. " +
                    "„Обновяване на кеша“ изтегля стоки, партньори и ценови правила без изпращане. " +
                    "„Пълна синхронизация“ добавя изтегляне на данни за нов офлайн период.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Text("Документи за изпращане", style = MaterialTheme.typography.titleMedium)
            // pending switches to progress.pendingCounts while a job reports them, so the list can
            // change during a sync without a separate refresh.
            PendingCountsList(pending)

            // The block shows while running or while progress is non-null, so progress reported
            // before or after the local running flag still appears.
            if (running || progress != null) {
                val fraction = progress?.fraction
                // A null fraction gives an indeterminate bar. Otherwise the percent is truncated:
                // for example, 0.437 gives 43.7, and toInt makes it 43%.
                if (fraction != null) {
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        text = "${(fraction * 100).toInt()}%",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // The let returns Unit, which is non-null, so the fallback text appears only when
                // message itself is null.
                progress?.message?.let { msg ->
                    Text(msg, style = MaterialTheme.typography.bodyMedium)
                } ?: Text("Синхронизация…", style = MaterialTheme.typography.bodyMedium)
            }

            // status is set only by the finish setters and cleared at each start, so it shows the
            // last job's success message.
            status?.let { msg ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = Color(0xFF2E7D32),
                        modifier = Modifier.size(28.dp)
                    )
                    Text(msg, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                }
            }

            error?.let { msg ->
                Text(msg, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
            }

            val errCount = syncErrorCount
            // The error count and its button are hidden during a job. They reappear after the
            // finish setter sets running back to false.
            if (errCount > 0 && !running) {
                Text(
                    "$errCount документ(а) не са качени успешно.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error
                )
                OutlinedButton(
                    onClick = { navController.navigate("offline_sync_errors") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !running
                ) {
                    Text("Виж грешките ($errCount)")
                }
            }

            Spacer(Modifier.height(8.dp))

            // Computed on each recomposition. All three action buttons need explicit offline mode
            // and no job in progress.
            val actionsEnabled = !running && OfflineConnectionMode.isExplicitOffline(context)

            Button(
                onClick = {
                    if (!running) {
                        // The upload call takes no object id, yet the same object check gates it,
                        // as it does the other actions.
                        if (defaultObjectId <= 0) {
                            error = "Изберете обект в настройки преди синхронизация."
                            return@Button
                        }
                        // Setting running first disables all three buttons through actionsEnabled,
                        // and any tap that still arrives fails the !running guard.
                        running = true
                        error = null
                        status = null
                        viewModel.runOfflineUploadOnly(context, defaultUserId, FinishSyncCallback(
                            viewModel = viewModel,
                            context = context,
                            running = { running = it },
                            error = { error = it },
                            status = { status = it },
                            pendingUpdateRequired = { pendingUpdateRequired = it },
                            offerFullSyncAfterUpdate = { offerFullSyncAfterUpdate = it },
                            showUpdateDialog = { showUpdateDialog = it }
                        ))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = actionsEnabled
            ) {
                Text(if (running) "Изпращане…" else "Изпращане на операции")
            }
            OutlinedButton(
                onClick = {
                    if (!running) {
                        if (defaultObjectId <= 0) {
                            error = "Изберете обект в настройки преди синхронизация."
                            return@OutlinedButton
                        }
                        running = true
                        error = null
                        status = null
                        // The cache refresh gets a callback with only running, status and error
                        // setters, so it cannot raise the update dialog.
                        viewModel.runOfflineMasterCacheRefresh(
                            context,
                            defaultObjectId,
                            FinishCacheRefreshCallback(
                                running = { running = it },
                                status = { status = it },
                                error = { error = it }
                            )
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = actionsEnabled
            ) {
                Text(if (running) "Обновяване…" else "Обновяване на кеша")
            }
            OutlinedButton(
                onClick = {
                    if (!running) {
                        if (defaultObjectId <= 0) {
                            error = "Изберете обект в настройки преди синхронизация."
                            return@OutlinedButton
                        }
                        running = true
                        error = null
                        status = null
                        viewModel.runOfflineFullSync(
                            context,
                            defaultObjectId,
                            defaultUserId,
                            FinishSyncCallback(
                                viewModel = viewModel,
                                context = context,
                                running = { running = it },
                                error = { error = it },
                                status = { status = it },
                                pendingUpdateRequired = { pendingUpdateRequired = it },
                                offerFullSyncAfterUpdate = { offerFullSyncAfterUpdate = it },
                                showUpdateDialog = { showUpdateDialog = it }
                            )
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = actionsEnabled
            ) {
                Text(if (running) "Синхронизиране…" else "Пълна синхронизация")
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * finishSync takes a Result<OfflineSyncOutcome> plus setters whose names mirror those given to
 * FinishSyncCallback. It sets running to false first, so the buttons come back whichever way the
 * job ended.
 */
internal fun finishSync(
    viewModel: OrdersViewModel,
    context: android.content.Context,
    running: (Boolean) -> Unit,
    error: (String?) -> Unit,
    status: (String?) -> Unit,
    pendingUpdateRequired: (ManagerAppVersionProbe.UpdateRequirement?) -> Unit,
    offerFullSyncAfterUpdate: (Boolean) -> Unit,
    showUpdateDialog: (Boolean) -> Unit,
    result: Result<OfflineSyncOutcome>
) {
    running(false)
    // On success, the outcome message becomes the status and any old error is cleared. The update
    // dialog is raised only when appUpdateRequired is non-null; the requirement and the offer flag
    // are stored before the dialog flag is set to true.
    result.onSuccess { outcome ->
        status(outcome.message)
        error(null)
        outcome.appUpdateRequired?.let { req ->
            pendingUpdateRequired(req)
            offerFullSyncAfterUpdate(outcome.offerFullSyncAfterUpdate)
            showUpdateDialog(true)
        }
    }.onFailure { err ->
        status(null)
        // orEmpty turns a null message into "", which takes the blank branch. A message such as
        // "Connect Timeout after 30s" matches "timeout" regardless of case and gets the fixed
        // network text. Any other message is shown as is.
        val msg = err.message.orEmpty()
        error(
            when {
                msg.contains("timeout", ignoreCase = true) ->
                    "Timeout при връзка с Мениджъра. Проверете мрежата и опитайте отново."
                msg.isBlank() -> "Грешка при синхронизация."
                else -> msg
            }
        )
    }
    // The counts are refreshed after both success and failure, so the list reflects what was
    // uploaded even when a later step failed.
    viewModel.refreshOfflinePendingCounts(context)
}

/** Completion path of the cache refresh; see the call site in OfflineSyncScreen. */
internal fun finishCacheRefresh(
    running: (Boolean) -> Unit,
    status: (String?) -> Unit,
    error: (String?) -> Unit,
    it: Result<String>
) {
    // The parameter it is shadowed: inside onSuccess it is the String result, and inside onFailure
    // it is the Throwable.
    running(false)
    it.onSuccess {
        status(it)
        error(null)
    }
        .onFailure {
            // The same mapping as in finishSync, with a cache-specific fallback. Status is not
            // touched here, but the caller cleared it before starting. Pending counts are not
            // refreshed on this path.
            val msg = it.message.orEmpty()
            error(
                when {
                    msg.contains("timeout", ignoreCase = true) ->
                        "Timeout при връзка с Мениджъра. Проверете мрежата и опитайте отново."
                    msg.isBlank() -> "Грешка при обновяване на кеша."
                    else -> msg
                }
            )
        }
}

/**
 * Renders twelve fixed rows in a set order. A count above zero is drawn in the primary color.
 */
@Composable
private fun PendingCountsList(counts: OfflinePendingCounts) {
    val lines = listOf(
        "Стоки" to counts.goods,
        "Партньори" to counts.partners,
        "Доставки" to counts.deliveries,
        "Продажби" to counts.sales,
        "Сторно" to counts.storno,
        "Разплащане" to counts.settlements,
        "Любими" to counts.favorites,
        "Фиск. бон (ECR)" to counts.fiscalEcr,
        "Фактури" to counts.invoices,
        "Кредитни" to counts.creditNotes,
        "Рекламация" to counts.reclamations,
        "Получени Ф-ри" to counts.deliveryInvoices
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for ((label, count) in lines) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(label, style = MaterialTheme.typography.bodyLarge)
                Text(
                    count.toString(),
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.End,
                    color = if (count > 0) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The total comes from counts.total rather than from adding up the rows here. It is shown
        // only when above zero, so an empty queue shows rows of zeros with no total line.
        if (counts.total > 0) {
            Text(
                "Общо: ${counts.total}",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
