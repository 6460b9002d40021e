/*
 * Builds the fiscal-device screen. It reads the config, status, busy and message flows from
 * FiscalDeviceViewModel and shows the device details above a column of action buttons. A button
 * either calls the view model at once, or sets one of the remembered show flags so that a dialog
 * appears. Each dialog callback clears its own flag before calling the view model. Preset report
 * periods come from the three period helpers at the end. A custom period goes through a dialog
 * whose typed or calendar-picked dates are put in order before they are passed on.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CancelPresentation
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastsale.ui.components.CompactMonthDatePickerDialog
import com.lanlavo.fastsale.ui.viewmodel.FiscalDeviceViewModel
import com.lanlavo.fastsale.util.formatDdMmYyyyInput
import com.lanlavo.fastsale.util.localDateToDdMmYyyy
import com.lanlavo.fastsale.util.parseDdMmYyyyToLocalDate
import java.time.LocalDate

/** Фискални операции: каса, отчети, сервиз. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FiscalDeviceScreen(
    navController: NavController,
    viewModel: FiscalDeviceViewModel = viewModel()
) {
    // Each collectAsState recomposes the screen whenever its flow emits. Config and status may be
    // null, and the branches below handle that case.
    val config by viewModel.config.collectAsState()
    val status by viewModel.status.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val message by viewModel.message.collectAsState()
    // The snackbar host state is remembered so that a message being shown survives recomposition.
    val snackbar = remember { SnackbarHostState() }

    // These flags are kept with remember, not rememberSaveable. An open dialog is lost on a
    // configuration change such as rotation. At most one flag is set by the screen's own callbacks
    // at any time, because each callback clears its flag before raising the next one.
    var showCashInOut by remember { mutableStateOf(false) }
    var showZReport by remember { mutableStateOf(false) }
    var showPeriodChoice by remember { mutableStateOf(false) }
    var showCustomPeriod by remember { mutableStateOf(false) }
    var showService by remember { mutableStateOf(false) }
    var showEmergency by remember { mutableStateOf(false) }

    // The effect is keyed on message. A new value cancels the running coroutine, which also
    // dismisses the snackbar it was showing, and starts again with the newer text. clearMessage is
    // reached only after a snackbar finishes undisturbed.
    LaunchedEffect(message) {
        // A null message ends the effect at once, with no snackbar shown.
        val msg = message ?: return@LaunchedEffect
        snackbar.showSnackbar(msg)
        viewModel.clearMessage()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Фискални операции") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // With no config, only the error text appears in place of the device details. The
            // action buttons below are still drawn, and their enabled state depends only on busy.
            if (config == null) {
                Text(
                    text = "Няма настроено фискално устройство.",
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                // config is known to be non-null in this branch. The !! is still needed because a
                // property delegated with `by` cannot be smart-cast by the null check above.
                Text(
                    text = config!!.summaryLine(),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The device's numbers, and what the status adds to the settings line above.
                status?.let { st ->
                    listOfNotNull(
                        st.serialNumber?.let { "Сериен № $it" },
                        st.fiscalMemoryId?.let { "ФП № $it" },
                        st.message?.removePrefix(config!!.summaryLine())?.removePrefix(" · ")?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ").takeIf { it.isNotEmpty() }
                }?.let { msg ->
                    Text(
                        text = msg,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The comparison is true only when status is present and fiscalized is false. A
                // missing status, or an unknown flag, shows no warning.
                if (status?.fiscalized == false) {
                    Text(
                        text = "Устройството не е фискализирано — боновете се печатат в тестов режим (нефискален бон).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.tertiary
                    )
                }
            }

            // The spinner is shown while busy. Every action button on the screen is disabled in
            // the same state, so no second operation can start from here until the first one ends.
            if (busy) {
                Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                    CircularProgressIndicator()
                }
            }

            // Opens the amount dialog. The cash operation itself starts only from that dialog's
            // buttons.
            FilledTonalButton(
                onClick = { showCashInOut = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.SwapVert, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Каса: внася / изважда")
            }

            // Both buttons carry weight 1f, so they split the row width equally, with the 10.dp
            // gap between them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The X report is requested straight away, with no confirmation step. The Z report
                // button beside it goes through a dialog first.
                FilledTonalButton(
                    onClick = { viewModel.printXReport() },
                    enabled = !busy,
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Default.Assessment, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("X отчет")
                }
                // Only raises the confirmation flag. printZReport runs from the dialog's confirm
                // button.
                FilledTonalButton(
                    onClick = { showZReport = true },
                    enabled = !busy,
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Default.Assignment, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Z отчет")
                }
            }

            // Opens the period choice dialog. The custom range needs a further dialog of its own.
            FilledTonalButton(
                onClick = { showPeriodChoice = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.DateRange, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Отчет за период")
            }

            FilledTonalButton(
                onClick = { showService = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Build, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Сервиз / съхранение")
            }

            // Calls refreshStatus on the view model. The result reaches this screen only through
            // the status flow collected above.
            OutlinedButton(
                onClick = { viewModel.refreshStatus() },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Refresh, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Прочети статус от устройство")
            }
        }
    }

    // Both callbacks clear the flag before handing the raw amount text to the view model. The
    // dialog therefore closes even if the amount is later rejected.
    if (showCashInOut) {
        FiscalCashInOutDialog(
            onDismiss = { showCashInOut = false },
            onCashIn = {
                showCashInOut = false
                viewModel.cashIn(it)
            },
            onCashOut = {
                showCashInOut = false
                viewModel.cashOut(it)
            }
        )
    }

    // Confirmation gate for the Z report. Dismissing the dialog or pressing Cancel only clears the
    // flag and sends nothing.
    if (showZReport) {
        AlertDialog(
            onDismissRequest = { showZReport = false },
            title = { Text("Z отчет (край на ден)?") },
            text = {
                Text("Ще се разпечата Z отчет и брояча на ден се нулира (EOD). Разпечатани са касовите бележки за деня.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showZReport = false
                        viewModel.printZReport()
                    }
                ) { Text("Печат Z отчет") }
            },
            dismissButton = {
                TextButton(onClick = { showZReport = false }) { Text("Отказ") }
            }
        )
    }

    // Each preset computes its range at click time from LocalDate.now(), using the helpers at the
    // end of the document. Custom does not print: it swaps this dialog for the custom period
    // dialog.
    if (showPeriodChoice) {
        FiscalPeriodChoiceDialog(
            onDismiss = { showPeriodChoice = false },
            onPreviousMonth = {
                showPeriodChoice = false
                val (f, t) = periodPreviousMonth()
                viewModel.printPeriodReport(f, t)
            },
            onPreviousYear = {
                showPeriodChoice = false
                val (f, t) = periodPreviousYear()
                viewModel.printPeriodReport(f, t)
            },
            onCurrentMonth = {
                showPeriodChoice = false
                val (f, t) = periodCurrentMonth()
                viewModel.printPeriodReport(f, t)
            },
            onCustom = {
                showPeriodChoice = false
                showCustomPeriod = true
            }
        )
    }

    // onConfirm already receives the earlier date first, because the dialog orders the pair before
    // calling back.
    if (showCustomPeriod) {
        FiscalCustomPeriodDialog(
            onDismiss = { showCustomPeriod = false },
            onConfirm = { from, to ->
                showCustomPeriod = false
                viewModel.printPeriodReport(from, to)
            }
        )
    }

    // Duplicate, date-time sync and diagnostic run as soon as they are tapped. Emergency cancel
    // only moves on to a second confirmation dialog.
    if (showService) {
        FiscalServiceDialog(
            onDismiss = { showService = false },
            onDuplicate = {
                showService = false
                viewModel.printDuplicate()
            },
            onSyncDateTime = {
                showService = false
                viewModel.syncDateTime()
            },
            onDiagnostic = {
                showService = false
                viewModel.printDiagnostic()
            },
            onEmergencyCancel = {
                showService = false
                showEmergency = true
            }
        )
    }

    // Second step of the emergency path. emergencyCancelOpenReceipt is called only from this
    // confirm button.
    if (showEmergency) {
        AlertDialog(
            onDismissRequest = { showEmergency = false },
            title = { Text("Авариен протокол?") },
            text = {
                Text(
                    "Аварийно анулиране на отворен касов бон. " +
                        "Използвайте само при зависнала транзакция и под контрола на съответния протокол."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showEmergency = false
                        viewModel.emergencyCancelOpenReceipt()
                    }
                ) { Text("Изпрати авариен протокол") }
            },
            dismissButton = {
                TextButton(onClick = { showEmergency = false }) { Text("Отказ") }
            }
        )
    }
}

/**
 * The cash dialog holds the amount as text and passes it unparsed to either callback. Converting
 * it to a number is left to the callers' view model methods.
 */
