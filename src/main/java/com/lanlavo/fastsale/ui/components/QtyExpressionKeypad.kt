/*
 * Draws an on-screen keypad for quantity expressions (digits, the four operators, an optional
 * decimal point, backspace and enter) and provides helpers that turn a key press into the next
 * text value. The keypad composable holds no text; it only reports presses through its three
 * callbacks. The insert helpers pass the would-be text to acceptQtyInput and return null when it
 * is rejected, while the backspace helpers never reject. qtyExpressionKeypadPreferredHeight
 * repeats the layout's arithmetic from the same constants, so it matches the rendered height.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlavo.fastsale.util.acceptQtyInput

/**
 * Used only by the height function; each row in QtyExpressionKeypad places four keys by hand, so
 * changing this alone makes the computed height disagree with the layout.
 */
private const val KeypadColumns = 4
private val KeypadGap = 4.dp
private val KeypadHPad = 6.dp
private val KeypadVPad = 4.dp

/** Height the keypad needs at the given width: four key rows, the gaps between them and the vertical padding. */
fun qtyExpressionKeypadPreferredHeight(keypadWidth: Dp): Dp {
    // Worked example at 200.dp: inner width 188, minus three 4.dp gaps gives 176, so keys are 44
    // wide and 33 tall, and the total is 8 + 132 + 12 = 152.dp.
    val innerWidth = keypadWidth - KeypadHPad * 2
    // Clamping at zero keeps the key width from going negative when the keypad is narrower than
    // its padding and gaps combined.
    val keyWidth = (innerWidth - KeypadGap * (KeypadColumns - 1)).coerceAtLeast(0.dp) / KeypadColumns
    // aspectRatio is width over height, so dividing by KeyAspectRatio gives the height each key
    // modifier produces.
    val keyHeight = keyWidth / KeyAspectRatio
    return KeypadVPad * 2 +
        keyHeight * 4 +
        KeypadGap * (4 - 1)
}

/**
 * Every cell uses weight(1f) plus aspectRatio, so all four columns share the width equally and
 * each key's height follows from its width; this is the geometry
 * qtyExpressionKeypadPreferredHeight assumes.
 */
@Composable
fun QtyExpressionKeypad(
    allowDecimal: Boolean,
    onAppend: (String) -> Unit,
    onBackspace: () -> Unit,
    onEnter: () -> Unit,
    modifier: Modifier = Modifier,
) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .excludeFromOutsideTapDismiss()
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(horizontal = KeypadHPad, vertical = KeypadVPad),
            verticalArrangement = Arrangement.spacedBy(KeypadGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The + and - keys in these rows get tonal styling because KeypadKey marks those
            // labels as emphasized.
            KeypadRow(listOf("1", "2", "3", "+"), KeypadGap, onAppend)
            KeypadRow(listOf("4", "5", "6", "-"), KeypadGap, onAppend)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(KeypadGap),
                verticalAlignment = Alignment.Top,
            ) {
                KeypadKey(
                    "7",
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                    onAppend = onAppend,
                )
                KeypadKey(
                    "8",
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                    onAppend = onAppend,
                )
                KeypadKey(
                    "9",
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                    onAppend = onAppend,
                )
                FilledTonalButton(
                    onClick = onBackspace,
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = ButtonDefaults.ContentPadding,
                    content = `ComposableSingletons$QtyExpressionKeypadKt`.backspaceIcon,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(KeypadGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Multiply and divide share one cell, so the bottom row still has four columns.
                MulDivKey(
                    onMultiply = { onAppend("*") },
                    onDivide = { onAppend("/") },
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                )
                KeypadKey(
                    "0",
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                    onAppend = onAppend,
                )
                // Without decimals a Spacer takes the third cell, so Enter stays in the fourth
                // column and the row heights stay unchanged.
                if (allowDecimal) {
                    KeypadKey(
                        ".",
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(KeyAspectRatio),
                        onAppend = onAppend,
                    )
                } else {
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(KeyAspectRatio),
                    )
                }
                Button(
                    onClick = onEnter,
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = ButtonDefaults.ContentPadding,
                    content = `ComposableSingletons$QtyExpressionKeypadKt`.doneIcon,
                )
            }
        }
}

@Composable
private fun KeypadRow(keys: List<String>, gap: Dp, onAppend: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty label yields a blank cell of the same size, which keeps the column grid
        // aligned.
        keys.forEach { key ->
            if (key.isEmpty()) {
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                )
            } else {
                KeypadKey(
                    label = key,
                    onClick = { onAppend(key) },
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(KeyAspectRatio),
                    emphasized = key == "+" || key == "-",
                )
            }
        }
    }
}

/**
 * This overload works out the emphasis from the label, so keys built one at a time get the same
 * styling as those built by KeypadRow.
 */
