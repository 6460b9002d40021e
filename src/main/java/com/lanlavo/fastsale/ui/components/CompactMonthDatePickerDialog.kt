/*
 * Shows a dialog for picking one date, kept within optional minDate and maxDate bounds, through up
 * to three linked inputs: an optional days-from-referenceDate field, a typed date field and a
 * Monday-first month grid. Every input path that changes the date goes through syncFromDate, which
 * clamps it and rewrites selectedDate, visibleMonth, the typed text and the day count together so
 * they stay consistent. CompactMonthCalendarGrid keeps no date state of its own; it draws the
 * month it is given and reports arrow clicks and day taps through callbacks. Confirming passes the
 * current selectedDate to onConfirm, while dismissing calls onDismiss with no date.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.lanlavo.fastsale.util.ddMmYyyyFormatter
import com.lanlavo.fastsale.util.formatDdMmYyyyInput
import com.lanlavo.fastsale.util.parseDdMmYyyyToLocalDate

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * referenceDate is the origin for the day-count shortcuts, while today only drives the grid
 * highlight; the two differ whenever a caller passes its own referenceDate.
 */
@Composable
fun CompactMonthDatePickerDialog(
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    title: String? = null,
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null,
    showRelativeDaysShortcuts: Boolean = false,
    referenceDate: LocalDate = LocalDate.now()
) {
    // Captured once when first composed and never refreshed, so a dialog left open past midnight
    // keeps highlighting the earlier day.
    val today = remember { LocalDate.now() }
    // Starts from initialDate without clamping; the effect below applies the bounds after the
    // first composition.
    var selectedDate by remember { mutableStateOf(initialDate) }
    var visibleMonth by remember { mutableStateOf(YearMonth.from(initialDate)) }
    var daysToAddText by remember { mutableStateOf(TextFieldValue("0")) }
    // The cursor starts at offset 10; the effect below resets it to the real length of the
    // formatted text.
    var manualDateText by remember {
        mutableStateOf(
            TextFieldValue(
                text = initialDate.format(ddMmYyyyFormatter),
                selection = TextRange(10)
            )
        )
    }

    // Runs on first composition and again whenever initialDate changes, redoing the clamp-and-sync
    // steps of syncFromDate so an out-of-range initialDate is replaced by the nearest bound.
    LaunchedEffect(initialDate) {
        selectedDate = clampDate(initialDate, minDate, maxDate)
        visibleMonth = YearMonth.from(selectedDate)
        val manualText = selectedDate.format(ddMmYyyyFormatter)
        manualDateText = TextFieldValue(
            text = manualText,
            selection = TextRange(manualText.length)
        )
        if (showRelativeDaysShortcuts) {
            // A date before referenceDate shows 0 rather than a negative count, which the
            // digits-only field could not hold anyway.
            val days = ChronoUnit.DAYS.between(referenceDate, selectedDate).toInt().coerceAtLeast(0)
            val text = days.toString()
            daysToAddText = TextFieldValue(text = text, selection = TextRange(text.length))
        }
    }

    // Every derived value is recomputed from the clamped date, so a date past maxDate ends up as
    // maxDate in the text field, the grid and the day count alike.
    fun syncFromDate(newDate: LocalDate) {
        val clamped = clampDate(newDate, minDate, maxDate)
        selectedDate = clamped
        visibleMonth = YearMonth.from(clamped)
        val manualText = clamped.format(ddMmYyyyFormatter)
        manualDateText = TextFieldValue(
            text = manualText,
            selection = TextRange(manualText.length)
        )
        if (showRelativeDaysShortcuts) {
            // A clamped date three days after referenceDate shows 3; one before it shows 0.
            val days = ChronoUnit.DAYS.between(referenceDate, clamped).toInt().coerceAtLeast(0)
            val daysText = days.toString()
            daysToAddText = TextFieldValue(
                text = daysText,
                selection = TextRange(daysText.length)
            )
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(selectedDate) }, content = `ComposableSingletons$CompactMonthDatePickerDialogKt`.okButtonText)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = `ComposableSingletons$CompactMonthDatePickerDialogKt`.cancelButtonText)
        },
        title = title?.let { { Text(it) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The shortcut row, its focus flag and its effect exist only while this flag is
                // set.
                if (showRelativeDaysShortcuts) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        var isDaysFieldFocused by remember { mutableStateOf(false) }
                        // Select the whole days value when the field gains focus
                        LaunchedEffect(isDaysFieldFocused) {
                            // Selecting the full text makes the first typed digit replace the
                            // value: focusing a field holding 14 and typing 3 leaves 3, not 143.
                            if (isDaysFieldFocused) {
                                daysToAddText = daysToAddText.copy(
                                    selection = TextRange(0, daysToAddText.text.length)
                                )
                            }
                        }

                        OutlinedTextField(
                            value = daysToAddText,
                            onValueChange = { updatedValue ->
                                val digitsOnly = updatedValue.text.filter { it.isDigit() }
                                daysToAddText = if (digitsOnly != updatedValue.text) {
                                    // Non-digits are dropped and the cursor moved to the end,
                                    // since the incoming selection indexes the unfiltered text;
                                    // typing turns 1a2 into 12 with the cursor at 2.
                                    TextFieldValue(text = digitsOnly, selection = TextRange(digitsOnly.length))
                                } else {
                                    // Pure digit input keeps the field's own selection and
                                    // composition untouched.
                                    updatedValue
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .onFocusChanged { isDaysFieldFocused = it.isFocused },
                            label = `ComposableSingletons$CompactMonthDatePickerDialogKt`.daysLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            )
                        )

                        // Empty text or a number too large for Int yields null and so 0 days; the
                        // target is clamped by syncFromDate, which also rewrites this field with
                        // the clamped count.
                        FilledTonalButton(
                            onClick = {
                                val days = daysToAddText.text.toIntOrNull()?.coerceAtLeast(0) ?: 0
                                val targetDate = referenceDate.plusDays(days.toLong())
                                syncFromDate(targetDate)
                            },
                            content = `ComposableSingletons$CompactMonthDatePickerDialogKt`.applyDaysButtonText
                        )

                        // The field is set to 0 first, but syncFromDate then overwrites it with
                        // the count to the clamped referenceDate, which is above 0 only when
                        // minDate lies after referenceDate.
                        FilledTonalButton(
                            onClick = {
                                daysToAddText = TextFieldValue(text = "0", selection = TextRange(1))
                                syncFromDate(referenceDate)
                            },
                            content = `ComposableSingletons$CompactMonthDatePickerDialogKt`.todayButtonText
                        )
                    }
                }

                // Each edit goes through formatDdMmYyyyInput with the previous value, and only
                // text that parses to a date moves the selection; partial input returns early and
                // leaves selectedDate as it was.
                OutlinedTextField(
                    value = manualDateText,
                    onValueChange = { updatedValue ->
                        manualDateText = formatDdMmYyyyInput(manualDateText, updatedValue)
                        val parsedDate = parseDdMmYyyyToLocalDate(manualDateText.text)
                        if (parsedDate == null) return@OutlinedTextField
                        syncFromDate(parsedDate)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = `ComposableSingletons$CompactMonthDatePickerDialogKt`.dateLabel,
                    placeholder = `ComposableSingletons$CompactMonthDatePickerDialogKt`.datePlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            val parsedDate = parseDdMmYyyyToLocalDate(manualDateText.text)
                            if (parsedDate != null) {
                                // Done repeats the parse of the current text; text that does not
                                // parse stays as typed and changes nothing.
                                syncFromDate(parsedDate)
                            }
                        }
                    )
                )

                // Shows the selection even while the grid is browsed to another month.
                Text(
                    text = "Избрана дата: ${selectedDate.format(ddMmYyyyFormatter)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Arrows change only visibleMonth, so browsing leaves the selection alone; a
                // tapped day goes through syncFromDate, which also brings visibleMonth back to
                // that day's month.
                CompactMonthCalendarGrid(
                    visibleMonth = visibleMonth,
                    selectedDate = selectedDate,
                    today = today,
                    minDate = minDate,
                    maxDate = maxDate,
                    onMonthChange = { visibleMonth = it },
                    onDateSelected = { syncFromDate(it) }
                )
            }
        }
    )
}

