/*
 * Shows a dialog that counts stock for one item by scanning barcodes, and offers a small compact
 * button labelled "Брой". Each scan is normalized and parsed into a quantity for this item, then
 * added to an on-screen list; the confirm button reports the sum of those quantities. Scans arrive
 * in four ways: typed or scanner text ending in a line break, an explicit submit, an external
 * value passed in by the caller, or optional auto-submit once the field text looks complete. A
 * tick counter in state, with the field's EditText, drives refocusing of the scan field after the
 * dialog opens and after each accepted scan.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import android.widget.EditText
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanlavo.fastsale.data.model.ItemDTO
import com.lanlavo.fastsale.ui.components.ScannerBarcodeOutlineField
import com.lanlavo.fastsale.ui.components.SuppressDialogKeyboardEffect
import com.lanlavo.fastsale.ui.components.cameraHardwareVolumeScanKeyHandler
import com.lanlavo.fastsale.ui.components.refocusHardwareScanField
import com.lanlavo.fastsale.util.playScanErrorBeep
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Compact outlined button, capped at 28dp high with tight horizontal padding; clicks go straight
 * to onClick.
 */
@Composable
internal fun BarcodeCountBroeneButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(max = 28.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
    ) {
        Text(
            "Брой",
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp,
            lineHeight = 11.sp,
        )
    }
}

