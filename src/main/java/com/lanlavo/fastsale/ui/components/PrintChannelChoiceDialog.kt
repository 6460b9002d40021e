/*
 * Shows a modal choice between printing a document on a non-fiscal printer or on a fiscal device,
 * and reports the pick through one callback per option. While `processing` is true, the dialog
 * swaps the choice buttons for a spinner and status text and blocks dismissal. Callers therefore
 * set `processing` when a print starts and clear it, or remove the dialog, when it ends.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * `canPrintThermal` and `canPrintFiscal` only disable their buttons, while `showFiscalOption` set
 * to false removes the fiscal button entirely and leaves the thermal button as the only choice.
 */
@Composable
fun PrintChannelChoiceDialog(
    title: String,
    message: String = "И двата канала са включени — изберете къде да се отпечата документът.",
    thermalLabel: String = "Принтер",
    thermalDescription: String = "Печат през нефискален принтер",
    fiscalLabel: String = "Фискално устройство",
    fiscalDescription: String = "Печат през фискално устройство",
    canPrintThermal: Boolean = true,
    canPrintFiscal: Boolean = true,
    showFiscalOption: Boolean = true,
    processing: Boolean = false,
    processingMessage: String? = null,
    onDismiss: () -> Unit,
    onThermal: () -> Unit,
    onFiscal: () -> Unit
) {
    // Outside taps and back presses are ignored while processing, and the cancel button is not
    // composed then, so during a print the dialog stays up until the caller changes state.
    AlertDialog(
        onDismissRequest = { if (!processing) onDismiss() },
        confirmButton = `ComposableSingletons$PrintChannelChoiceDialogKt`.emptyConfirmButton,
        dismissButton = {
            if (!processing) {
                TextButton(onClick = onDismiss, content = `ComposableSingletons$PrintChannelChoiceDialogKt`.cancelButtonText)
            }
        },
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The processing branch replaces the message and both buttons, so no second print
                // can be started from this dialog mid-print.
                if (processing) {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp))
                    Spacer(modifier = Modifier.height(4.dp))
                    // A blank message falls back to the default text. For example, "   " trims to
                    // empty, fails `takeIf` and shows the default, while " Saving " shows as
                    // "Saving".
                    val processingText = processingMessage?.trim()?.takeIf { it.isNotEmpty() } ?: "Обработка…"
                    Text(
                        text = processingText,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )

                    // A disabled button ignores taps, so `onThermal` runs only when
                    // `canPrintThermal` is true. Tapping does not close the dialog by itself.
                    FilledTonalButton(
                        onClick = onThermal,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canPrintThermal
                    ) {
                        // The inner column fills the button width so the label and description
                        // align to the start instead of centring like the outer column.
                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            Text(text = thermalLabel)
                            Text(
                                text = thermalDescription,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // When hidden, the fiscal button and its `onFiscal` callback are never
                    // composed.
                    if (showFiscalOption) {
                        FilledTonalButton(
                            onClick = onFiscal,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canPrintFiscal
                        ) {
                            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                Text(text = fiscalLabel)
                                Text(
                                    text = fiscalDescription,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}