/**
 * Stateless: it redraws another month only after the caller feeds the value from onMonthChange
 * back in as visibleMonth.
 */
@Composable
fun CompactMonthCalendarGrid(
    visibleMonth: YearMonth,
    selectedDate: LocalDate,
    today: LocalDate,
    minDate: LocalDate?,
    maxDate: LocalDate?,
    onMonthChange: (YearMonth) -> Unit,
    onDateSelected: (LocalDate) -> Unit,
    modifier: Modifier = Modifier
) {
    // Labels follow Monday-first order, matching the offset computed below.
    val weekDays = listOf("П", "В", "С", "Ч", "П", "С", "Н")
    val monthTitle = remember(visibleMonth) {
        // The month name comes from the bg-BG locale, gets its first character upper-cased and is
        // joined with the year; remember recomputes it only when visibleMonth changes.
        val monthName = visibleMonth.month.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("bg-BG"))
        val normalizedName = monthName.replaceFirstChar { char -> char.uppercase() }
        "$normalizedName ${visibleMonth.year}"
    }
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this is the count of blank cells
    // before day 1: a month starting on Wednesday gets 2, one starting on Sunday gets 6.
    val firstDayOffset = visibleMonth.atDay(1).dayOfWeek.value - 1
    val daysInMonth = visibleMonth.lengthOfMonth()
    // Six Monday-first weeks; cells outside the month are null
    val cells: List<LocalDate?> = (0 until 42).map { index ->
        val dayNumber = index - firstDayOffset + 1
        // With offset 6 and 31 days the last day lands at index 36, so the 42 cells always hold
        // the whole month and the rest stay null.
        if (dayNumber in 1..daysInMonth) visibleMonth.atDay(dayNumber) else null
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both arrows pass the adjacent month up without touching the selection.
            IconButton(onClick = { onMonthChange(visibleMonth.minusMonths(1)) }, content = `ComposableSingletons$CompactMonthDatePickerDialogKt`.previousMonthIcon)
            Text(
                text = monthTitle,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(onClick = { onMonthChange(visibleMonth.plusMonths(1)) }, content = `ComposableSingletons$CompactMonthDatePickerDialogKt`.nextMonthIcon)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each label takes weight 1 in the row, as each day cell does below.
            weekDays.forEach { day ->
                Text(
                    text = day,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        repeat(6) { rowIndex ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                repeat(7) { columnIndex ->
                    val date = cells[rowIndex * 7 + columnIndex]
                    // A null cell never equals selectedDate or today, so blank cells are never
                    // highlighted.
                    val isSelected = date == selectedDate
                    val isToday = date == today
                    // Bounds are inclusive, and a blank cell is never enabled.
                    val isEnabled = date != null && isDateSelectable(date, minDate, maxDate)
                    // The border marks today only when it is not also selected, since the selected
                    // fill takes precedence.
                    val dayBorder = if (isToday && !isSelected) {
                        BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                    } else {
                        null
                    }
                    // Selection outranks today, which outranks the plain surface.
                    val dayContainerColor = when {
                        isSelected -> MaterialTheme.colorScheme.primaryContainer
                        isToday -> MaterialTheme.colorScheme.tertiaryContainer
                        else -> MaterialTheme.colorScheme.surface
                    }

                    // aspectRatio keeps every cell square, sized by its share of the row width.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f),
                        shape = MaterialTheme.shapes.small,
                        color = dayContainerColor,
                        tonalElevation = if (isSelected) 1.dp else 0.dp,
                        border = dayBorder
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable(enabled = isEnabled) {
                                    // Disabled cells ignore taps; the null check covers blank
                                    // cells.
                                    date?.let(onDateSelected)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Blank cells show an empty label.
                            Text(
                                text = date?.dayOfMonth?.toString().orEmpty(),
                                    color = when {
                                        isSelected -> MaterialTheme.colorScheme.onPrimaryContainer
                                        isToday -> MaterialTheme.colorScheme.onTertiaryContainer
                                        // The dimmed color is reached only when the cell is
                                        // neither selected nor today, so an out-of-range today
                                        // keeps the today color.
                                        !isEnabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                                        else -> MaterialTheme.colorScheme.onSurface
                                    },
                                fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both bounds are inclusive, and a null bound leaves that side open.
 */
private fun isDateSelectable(date: LocalDate, minDate: LocalDate?, maxDate: LocalDate?): Boolean {
    if (minDate != null && date.isBefore(minDate)) return false
    return maxDate == null || !date.isAfter(maxDate)
}

// The lower bound is applied first, then the upper bound wins
private fun clampDate(date: LocalDate, minDate: LocalDate?, maxDate: LocalDate?): LocalDate {
    // With minDate the 10th and maxDate the 5th of one month, a date on the 1st is raised to the
    // 10th and then returned as the 5th.
    var result = date
    if (minDate != null && result.isBefore(minDate)) {
        result = minDate
    }
    // Checked against the already-raised result, so an inverted range always yields maxDate.
    if (maxDate != null && result.isAfter(maxDate)) {
        return maxDate
    }
    return result
}