@Composable
private fun KeypadKey(
    label: String,
    modifier: Modifier,
    onAppend: (String) -> Unit,
) {
    val emphasized = label == "+" || label == "-"
    KeypadKey(
        label = label,
        onClick = { onAppend(label) },
        modifier = modifier,
        emphasized = emphasized,
    )
}

/**
 * Emphasized keys use the theme's tonal button; the other keys use surface colours with a small
 * elevation so they stand apart from the keypad background.
 */
@Composable
private fun KeypadKey(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    if (emphasized) {
        FilledTonalButton(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            contentPadding = ButtonDefaults.ContentPadding,
        ) {
            Text(label, fontSize = 18.sp)
        }
    } else {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 1.dp,
            ),
            contentPadding = ButtonDefaults.ContentPadding,
        ) {
            Text(label, fontSize = 18.sp)
        }
    }
}

/**
 * Appends at the end of the text with no caret handling. The result is whatever acceptQtyInput
 * returns, including null when it rejects the candidate.
 */
fun appendQtyKeypadChar(
    current: String,
    ch: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3,
): String? {
    // An empty key returns the current text unchanged rather than null, so it counts as an
    // accepted no-op.
    if (ch.isEmpty()) return current
    return acceptQtyInput(
        current = current,
        candidate = current + ch,
        allowDecimal = allowDecimal,
        maxIntegerDigits = maxIntegerDigits,
        maxFractionDigits = maxFractionDigits,
    )
}

/**
 * Inserts at the caret or replaces the selection, validates the result, and always puts the caret
 * at the end of the accepted text.
 */
fun applyQtyKeypadChar(
    value: TextFieldValue,
    ch: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3,
): TextFieldValue? {
    if (ch.isEmpty()) return value
    // min/max put a backwards selection (start after end) in order, and coerceIn keeps an
    // out-of-range selection inside the text.
    val start = minOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val end = maxOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    // Example: "12.5" with 1..3 selected becomes base "15"; inserting "0" at index 1 gives the
    // candidate "105".
    val baseText = if (start != end) {
        value.text.removeRange(start, end)
    } else {
        value.text
    }
    // With no selection, start and end both equal the clamped selection.end, so the insert point
    // is the caret. Example: "123" with the caret at 2 plus "4" gives "1243".
    val insertAt = if (start != end) start else value.selection.end.coerceIn(0, value.text.length)
    val inserted = buildString(baseText.length + ch.length) {
        append(baseText.substring(0, insertAt.coerceIn(0, baseText.length)))
        append(ch)
        append(baseText.substring(insertAt.coerceIn(0, baseText.length)))
    }
    // When a selection was removed, the text after removal is passed as current, so acceptQtyInput
    // compares the candidate with what the user actually edited.
    val accepted = acceptQtyInput(
        current = if (start != end) baseText else value.text,
        candidate = inserted,
        allowDecimal = allowDecimal,
        maxIntegerDigits = maxIntegerDigits,
        maxFractionDigits = maxFractionDigits,
    ) ?: return null
    // The caret moves to the end even when the insert was in the middle, because accepted may
    // differ from inserted and an earlier position might no longer fit.
    return TextFieldValue(accepted, TextRange(accepted.length))
}

/**
 * Removes the last character with no caret handling; empty input stays empty.
 */
fun backspaceQtyKeypad(current: String): String {
    if (current.isEmpty()) return ""
    return current.dropLast(1)
}

/**
 * Deletes the selection if there is one, otherwise the character before the caret, and leaves the
 * caret where the deleted text began.
 */
fun backspaceQtyKeypad(value: TextFieldValue): TextFieldValue {
    val start = minOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val end = maxOf(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    // Example: "1234" with 1..3 selected becomes "14" with the caret at 1.
    if (start != end) {
        val next = value.text.removeRange(start, end)
        return TextFieldValue(next, TextRange(start.coerceIn(0, next.length)))
    }
    // Nothing lies before the caret, so the text is kept and only the selection collapses to
    // start.
    if (value.text.isEmpty() || start <= 0) {
        return value.copy(selection = TextRange(start))
    }
    // Example: "123" with the caret at 2 removes "2", giving "13" with the caret at 1.
    val index = start - 1
    val next = value.text.removeRange(index, start)
    return TextFieldValue(next, TextRange(index))
}

/** A single key cell split into two tap targets: multiply on the left, divide on the right. */
@Composable
private fun MulDivKey(
    onMultiply: () -> Unit,
    onDivide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before the background, so both the fill and the child press ripples stay
    // inside the rounded corners.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each half fills the full cell height, so the whole left or right half responds to taps,
        // not just the glyph.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(onClick = onMultiply),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "*",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(onClick = onDivide),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "/",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Width-to-height ratio shared by every key modifier and by the height calculation, so changing it
 * changes both together.
 */
private const val KeyAspectRatio = 4f / 3f