@Composable
fun RevisionWeightCountOverlay(
    item: ItemDTO,
    onDismiss: () -> Unit,
    onComplete: (Double) -> Unit,
    onLaunchCameraScan: (() -> Unit)? = null,
    scannerModeUsesCamera: Boolean = false,
    builtinScannerAutoSubmit: Boolean = false,
    pendingExternalScan: String? = null,
    onPendingExternalScanConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // Accepted scans in arrival order. This list is the only source for the shown lines and for
    // the total passed to onComplete.
    val scanLines = remember { mutableStateListOf<RevisionWeightScanLine>() }
    val cameraScanEnabled = scannerModeUsesCamera && onLaunchCameraScan != null

    var scanInput by remember {
        mutableStateOf(TextFieldValue(""))
    }
    // Set by the scan field through onEditTextReady. It is also a key of the refocus effect, so
    // the first refocus runs again once the view exists.
    var weightScanEditText by remember { mutableStateOf<EditText?>(null) }
    // Counter whose only job is to restart the refocus effect below; each increment queues one
    // refocus of the scan field.
    val refocusScanTick = remember { mutableStateOf(0) }
    fun scheduleWeightScanRefocus() {
        refocusScanTick.value += 1
    }
    val listState = rememberLazyListState()
    // Shared failure feedback: an error beep plus a short toast. Used both for unmatched barcodes
    // and for confirming with no scans.
    fun rejectScan(message: String) {
        playScanErrorBeep(context)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    // For piece items, a whole-number quantity is shown without decimals, e.g. 3.00001 gives "3".
    // Otherwise three decimals with a dot separator, e.g. 1.25 gives "1.250", and a piece quantity
    // of 2.5 gives "2.500".
    fun formatScanQty(isBulk: Boolean, qty: Double): String =
        if (isBulk && abs(floor(qty) - qty) < 0.0001) {
            floor(qty).toInt().toString()
        } else {
            String.format(Locale.US, "%.3f", qty)
        }
    fun acceptScan(rawCode: String) {
        val normalized = normalizeBarcodeScanInput(rawCode)
        // The field is cleared before validation, so a rejected code does not stay in the field to
        // be resubmitted.
        scanInput = TextFieldValue("")
        if (normalized.isEmpty()) return
        // Null means the code does not belong to this item. Such a scan is rejected with a beep
        // and adds no line.
        val qty = parseBarcodeCountQuantityForItem(item, normalized)
        if (qty != null) {
            scanLines.add(
                RevisionWeightScanLine(
                    barcodeDisplay = normalized,
                    quantity = qty,
                ),
            )
            scheduleWeightScanRefocus()
        } else {
            rejectScan("Баркодът не съвпада с тази стока.")
        }
    }
    // Effects launched in earlier compositions call through this holder, so they always reach the
    // current acceptScan with the current item and state.
    val acceptScanLatest = rememberUpdatedState(newValue = ::acceptScan)
    // Routes every edit of the scan field. Text without a line break only updates the field, with
    // the cursor at the end. Text containing CR or LF, as sent by scanners that end with Enter, is
    // split so that each non-empty piece becomes one scan; e.g. "123\r\n456" gives two scans. The
    // field is then cleared.
    fun ingestScanFieldText(text: String) {
        if (!text.contains('\n') && !text.contains('\r')) {
            scanInput = TextFieldValue(
                text,
                TextRange(text.length),
            )
            return
        }
        text.split('\n', '\r')
            .map { normalizeBarcodeScanInput(it) }
            .filter { it.isNotEmpty() }
            .forEach { acceptScanLatest.value(it) }
        scanInput = TextFieldValue("")
    }

    val totalQty = scanLines.sumOf { it.quantity }
    // Piece items are detected only by the exact trimmed measure "бр."; any other or null measure
    // uses three-decimal formatting.
    val isBulk = item.measure?.trim() == "бр."

    // Keyed on the list size, so this runs after each added line: it scrolls to the newest line
    // and refocuses the field.
    LaunchedEffect(scanLines.size) {
        if (scanLines.isNotEmpty()) {
            listState.animateScrollToItem(scanLines.lastIndex)
            scheduleWeightScanRefocus()
        }
    }
    // Initial refocus, delayed 150ms after the dialog first composes.
    LaunchedEffect(Unit) {
        delay(150)
        scheduleWeightScanRefocus()
    }
    LaunchedEffect(refocusScanTick.value, weightScanEditText) {
        // Short delay before refocusing. A new tick or a new EditText cancels the pending run and
        // starts a fresh one.
        delay(40)
        refocusHardwareScanField(context, weightScanEditText)
    }
    // Keyed on the value, so the same string passed twice in a row is not processed again.
    // onPendingExternalScanConsumed is called only when a non-blank value was accepted or
    // rejected.
    LaunchedEffect(pendingExternalScan) {
        val pending = pendingExternalScan?.trim().orEmpty()
        if (pending.isNotEmpty()) {
            acceptScanLatest.value(pending)
            onPendingExternalScanConsumed()
        }
    }
    // Auto-submit debounce. Every change of field text restarts this effect, and the restart
    // cancels any pending delay, so only text that stays unchanged through its delay is submitted.
    LaunchedEffect(scanInput.text, builtinScannerAutoSubmit, item.id) {
        if (!builtinScannerAutoSubmit) return@LaunchedEffect
        val text = scanInput.text
        if (text.isBlank()) return@LaunchedEffect
        val normalized = normalizeBarcodeScanInput(text)
        if (normalized.isEmpty()) return@LaunchedEffect
        // All-digit codes of EAN-8/EAN-13 or long lengths are treated as complete scans
        val looksComplete = normalized.all { it.isDigit() } && (
            normalized.length == 8 || normalized.length == 13 || normalized.length in 10..48
            )
        // For text that does not look complete, auto-submit happens only if the text already
        // parses as a quantity for this item.
        val immediate = if (looksComplete) null else parseBarcodeCountQuantityForItem(item, normalized)
        if (!looksComplete && immediate == null) return@LaunchedEffect
        // Wait for the scanner to finish typing before submitting
        delay(
            when {
                // Worked example: "12345678" is 8 digits, so it waits 280ms. If the scanner keeps
                // typing to 13 digits, the effect restarts and submits with no delay. Non-digit
                // text that parses waits 120ms.
                looksComplete && normalized.length >= 13 -> 0
                looksComplete -> 280
                else -> 120
            },
        )
        // Re-checks after the delay that the field still holds the same normalized code, and that
        // a non-complete code still parses.
        val latest = normalizeBarcodeScanInput(scanInput.text)
        if (latest != normalized) return@LaunchedEffect
        val latestImmediate = if (looksComplete) null else parseBarcodeCountQuantityForItem(item, latest)
        if (!looksComplete && latestImmediate == null) return@LaunchedEffect
        // Codes that look complete are submitted even if they do not match this item, so
        // acceptScan rejects them with a beep.
        acceptScanLatest.value(scanInput.text)
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .cameraHardwareVolumeScanKeyHandler(cameraScanEnabled) {
                    onLaunchCameraScan?.invoke()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            SuppressDialogKeyboardEffect()
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .padding(horizontal = 4.dp),
                shape = RoundedCornerShape(16.dp),
                tonalElevation = 6.dp,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = "Броене по сканиране",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    ScannerBarcodeOutlineField(
                        value = scanInput,
                        onValueChange = ::ingestScanFieldText,
                        onSubmit = ::acceptScan,
                        modifier = Modifier.fillMaxWidth(),
                        label = "Сканирай баркод",
                        placeholder = "Само за тази стока",
                        trailingIcon = if (scannerModeUsesCamera && onLaunchCameraScan != null) {
                            {
                                IconButton(onClick = onLaunchCameraScan) {
                                    Icon(
                                        Icons.Default.CameraAlt,
                                        contentDescription = "Камера",
                                    )
                                }
                            }
                        } else {
                            null
                        },
                        onEditTextReady = { weightScanEditText = it },
                    )
                    HorizontalDivider()
                    // The list grows from 80dp up to 220dp and then scrolls; the effect keyed on
                    // size keeps the newest line in view.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 80.dp, max = 220.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // With no scans yet, the list shows a hint instead of lines.
                        if (scanLines.isEmpty()) {
                            item {
                                Text(
                                    text = "Сканирай поне един баркод.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        } else {
                            itemsIndexed(
                                scanLines,
                                key = { index, line ->
                                    "$index-${line.barcodeDisplay}-${line.quantity}"
                                },
                            ) { _, line ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    Text(
                                        text = line.barcodeDisplay,
                                        style = MaterialTheme.typography.bodyMedium,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Text(
                                        text = formatScanQty(isBulk, line.quantity),
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Общо:",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Uses the same formatting as the lines, so a piece total of 4.0 shows
                        // "4".
                        Text(
                            text = formatScanQty(isBulk, totalQty),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel only calls onDismiss and reports no quantity.
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletonsRevisionWeightCountOverlay.cancelLabel,
                        )
                        FilledTonalButton(
                            onClick = {
                                if (scanLines.isEmpty()) {
                                    rejectScan("Сканирай поне един баркод.")
                                } else {
                                    onComplete(totalQty)
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                text = "Готово",
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                softWrap = true,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
