/*
 * Shows a modal dialog for choosing how documents are printed after a storno settlement. It draws
 * one full-width button per supplied choice, and each button passes its own choice to onChoice.
 * The dialog keeps no visibility state of its own, so it stays on screen until the caller stops
 * composing it, including after a choice is made. Cancelling goes to onDismiss.
 */
package com.lanlavo.fastsale.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastsale.util.StornoSettlementPrintChoice

/** Избор за печат след сторно разплащане. */
@Composable
fun StornoPostSettlementChoiceDialog(
    title: String = "Печат след разплащане",
    message: String = "Изберете как да се отпечатат документите.",
    choices: List<StornoSettlementPrintChoice>,
    onDismiss: () -> Unit,
    onChoice: (StornoSettlementPrintChoice) -> Unit
) {
    // Both the dismiss request (back press or tap outside) and the cancel button call onDismiss,
    // so the caller cannot tell them apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = `ComposableSingletons$StornoPostSettlementChoiceDialogKt`.emptyConfirmButton,
        dismissButton = { TextButton(onClick = onDismiss, content = `ComposableSingletons$StornoPostSettlementChoiceDialogKt`.cancelButtonText) },
        title = { Text(title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The message uses a smaller, muted style so it reads as secondary to the choice
                // buttons.
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Buttons follow list order, 8 dp apart. An empty list leaves only the message and
                // cancel button, and duplicate entries produce duplicate buttons.
                choices.forEach { choice ->
                    FilledTonalButton(
                        onClick = { onChoice(choice) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The full-width inner column keeps the label and description left-aligned
                        // rather than centred within the button.
                        Column(
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(choice.label)
                            Text(
                                choice.description,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    )
}