@Composable
private fun FiscalCashInOutDialog(
    onDismiss: () -> Unit,
    onCashIn: (String) -> Unit,
    onCashOut: (String) -> Unit
) {
    // The amount lives only while the dialog is in composition. Closing and reopening the dialog
    // starts again from an empty field.
    var amount by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Каса: внасяне / изваждане") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Преди операцията ще се опита автоматично сверяване на дата и час.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The filter drops every character except digits, '.' and ','. For example, typing
                // "12a,5" leaves "12,5". More than one separator is not blocked here.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { v -> amount = v.filter { it.isDigit() || it == '.' || it == ',' } },
                    label = { Text("Сума (лв.)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Enabled as soon as the text is not blank. The only check here is that some
                    // character remains after the filter.
                    FilledTonalButton(
                        onClick = { onCashIn(amount) },
                        enabled = amount.isNotBlank(),
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp)
                    ) { Text("Внесена в каса") }
                    FilledTonalButton(
                        onClick = { onCashOut(amount) },
                        enabled = amount.isNotBlank(),
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp)
                    ) { Text("Извадена от каса") }
                }
                // The dialog's confirm and dismiss slots are empty lambdas, so this button inside
                // the text slot is the only way to cancel apart from onDismissRequest.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                ) { Text("Отказ") }
            }
        },
        confirmButton = {},
        dismissButton = {}
    )
}

