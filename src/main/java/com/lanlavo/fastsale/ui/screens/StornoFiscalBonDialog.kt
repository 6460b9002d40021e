/*
 * Shows a full-width modal form for reversing a fiscal receipt. It seeds editable fields from
 * `form` and rebuilds a `StornoFiscalBonFormData` from them on every recomposition. It shows the
 * verification UNP computed from those fields next to the stored UNP, and warns when the helper
 * says the two do not match. All field state is keyed on `form`, so each new `form` from the
 * caller resets the fields and drops any edits. The caller owns loading, errors and reloading from
 * the device; the dialog only reports back through `onDismiss`, `onRefreshFromDevice` and
 * `onConfirm`.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lanlavo.fastsale.util.StornoFiscalBonFormData
import com.lanlavo.fastsale.util.StornoFiscalBonReason
import com.lanlavo.fastsale.util.StornoFiscalBonUnpHelper

/**
 * A null `form` means no data yet: the fields start blank and the memory field shows a reading
 * spinner. `loading` hides every field and disables confirm, while `onConfirm` receives a snapshot
 * of the values on screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StornoFiscalBonDialog(
    form: StornoFiscalBonFormData?,
    loading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRefreshFromDevice: () -> Unit,
    onConfirm: (StornoFiscalBonFormData) -> Unit
) {
    // `remember(form)` restarts this state whenever `form` changes, so edits made before a new
    // `form` arrives are lost. A null form gives empty strings.
    var fiscalMemory by remember(form) { mutableStateOf(form?.fiscalMemoryNumber ?: "") }
    var fiscalMemoryHint by remember(form) { mutableStateOf(form?.fiscalMemoryHint) }
    // This starts true only while `form` is null. The effect below recomputes it from the received
    // form.
    var deviceFieldsLoading by remember(form) { mutableStateOf(form == null) }
    var fiscalDevice by remember(form) { mutableStateOf(form?.fiscalDeviceNumber ?: "") }
    var operatorNumber by remember(form) { mutableStateOf(form?.operatorNumber ?: "") }
    var saleNumber by remember(form) { mutableStateOf(form?.saleNumber ?: "") }
    var receiptNumber by remember(form) { mutableStateOf(form?.receiptNumber ?: "") }
    var receiptDateTime by remember(form) { mutableStateOf(form?.receiptDateTime ?: "") }
    // With no form, the reason defaults to RETURN.
    var selectedReason by remember(form) { mutableStateOf(form?.reason ?: StornoFiscalBonReason.RETURN) }
    // This is not keyed on `form`, so an open reason menu stays open when new form data arrives.
    var reasonMenuExpanded by remember { mutableStateOf(false) }

    // This is rebuilt from the current field state on each recomposition, so confirm always sends
    // the latest edits. `storedUnp` comes from `form` unchanged and has no field of its own.
    val formData = StornoFiscalBonFormData(
        receiptNumber = receiptNumber,
        reason = selectedReason,
        receiptDateTime = receiptDateTime,
        fiscalMemoryNumber = fiscalMemory,
        fiscalDeviceNumber = fiscalDevice,
        operatorNumber = operatorNumber,
        saleNumber = saleNumber,
        storedUnp = form?.storedUnp.orEmpty()
    )

    val verificationUnp = formData.verificationUnp()
    // The value is trimmed, and a null form or null UNP becomes an empty string. Blank comparisons
    // below therefore treat whitespace as absent.
    val storedUnp = form?.storedUnp?.trim().orEmpty()
    // The stored UNP is shown when present. Only a blank stored value, for example "  " trimmed to
    // "", falls back to the UNP computed from the fields.
    val unpToShow = storedUnp.ifBlank { verificationUnp }
    // A mismatch is flagged only when both UNPs are non-empty and the helper rejects the pair. If
    // either side is empty, there is never a warning.
    val unpMismatch = storedUnp.isNotEmpty() &&
        verificationUnp.isNotEmpty() &&
        !StornoFiscalBonUnpHelper.unpMatchesForStorno(storedUnp, verificationUnp)
    // This is an exact string comparison with one fixed hint text. Any other hint is still shown
    // as supporting text, but it does not mark the field as an error.
    val noDeviceConnection = fiscalMemoryHint == "Няма връзка с ФУ"

    // This runs when `form` changes and writes the same values the initializers used. It then
    // overrides the operator with the one parsed from the stored UNP, which is why that step comes
    // last.
    LaunchedEffect(form) {
        // With no form, the blank fields and the spinner from the initializers stay as they are.
        if (form == null) return@LaunchedEffect
        fiscalMemory = form.fiscalMemoryNumber
        fiscalDevice = form.fiscalDeviceNumber
        operatorNumber = form.operatorNumber
        saleNumber = form.saleNumber
        receiptNumber = form.receiptNumber
        receiptDateTime = form.receiptDateTime
        selectedReason = form.reason
        fiscalMemoryHint = form.fiscalMemoryHint
        // The spinner stays on only when the form has no fiscal memory number and no hint. Either
        // value means reading from the device has finished.
        deviceFieldsLoading = form.fiscalMemoryNumber.isBlank() && form.fiscalMemoryHint == null
        // The operator from the stored UNP takes precedence over the form value.
        StornoFiscalBonUnpHelper.parseUnp(form.storedUnp)?.operator?.let { op ->
            operatorNumber = StornoFiscalBonUnpHelper.normalizeOperator(op)
        }
    }

    // Turning off the platform default width lets the Surface's 96% width fraction take effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The height is clamped between 480dp and 720dp, and the inner scroll column absorbs the
        // difference.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .heightIn(min = 480.dp, max = 720.dp),
            tonalElevation = 4.dp,
            shape = MaterialTheme.shapes.large
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Сторно фискален бон",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Попълнете данни за оригиналната касова бележка. Полетата се попълват автоматично, но могат да се редактират.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // While loading, only the field area is replaced. The title and the button row
                // stay visible.
                if (loading) {
                    BoxLoading()
                } else {
                    // `weight(1f)` gives this scroll area the height left after the title, text
                    // and buttons, so the buttons stay pinned at the bottom.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (!error.isNullOrBlank()) {
                            // An error with no form is shown in the error colour. With a form
                            // already loaded, it uses the tertiary colour.
                            Text(
                                error,
                                color = if (form == null) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.tertiary
                                }
                            )
                        }

                        // Typing any non-blank value clears the hint for good. Emptying the field
                        // again does not bring the hint back, and `noDeviceConnection` also turns
                        // false.
                        OutlinedTextField(
                            value = fiscalMemory,
                            onValueChange = {
                                fiscalMemory = it
                                if (it.isNotBlank()) fiscalMemoryHint = null
                            },
                            label = { Text("Фискална памет (12 цифри)*") },
                            trailingIcon = if (deviceFieldsLoading && fiscalMemory.isBlank()) {
                                { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) }
                            } else {
                                null
                            },
                            supportingText = when {
                                // The spinner and the reading text show only while loading and
                                // while the field is blank. Typing hides them even though
                                // `deviceFieldsLoading` stays true.
                                deviceFieldsLoading && fiscalMemory.isBlank() -> {
                                    { Text("Четене от фискалното устройство…") }
                                }
                                // A device hint, such as the no-connection text, is shown under
                                // the field in the error colour.
                                fiscalMemoryHint != null -> {
                                    { Text(fiscalMemoryHint.orEmpty(), color = MaterialTheme.colorScheme.error) }
                                }
                                else -> null
                            },
                            isError = noDeviceConnection,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = fiscalDevice,
                            onValueChange = { fiscalDevice = it },
                            label = { Text("Фискално устройство (номер ФУ)*") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Edits here are overwritten when a new `form` arrives and its stored UNP
                        // yields an operator.
                        OutlinedTextField(
                            value = operatorNumber,
                            onValueChange = { operatorNumber = it },
                            label = { Text("Номер на оператора*") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = saleNumber,
                            onValueChange = { saleNumber = it },
                            label = { Text("Номер на продажбата*") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = receiptNumber,
                            onValueChange = { receiptNumber = it },
                            label = { Text("Номер на бележка*") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // The menu opens and closes by toggling the flag, and picking an item or
                        // dismissing closes it.
                        ExposedDropdownMenuBox(
                            expanded = reasonMenuExpanded,
                            onExpandedChange = { reasonMenuExpanded = !reasonMenuExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The field is read-only, and `PrimaryNotEditable` anchoring makes a
                            // tap open the menu rather than the keyboard.
                            OutlinedTextField(
                                value = selectedReason.label,
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Причина") },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(reasonMenuExpanded)
                                },
                                modifier = Modifier
                                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                                    .fillMaxWidth()
                            )
                            ExposedDropdownMenu(
                                expanded = reasonMenuExpanded,
                                onDismissRequest = { reasonMenuExpanded = false }
                            ) {
                                // All reason entries are listed in their declaration order.
                                StornoFiscalBonReason.entries.forEach { reason ->
                                    DropdownMenuItem(
                                        text = { Text(reason.label) },
                                        onClick = {
                                            selectedReason = reason
                                            reasonMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }

                        // The placeholder shows the expected date and time format, but this dialog
                        // does not check the format. Only blankness matters for the confirm
                        // button.
                        OutlinedTextField(
                            value = receiptDateTime,
                            onValueChange = { receiptDateTime = it },
                            label = { Text("Дата и час*") },
                            placeholder = { Text("ДД.ММ.ГГГГ ЧЧ:ММ:СС") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // This only calls back to the caller. The fields change when the caller
                        // supplies a new `form`, which the keyed state and the effect then apply.
                        OutlinedButton(
                            onClick = onRefreshFromDevice,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Зареди данните от фискалното устройство")
                        }

                        // This panel shows the UNP that will be used to check the receipt.
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp)
                            ) {
                                Text(
                                    "УНП за сверка",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // A dash appears only when both the stored and the computed UNP
                                // are blank.
                                Text(
                                    unpToShow.ifBlank { "—" },
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Bold
                                )
                                // The stored UNP line and any mismatch warning appear only when a
                                // stored UNP exists.
                                if (storedUnp.isNotEmpty()) {
                                    Text(
                                        "Записан УНП: $storedUnp",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    // When the helper rejects the pair, this warns that the stored
                                    // UNP, not the field values, is used for the reversal.
                                    if (unpMismatch && verificationUnp.isNotEmpty()) {
                                        Text(
                                            if (storedUnp.isNotEmpty()) {
                                                "Операторът в полетата не съвпада с записания УНП — за сторно се ползва записаният УНП."
                                            } else {
                                                "УНП не съвпада с записа — проверете полетата."
                                            },
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.error
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Отказ")
                    }
                    // Confirm needs no loading, plus a non-blank memory number, receipt number,
                    // date and computed UNP. The device, operator and sale fields count only
                    // through `verificationUnp`. For example, if the memory and receipt fields are
                    // filled but the date is blank, the button stays disabled.
                    FilledTonalButton(
                        onClick = { onConfirm(formData) },
                        modifier = Modifier.weight(1f),
                        enabled = !loading &&
                            fiscalMemory.isNotBlank() &&
                            receiptNumber.isNotBlank() &&
                            receiptDateTime.isNotBlank() &&
                            verificationUnp.isNotBlank()
                    ) {
                        Text("Сторно и сверка")
                    }
                }
            }
        }
    }
}

/**
 * This loading placeholder replaces the whole field area while the `loading` flag is set.
 */
@Composable
private fun BoxLoading() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CircularProgressIndicator()
        Text("Зареждане на данни за сторно…")
    }
}
