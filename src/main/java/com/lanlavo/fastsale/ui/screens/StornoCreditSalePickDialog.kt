package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lanlavo.fastsale.ui.viewmodel.StornoCreditSalePickUi

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun StornoCreditSalePickDialog(
    sales: List<StornoCreditSalePickUi>?,
    error: String?,
    loading: Boolean,
    onLoadMonth: (Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (StornoCreditSalePickUi) -> Unit,
    /** Започва директно от списъка с продажби. */
    startAtSaleList: Boolean = false,
    initialMonthsAgo: Int = 0,
    initialSelected: StornoCreditSalePickUi? = null,
    singleSaleMode: Boolean = false,
    saleListTitleOverride: String? = null,
) {
    // The keys reset the phase when `startAtSaleList` changes. Without them the dialog would keep
    // the phase from an earlier opening with different arguments.
    var phase by remember(startAtSaleList) {
        mutableStateOf(if (startAtSaleList) StornoSalePickPhase.SALE_LIST else StornoSalePickPhase.CHOOSE_MONTH)
    }
    // `initialMonthsAgo` is used only when opening straight on the list. The month flow always
    // starts from the current month.
    var monthsAgo by remember(startAtSaleList, initialMonthsAgo) {
        mutableIntStateOf(if (startAtSaleList) initialMonthsAgo else 0)
    }
    // Changing `initialSelected` replaces any selection the user made.
    val selectedState = remember(startAtSaleList, initialSelected) {
        mutableStateOf<StornoCreditSalePickUi?>(initialSelected)
    }
    var selected by selectedState

    // In single-sale mode no load is requested, so the list shows whatever `sales` already holds.
    // Otherwise the month passed in is loaded once on open, and again whenever these keys change.
    LaunchedEffect(startAtSaleList, initialMonthsAgo, singleSaleMode) {
        if (startAtSaleList && !singleSaleMode) {
            onLoadMonth(initialMonthsAgo)
        }
    }

    // The labels are computed once per composition of the dialog. They are not recomputed if the
    // dialog stays open while the calendar month changes.
    val monthChoices = remember {
        listOf(
            StornoSaleMonthChoice(0, "Текущ месец", stornoSaleMonthLabel(0)),
            StornoSaleMonthChoice(1, "Предходен месец", stornoSaleMonthLabel(1)),
            StornoSaleMonthChoice(2, "Преди 2 месеца", stornoSaleMonthLabel(2)),
        )
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .heightIn(min = 420.dp, max = 680.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 4.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Single-sale mode has no back button, so it can never reach the month choice.
                    if (phase == StornoSalePickPhase.SALE_LIST && !singleSaleMode) {
                        // The selection is cleared so that a sale from the month being left cannot
                        // be confirmed after switching.
                        IconButton(onClick = {
                            phase = StornoSalePickPhase.CHOOSE_MONTH
                            selected = null
                        }, content = backNavigationIcon)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            when (phase) {
                                StornoSalePickPhase.CHOOSE_MONTH -> "Зареждане от продажба"
                                StornoSalePickPhase.SALE_LIST ->
                                    if (singleSaleMode) {
                                        "Продажба № ${initialSelected?.documentNumber ?: "—"}"
                                    } else {
                                        val override = saleListTitleOverride
                                        if (!override.isNullOrBlank()) {
                                            override
                                        } else {
                                            "Продажби — ${stornoSaleMonthLabel(monthsAgo)}"
                                        }
                                    }
                            },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        if (phase == StornoSalePickPhase.SALE_LIST) {
                            Text(
                                "Изберете продажба — без фискален бон и фактура → рекламация; само фактура → КИ; с фискален бон → сторно",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                when (phase) {
                    StornoSalePickPhase.CHOOSE_MONTH -> {
                        Text(
                            "Изберете период за зареждане на продажбите на клиента:",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The month is stored and the phase switched before `onLoadMonth`, so the
                        // title and list state already match the requested month.
                        for (c in monthChoices) {
                            FilledTonalButton(
                                onClick = {
                                    monthsAgo = c.monthsAgo
                                    selected = null
                                    phase = StornoSalePickPhase.SALE_LIST
                                    onLoadMonth(c.monthsAgo)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        c.title,
                                        Modifier.fillMaxWidth(),
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        c.subtitle,
                                        Modifier.fillMaxWidth(),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.weight(1f))
                        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = pickCancelButtonContent)
                    }
                    StornoSalePickPhase.SALE_LIST -> {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The branch order matters. Loading hides any error, and an error
                            // hides an empty or stale list, so a new load never shows the previous
                            // month's failure.
                            when {
                                loading -> {
                                    Box(
                                        Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            CircularProgressIndicator()
                                            Spacer(Modifier.height(12.dp))
                                            Text("Зареждане на продажби…")
                                        }
                                    }
                                }
                                // A blank error string counts as no error.
                                !error.isNullOrBlank() -> {
                                    Text(
                                        error,
                                        modifier = Modifier.align(Alignment.Center),
                                        color = MaterialTheme.colorScheme.error,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                                // A null list and an empty list show the same message.
                                sales.isNullOrEmpty() -> {
                                    Text(
                                        "Няма продажби за избрания клиент, обект и период.",
                                        modifier = Modifier.align(Alignment.Center),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                                else -> {
                                    LazyColumn(
                                        Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // Keys must be unique within the list, because LazyColumn
                                        // throws on duplicate keys. The key pairs the operation
                                        // type with the number, so two sales with the same number
                                        // but different types do not collide.
                                        val saleItem = StornoCreditSalePickItem(sales, selectedState)
                                        items(
                                            sales.size,
                                            key = { "${sales[it].operationType}_${sales[it].documentNumber}" },
                                        ) { index ->
                                            with(saleItem) { Item(index) }
                                        }
                                    }
                                }
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), content = confirmCancelButtonContent)
                            // Disabled while loading, so a selection from the previous list cannot
                            // be confirmed before the new one arrives.
                            FilledTonalButton(
                                onClick = {
                                    selected?.let { onConfirm(it) }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = selected != null && !loading,
                                content = selectButtonContent,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a label such as "Януари" plus the year for the month `monthsAgo` before today, in
 * Bulgarian.
 */
private fun stornoSaleMonthLabel(monthsAgo: Int): String {
    val loc = Locale.forLanguageTag("bg-BG")
    // `minusMonths` clamps the day to the target month's length, so the 31st minus one month lands
    // on the 30th, 29th or 28th. The month itself is still correct.
    val ym = LocalDate.now().minusMonths(monthsAgo.toLong())
    val first = ym.withDayOfMonth(1)
    // "LLLL" gives the standalone (nominative) month name rather than the genitive form used
    // inside full dates.
    val raw = first.format(DateTimeFormatter.ofPattern("LLLL yyyy", loc))
    // Bulgarian month names come lowercase, so only the first letter is title-cased. An empty
    // result is returned as is.
    return if (raw.isEmpty()) raw else raw.replaceFirstChar { c ->
        if (c.isLowerCase()) c.titlecase(loc) else c.toString()
    }
}

internal fun formatSaleDate(raw: String?): String {
    val s = raw?.trim().orEmpty()
    // Any trimmed input under ten characters yields a dash, including null and blank.
    if (s.length < 10) return "—"
    // This is a plain cut with no reformatting. For an ISO timestamp, the first ten characters are
    // the yyyy-MM-dd part.
    return s.take(10)
}

internal fun formatSaleTime(raw: String?): String {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return "—"
    return try {
        // The space is swapped for 'T' so that "yyyy-MM-dd HH:mm:ss" parses as ISO. Cutting at '.'
        // drops fractional seconds. A value with a zone or offset suffix still fails to parse.
        val dt = LocalDateTime.parse(s.replace(' ', 'T').substringBefore('.'))
        dt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("bg")))
    } catch (_: Exception) {
        // On a parse failure the trimmed input is shown unchanged, not a dash.
        s
    }
}

/** Стъпката на диалога: избор на месец или списък с продажбите му. */
enum class StornoSalePickPhase { CHOOSE_MONTH, SALE_LIST }

/** Бутон за месец: колко месеца назад, заглавие и името на месеца. */
data class StornoSaleMonthChoice(val monthsAgo: Int, val title: String, val subtitle: String)

// Navigation icon of the dialog's top bar.
internal val backNavigationIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}

// Content of the cancel button on the sale list step.
internal val pickCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

// Content of the cancel button on the confirmation step.
internal val confirmCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

// Content of the button that confirms the selected sale.
internal val selectButtonContent: @Composable RowScope.() -> Unit = {
    Text("Избери")
}