/**
 * Each button only fires its callback. Closing this dialog and choosing the date range are both
 * done by the caller.
 */
@Composable
private fun FiscalPeriodChoiceDialog(
    onDismiss: () -> Unit,
    onPreviousMonth: () -> Unit,
    onPreviousYear: () -> Unit,
    onCurrentMonth: () -> Unit,
    onCustom: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Период за отчет") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = onPreviousMonth, modifier = Modifier.fillMaxWidth()) {
                    Text("Предишен месец")
                }
                FilledTonalButton(onClick = onPreviousYear, modifier = Modifier.fillMaxWidth()) {
                    Text("Предишна година")
                }
                FilledTonalButton(onClick = onCurrentMonth, modifier = Modifier.fillMaxWidth()) {
                    Text("Текущ месец")
                }
                FilledTonalButton(onClick = onCustom, modifier = Modifier.fillMaxWidth()) {
                    Text("Избор на период")
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отказ") }
        }
    )
}

/**
 * Each button only fires its callback. The caller closes the dialog and decides whether an action
 * runs at once or needs confirmation.
 */
@Composable
private fun FiscalServiceDialog(
    onDismiss: () -> Unit,
    onDuplicate: () -> Unit,
    onSyncDateTime: () -> Unit,
    onDiagnostic: () -> Unit,
    onEmergencyCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Сервиз / съхранение") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = onDuplicate, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Дубликат на бон")
                }
                FilledTonalButton(onClick = onSyncDateTime, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Schedule, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Сверяване на дата и час")
                }
                FilledTonalButton(onClick = onDiagnostic, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.BugReport, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Диагностичен бон")
                }
                // This triggers no device action by itself. The caller's handler only opens the
                // emergency confirmation dialog.
                FilledTonalButton(onClick = onEmergencyCancel, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.CancelPresentation, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Аварийно анулиране")
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Затвори") }
        }
    )
}

/** Which date field of the custom period the calendar picker fills. */
private enum class FiscalPeriodCalendarField { START, END }

/**
 * The range can be typed into the two fields or picked from a calendar. The Print button stays
 * disabled until both texts parse, and the pair is ordered before onConfirm is called.
 */
@Composable
private fun FiscalCustomPeriodDialog(
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit
) {
    // today is remembered once, so the defaults and the picker's upper limit stay fixed while the
    // dialog is open.
    val today = remember { LocalDate.now() }
    // The start defaults to one month before today. TextRange(10) places a collapsed cursor at
    // offset 10, the length of the dd.mm.yyyy pattern shown as the placeholder.
    var fromField by remember {
        mutableStateOf(
            TextFieldValue(
                localDateToDdMmYyyy(today.minusMonths(1)),
                TextRange(10)
            )
        )
    }
    var toField by remember {
        mutableStateOf(
            TextFieldValue(localDateToDdMmYyyy(today), TextRange(10))
        )
    }
    // null means no picker is open. Setting START or END shows the matching picker, and both
    // pickers clear this value on confirm or dismiss.
    var calendarTarget by remember { mutableStateOf<FiscalPeriodCalendarField?>(null) }

    // Both texts are re-parsed on every recomposition. A null result here disables the Print
    // button below.
    val fromDate = parseDdMmYyyyToLocalDate(fromField.text)
    val toDate = parseDdMmYyyyToLocalDate(toField.text)

    // If the start text does not parse, the picker opens on the default date of a month ago. today
    // is passed as the picker's maxDate.
    if (calendarTarget == FiscalPeriodCalendarField.START) {
        CompactMonthDatePickerDialog(
            initialDate = fromDate ?: today.minusMonths(1),
            onDismiss = { calendarTarget = null },
            onConfirm = { date ->
                val text = localDateToDdMmYyyy(date)
                fromField = TextFieldValue(text, TextRange(text.length))
                calendarTarget = null
            },
            title = "Начална дата",
            maxDate = today
        )
    }
    // Mirrors the start picker. It falls back to today and writes into toField, again with the
    // cursor moved to the end of the new text.
    if (calendarTarget == FiscalPeriodCalendarField.END) {
        CompactMonthDatePickerDialog(
            initialDate = toDate ?: today,
            onDismiss = { calendarTarget = null },
            onConfirm = { date ->
                val text = localDateToDdMmYyyy(date)
                toField = TextFieldValue(text, TextRange(text.length))
                calendarTarget = null
            },
            title = "Крайна дата",
            maxDate = today
        )
    }

    // The dialog body is the two date fields. The pickers above are separate dialogs shown over
    // it, selected by calendarTarget.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Избор на период") },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The calendar callback only records which field to fill. The picker dialog itself
                // is composed by the branches above.
                FiscalPeriodDateField(
                    label = "Начална дата",
                    dateField = fromField,
                    onDateFieldChange = { fromField = it },
                    onOpenCalendar = { calendarTarget = FiscalPeriodCalendarField.START }
                )
                FiscalPeriodDateField(
                    label = "Крайна дата",
                    dateField = toField,
                    onDateFieldChange = { toField = it },
                    onOpenCalendar = { calendarTarget = FiscalPeriodCalendarField.END }
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val from = parseDdMmYyyyToLocalDate(fromField.text) ?: return@TextButton
                    val to = parseDdMmYyyyToLocalDate(toField.text) ?: return@TextButton
                    if (to.isBefore(from)) {
                        // The text is parsed again at click time, and the pair is reordered when
                        // the end comes before the start. For example, a start a week after the
                        // end still prints that week, earliest date first.
                        onConfirm(to, from)
                    } else {
                        // Dates already in order, or equal, are passed unchanged. A single day
                        // counts as a valid range.
                        onConfirm(from, to)
                    }
                },
                enabled = fromDate != null && toDate != null
            ) { Text("Печат") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отказ") }
        }
    )
}

/**
 * Every edit goes through formatDdMmYyyyInput, which receives both the previous and the proposed
 * value, and only its result is sent upward. The field never stores raw keystrokes itself.
 */
@Composable
private fun FiscalPeriodDateField(
    label: String,
    dateField: TextFieldValue,
    onDateFieldChange: (TextFieldValue) -> Unit,
    onOpenCalendar: () -> Unit
) {
    // Focus is tracked separately for each field instance. It only controls whether the calendar
    // icon is shown.
    var hasFocus by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )
        OutlinedTextField(
            value = dateField,
            onValueChange = { newValue ->
                onDateFieldChange(formatDdMmYyyyInput(dateField, newValue))
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { hasFocus = it.isFocused },
            placeholder = { Text("dd.mm.yyyy") },
            trailingIcon = if (!hasFocus) {
                {
                    // The calendar button exists only while the field is unfocused, so tapping
                    // into the field to type removes it.
                    IconButton(
                        onClick = onOpenCalendar,
                        modifier = Modifier.size(34.dp)
                    ) {
                        Icon(
                            Icons.Default.CalendarMonth,
                            contentDescription = "Календар",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            } else {
                // A null trailingIcon leaves the text field with no icon slot while the field has
                // focus.
                null
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
    }
}

/**
 * For any day of the current month, the range runs from day 1 of the previous month to that
 * month's last day. The last day is found the same way whether the month has 28 or 31 days.
 */
private fun periodPreviousMonth(): Pair<LocalDate, LocalDate> {
    val today = LocalDate.now()
    val lastMonth = today.minusMonths(1)
    val from = lastMonth.withDayOfMonth(1)
    // Stepping back one day from the first of this month lands on the previous month's last day.
    // This avoids working out the month length by hand.
    val to = today.withDayOfMonth(1).minusDays(1)
    return from to to
}

/**
 * The range covers the whole previous calendar year, from the first of January to the thirty-first
 * of December of that year.
 */
private fun periodPreviousYear(): Pair<LocalDate, LocalDate> {
    val year = LocalDate.now().year - 1
    return LocalDate.of(year, 1, 1) to LocalDate.of(year, 12, 31)
}

/**
 * The range runs from day 1 of the current month up to and including today. On the first of the
 * month both ends are the same day.
 */
private fun periodCurrentMonth(): Pair<LocalDate, LocalDate> {
    val today = LocalDate.now()
    return today.withDayOfMonth(1) to today
}
