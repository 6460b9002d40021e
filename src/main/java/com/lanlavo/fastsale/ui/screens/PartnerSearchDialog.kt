/*
 * Shows a dialog for picking a client or supplier from `partners`, narrowed by an optional
 * allowed-id set, a selected group branch and the search query, and ranked by `CatalogTextSearch`.
 * Groups form a tree encoded in `code`, where each 3-character segment is one level: child codes
 * extend their parent's code, and branch expansion is kept as a set of codes in `expandedGroups`.
 * A second dialog flattens that tree into indented rows for choosing a group, and a third creates
 * a partner. In the create dialog, an ЕИК lookup through `onLookupPartner` can prefill the fields,
 * and a successful `onCreatePartner` result selects the new partner. When hardware fiscal-QR
 * capture is active, an extra field gathers scanner text up to a newline and hands it to
 * `onFiscalQrPayload`; otherwise focus returns to the search field.
 */
package com.lanlavo.fastsale.ui.screens

import android.widget.EditText
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastsale.data.model.PartnersGroupDTO
import com.lanlavo.fastsale.ui.components.SuppressDialogKeyboardEffect
import com.lanlavo.fastsale.ui.components.refocusHardwareScanField
import com.lanlavo.fastsale.util.CatalogTextSearch

import kotlinx.coroutines.delay

/**
 * The two callbacks that take `onResult` are handed a completion lambda: the dialog sets a busy
 * flag before calling them and clears it only inside that lambda. A non-null `allowedPartnerIds`
 * both restricts the list and hides the "Нов" button. Leaving `onScanFiscalQr` null hides the
 * fiscal-QR row entirely.
 */
@Composable
fun PartnerSearchDialog(
    partners: List<PartnerDTO>,
    partnerGroups: List<PartnersGroupDTO>,
    canCreatePartner: Boolean,
    pickSupplier: Boolean = false,
    allowedPartnerIds: Set<Int>? = null,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    initialPartnerGroupId: Int?,
    onPartnerGroupFilterChange: (Int?) -> Unit,
    onPartnerSelected: (PartnerDTO) -> Unit,
    onLookupPartner: (query: String, onResult: (Boolean, String, PartnerLookupInfoDTO?) -> Unit) -> Unit,
    onCreatePartner: (body: CreatePartnerRequestDTO, onResult: (Boolean, String, PartnerDTO?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    fiscalQrLoading: Boolean = false,
    fiscalQrCaptureActive: Boolean = false,
    fiscalQrHardwareInput: Boolean = false,
    onCancelFiscalQr: (() -> Unit)? = null,
    onScanFiscalQr: (() -> Unit)? = null,
    onFiscalQrPayload: ((String) -> Unit)? = null
) {
    // Needed for the toast after a successful create and for `refocusHardwareScanField`.
    val context = LocalContext.current
    // These four labels switch between supplier and client wording. They feed the title, the
    // search label, the count line, the empty-list message and the creation toast.
    val partnerNoun = if (pickSupplier) "Доставчик" else "Клиент"
    val partnerPlural = if (pickSupplier) "доставчици" else "клиента"
    val partnerNounLower = if (pickSupplier) "доставчик" else "клиент"
    val partnerPluralLower = if (pickSupplier) "доставчици" else "клиенти"
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Scanner text collects here until a newline arrives; see the field's `onValueChange` below.
    val fiscalQrScanInput = remember { mutableStateOf(TextFieldValue()) }
    val fiscalQrEditText = remember { mutableStateOf<EditText?>(null) }
    // Hardware scan mode needs all three conditions. If capture is active but `onFiscalQrPayload`
    // is null, no scan field is shown and the search field keeps focus.
    val fiscalHwInput = fiscalQrCaptureActive && fiscalQrHardwareInput && onFiscalQrPayload != null
    if (fiscalHwInput) {
        SuppressDialogKeyboardEffect()
    }
    // This effect restarts on every flip of `fiscalHwInput`, including the first composition.
    // Entering scan mode empties the buffer before refocusing the scanner's field, so text from an
    // earlier scan is not prepended. Leaving scan mode, or starting outside it, focuses the search
    // field after a short wait.
    LaunchedEffect(fiscalHwInput) {
        if (fiscalHwInput) {
            fiscalQrScanInput.value = TextFieldValue()
            delay(80)
            refocusHardwareScanField(context, fiscalQrEditText.value)
        } else {
            delay(100)
            focusRequester.requestFocus()
        }
    }

    // A null value means "all groups". It is overwritten by the effect below whenever
    // `initialPartnerGroupId` or `partnerGroups` changes.
    val selectedGroupNode = remember { mutableStateOf(initialPartnerGroupId) }
    // Holds group codes, not ids. Because the state is keyed on `partnerGroups`, a new group list
    // starts with every branch collapsed.
    val expandedGroups = remember(partnerGroups) { mutableStateOf(setOf<String>()) }
    val showGroupDialog = remember { mutableStateOf(false) }
    val showCreatePartnerDialog = remember { mutableStateOf(false) }
    val lookupQuery = remember { mutableStateOf("") }
    val newPartnerVatNo = remember { mutableStateOf("") }
    val newPartnerName = remember { mutableStateOf("") }
    val newPartnerCity = remember { mutableStateOf("") }
    val newPartnerAddress = remember { mutableStateOf("") }
    val newPartnerMol = remember { mutableStateOf("") }
    val newPartnerPhone = remember { mutableStateOf("") }
    val newPartnerEmail = remember { mutableStateOf("") }
    // Shared by the lookup and the create request. While it is true, both dialog buttons are
    // disabled, outside dismissal is ignored and the lookup button becomes a spinner.
    val createPartnerBusy = remember { mutableStateOf(false) }
    val createPartnerError = remember { mutableStateOf<String?>(null) }
    // The lambda is built once but writes through the remembered state holders, so calling it
    // later still clears the current form.
    val resetCreateForm = remember {
        {
            lookupQuery.value = ""
            newPartnerVatNo.value = ""
            newPartnerName.value = ""
            newPartnerCity.value = ""
            newPartnerAddress.value = ""
            newPartnerMol.value = ""
            newPartnerPhone.value = ""
            newPartnerEmail.value = ""
            createPartnerBusy.value = false
            createPartnerError.value = null
        }
    }

    // Falls back to "Всички групи" when nothing is selected or the selected id is not in
    // `partnerGroups`.
    val selectedGroupsTitle = remember(selectedGroupNode.value, partnerGroups) {
        val gid = selectedGroupNode.value
        if (gid == null) "Всички групи"
        else partnerGroups.firstOrNull { it.id == gid }?.name ?: "Всички групи"
    }
    // Full path of the selected group, built from its 3-character code segments
    val selectedGroupsPath = remember(selectedGroupNode.value, partnerGroups) {
        // A missing selection, an unknown id, a blank code or the "-1" code all show the
        // all-groups label. For example, code "001002" looks up the prefixes "001" and "001002"
        // and yields "Parent > Child". Prefixes with no matching group are skipped, and a trailing
        // segment shorter than 3 characters is never looked up.
        val gid = selectedGroupNode.value ?: return@remember "Всички групи"
        val g = partnerGroups.firstOrNull { it.id == gid } ?: return@remember "Всички групи"
        val code = g.code ?: ""
        if (code.isBlank() || code == "-1") return@remember "Всички групи"
        // The "-1" code is excluded from the lookup map. If several groups share a code,
        // `associateBy` keeps the last one.
        val byCode = partnerGroups.filter { it.code != "-1" }.associateBy { it.code }
        val parts = mutableListOf<String>()
        var i = 3
        while (i <= code.length) {
            val part = code.substring(0, i)
            byCode[part]?.name?.let { parts += it }
            i += 3
        }
        // If no prefix matched a group, the plain title is reused, so the path line below is
        // hidden.
        parts.joinToString(" > ").ifBlank { selectedGroupsTitle }
    }
    // Select the initial group and expand all of its parent branches
    LaunchedEffect(initialPartnerGroupId, partnerGroups) {
        // The selection is reset to the caller's initial group every time the inputs change,
        // replacing any choice made inside the dialog.
        selectedGroupNode.value = initialPartnerGroupId
        val code = partnerGroups.firstOrNull { it.id == initialPartnerGroupId }?.code
        // Only strict ancestors are expanded, because the loop stops before the full length. For
        // code "001002003" the set becomes {"001", "001002"}. A null or unknown initial id gives
        // an empty set.
        expandedGroups.value = if (code.isNullOrBlank()) emptySet()
        else buildSet {
            var i = 3
            while (i < code.length) {
                add(code.substring(0, i))
                i += 3
            }
        }
    }

    // Recomputed only when one of these keys changes. Expansion state is not a key, so opening or
    // closing branches does not refilter the list.
    val filteredPartners = remember(partners, allowedPartnerIds, selectedGroupNode.value, partnerGroups, searchQuery) {
        // The allowed-id restriction is applied first, before the group and text filters.
        var list = if (allowedPartnerIds != null) {
            partners.filter { it.id in allowedPartnerIds }
        } else {
            partners
        }
        val gid = selectedGroupNode.value
        if (gid != null) {
            val selected = partnerGroups.firstOrNull { it.id == gid }
            if (selected != null) {
                // A code-prefix match keeps the selected group and all its descendants. Selecting
                // "001" admits groups "001", "001002", "001002005" and so on. If the selected id
                // is not found in `partnerGroups`, no group filter applies.
                val allowedIds = partnerGroups.filter { g ->
                    g.code.startsWith(selected.code)
                }.map { it.id }.toSet()
                list = list.filter { it.groupId in allowedIds }
            }
        }
        // Without a query, the list is only sorted alphabetically by company.
        if (searchQuery.isEmpty()) {
            list.sortedBy { it.company }
        } else {
            val hasSpaces = CatalogTextSearch.hasWhitespace(searchQuery)
            val tokens = CatalogTextSearch.tokens(searchQuery)
            val matched = list.filter { partner ->
                val company = CatalogTextSearch.normalizeField(partner.company)
                val lookupName = CatalogTextSearch.normalizeField(partner.company2 ?: "")
                val code = CatalogTextSearch.normalizeField(partner.code ?: "")
                val taxNo = CatalogTextSearch.normalizeField(partner.taxNo ?: "")
                val bulstat = CatalogTextSearch.normalizeField(partner.bulstat ?: "")
                // A single all-digit token such as "123" matches company, code, tax number or
                // BULSTAT. A single non-numeric word matches company only. A multi-word query
                // needs every token to appear in at least one of five fields, with `company2` also
                // searched in that case. Zero tokens keep every partner.
                when {
                    tokens.isEmpty() -> true
                    !hasSpaces && tokens.first().all { it.isDigit() } -> {
                        val token = tokens.first()
                        company.contains(token) || code.contains(token) || taxNo.contains(token) || bulstat.contains(token)
                    }
                    !hasSpaces -> company.contains(tokens.first())
                    else -> tokens.all { token ->
                        company.contains(token) || lookupName.contains(token) || code.contains(token) ||
                            taxNo.contains(token) || bulstat.contains(token)
                    }
                }
            }
            // Numeric queries rank by all identifying fields, text queries by company only
            val rankFields: (PartnerDTO) -> Sequence<String> = { p ->
                val company = CatalogTextSearch.normalizeField(p.company)
                val code = CatalogTextSearch.normalizeField(p.code ?: "")
                val taxNo = CatalogTextSearch.normalizeField(p.taxNo ?: "")
                val bulstat = CatalogTextSearch.normalizeField(p.bulstat ?: "")
                val firstToken = tokens.firstOrNull() ?: ""
                if (firstToken.isNotEmpty() && firstToken.all { it.isDigit() }) {
                    sequenceOf(company, code, taxNo, bulstat)
                } else {
                    sequenceOf(company)
                }
            }
            // Partners are sorted ascending by `prefixRank` over the fields from `rankFields`;
            // partners with equal rank fall back to alphabetical company order.
            matched.sortedWith(
                compareBy(
                    { CatalogTextSearch.prefixRank(rankFields(it), tokens) },
                    { it.company }
                )
            )
        }
    }

    // There is no confirm button: a choice is made by tapping a list row, which passes the partner
    // to `onPartnerSelected`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Затвори") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Избор на $partnerNounLower", modifier = Modifier.weight(1f))
                // Creation is offered only when it is permitted and the list is not restricted to
                // fixed ids. The form is cleared before opening so values left from an earlier
                // attempt do not reappear.
                if (canCreatePartner && allowedPartnerIds == null) {
                    TextButton(onClick = {
                        resetCreateForm()
                        showCreatePartnerDialog.value = true
                        createPartnerError.value = null
                    }) { Text("Нов") }
                }
            }
        },
        text = {
            Column {
                // Focus is cleared and the keyboard hidden before the group dialog opens, so the
                // keyboard is not left up behind it.
                TextButton(
                    onClick = {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        showGroupDialog.value = true
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(selectedGroupsTitle)
                }
                // The path line appears only when it adds information, that is, when ancestor
                // names were found for the selected code.
                if (selectedGroupsPath != selectedGroupsTitle) {
                    Text(selectedGroupsPath)
                }
                // Loading takes precedence over capture: while loading, only a spinner shows, even
                // if capture is also active.
                if (onScanFiscalQr != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        when {
                            fiscalQrLoading -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                            fiscalQrCaptureActive -> TextButton(onClick = { onCancelFiscalQr?.invoke() }) {
                                Text("Отказ от сканиране")
                            }
                            else -> TextButton(onClick = onScanFiscalQr) { Text("Сканирай фискален бон") }
                        }
                    }
                }
                // Scanner input arrives as typed text. Everything before the newline is treated as
                // one payload, so "ABC\n" sends "ABC". The field is cleared first, and a blank
                // payload is dropped.
                if (fiscalHwInput) {
                    OutlinedTextField(
                        value = fiscalQrScanInput.value,
                        onValueChange = { value ->
                            if (value.text.contains('\n')) {
                                val payload = value.text.trim()
                                fiscalQrScanInput.value = TextFieldValue()
                                if (payload.isNotEmpty()) onFiscalQrPayload?.invoke(payload)
                            } else {
                                fiscalQrScanInput.value = value
                            }
                        },
                        label = { Text("QR код") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // This is the field that `focusRequester` targets when scan mode is off.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = onSearchChange,
                    label = { Text("Търси $partnerNounLower") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                )
                // The count reflects all active filters, not just the text query.
                Text("${filteredPartners.size} $partnerPlural")
                if (filteredPartners.isEmpty()) {
                    Text("Няма намерени $partnerPluralLower")
                } else {
                    // A press in the list drops the search field's focus and keyboard (this dialog's own).
                    val dialogFocusManager = LocalFocusManager.current
                    val dialogKeyboard = LocalSoftwareKeyboardController.current
                    // `pointerInput(Unit)` is not restarted on recomposition, so the handler reads
                    // the current lambda through this state holder instead of capturing a stale
                    // one.
                    val hidePartnerKeyboard = rememberUpdatedState<() -> Unit> {
                        dialogFocusManager.clearFocus()
                        dialogKeyboard?.hide()
                    }
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp).pointerInput(Unit, HidePartnerKeyboardOnTap(hidePartnerKeyboard))) {
                        // The key and content-type lookups receive the same `filteredPartners`
                        // list that `PartnerItemContent` indexes into, so indexes and keys stay
                        // aligned.
                        items(
                            count = filteredPartners.size,
                            key = PartnerItemKey({ it.id }, filteredPartners),
                            contentType = PartnerItemContentTypeLookup({ null }, filteredPartners),
                        ) { index ->
                            PartnerItemContent(filteredPartners, onPartnerSelected, index)
                        }
                    }
                }
            }
        }
    )

    // Dismissing from outside is ignored while a lookup or create request is pending, so a late
    // callback cannot write into a closed form.
    if (showCreatePartnerDialog.value) {
        AlertDialog(
            onDismissRequest = {
                if (!createPartnerBusy.value) {
                    resetCreateForm()
                    showCreatePartnerDialog.value = false
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !createPartnerBusy.value,
                    onClick = {
                        val name = newPartnerName.value.trim()
                        val taxNo = lookupQuery.value.trim()
                        val vatNo = newPartnerVatNo.value.trim()
                        if (name.isEmpty()) {
                            createPartnerError.value = "Въведете име"
                        } else {
                            createPartnerBusy.value = true
                            createPartnerError.value = null
                            onCreatePartner(
                                CreatePartnerRequestDTO(
                                    company = name,
                                    bulstat = taxNo,
                                    taxNo = vatNo,
                                    city = newPartnerCity.value.trim(),
                                    address = newPartnerAddress.value.trim(),
                                    mol = newPartnerMol.value.trim(),
                                    phone = newPartnerPhone.value.trim(),
                                    email = newPartnerEmail.value.trim(),
                                    groupId = selectedGroupNode.value ?: -1,
                                    isSupplier = pickSupplier
                                )
                            ) { success, message, partner ->
                                createPartnerBusy.value = false
                                // On success the form is cleared, the dialog closed and the new
                                // partner passed to `onPartnerSelected`. On failure the message is
                                // shown and every entered value is kept for another attempt.
                                if (success && partner != null) {
                                    Toast.makeText(context, "$partnerNoun: ${partner.company}", Toast.LENGTH_SHORT).show()
                                    resetCreateForm()
                                    showCreatePartnerDialog.value = false
                                    onPartnerSelected(partner)
                                } else {
                                    createPartnerError.value = message
                                }
                            }
                        }
                    }
                ) { Text("Създай") }
            },
            dismissButton = {
                TextButton(
                    enabled = !createPartnerBusy.value,
                    onClick = {
                        resetCreateForm()
                        showCreatePartnerDialog.value = false
                    }
                ) { Text("Отказ") }
            },
            title = { Text("Нов партньор") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = lookupQuery.value,
                            onValueChange = { lookupQuery.value = it },
                            label = { Text("ЕИК") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        // The spinner replaces the lookup button during either request, which
                        // keeps a second request from starting.
                        if (createPartnerBusy.value) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        } else {
                            TextButton(onClick = {
                                val query = lookupQuery.value.trim()
                                if (query.isNotEmpty()) {
                                    createPartnerBusy.value = true
                                    createPartnerError.value = null
                                    onLookupPartner(query) { success, message, info ->
                                        createPartnerBusy.value = false
                                        if (success && info != null) {
                                            // Only VAT, name, city, address and MOL are
                                            // overwritten from the lookup; phone and email keep
                                            // what the user typed. A missing value becomes an
                                            // empty string.
                                            newPartnerVatNo.value = formatAutoVatNumber(info.taxNo)
                                            newPartnerName.value = info.company.orEmpty()
                                            newPartnerCity.value = info.city.orEmpty()
                                            newPartnerAddress.value = info.address.orEmpty()
                                            newPartnerMol.value = info.mol.orEmpty()
                                        } else {
                                            createPartnerError.value = message
                                        }
                                    }
                                }
                            }) { Text("Търси") }
                        }
                    }
                    // Each label is paired with its state holder, so one loop renders and binds
                    // all seven remaining fields.
                    listOf(
                        "ДДС номер" to newPartnerVatNo,
                        "Име" to newPartnerName,
                        "Град" to newPartnerCity,
                        "Адрес" to newPartnerAddress,
                        "МОЛ" to newPartnerMol,
                        "Телефон" to newPartnerPhone,
                        "Имейл" to newPartnerEmail
                    ).forEach { (label, field) ->
                        OutlinedTextField(
                            value = field.value,
                            onValueChange = { field.value = it },
                            label = { Text(label) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Shows either the "Въведете име" validation text or the message returned by a
                    // failed lookup or create.
                    createPartnerError.value?.let { Text(it) }
                }
            }
        )
    }

    if (showGroupDialog.value) {
        // Groups keyed by their parent code (code without its last 3 characters)
        val groupChildren = remember(partnerGroups) {
            // Groups are keyed by their parent code. Code "001002" goes under "001", and codes of
            // 3 characters or fewer go under "" as roots. Each child list is sorted by name.
            partnerGroups.filter { it.code != "-1" }.groupBy { group ->
                when {
                    group.code.length <= 3 -> ""
                    else -> group.code.dropLast(3)
                }
            }.mapValues { list -> list.value.sortedBy { it.name } }
        }
        // A depth-first walk that descends only into expanded codes, recording each row's depth.
        // With roots "001" and "002", child "001001" and expanded {"001"}, the rows are 001 at
        // depth 0, 001001 at depth 1, then 002 at depth 0.
        val treeRows = remember(groupChildren, expandedGroups.value) {
            val out = mutableListOf<Pair<PartnersGroupDTO, Int>>()
            fun appendBranch(prefix: String, level: Int) {
                val nodes = groupChildren[prefix] ?: return
                nodes.forEach { group ->
                    out += group to level
                    if (group.code in expandedGroups.value) {
                        appendBranch(group.code, level + 1)
                    }
                }
            }
            appendBranch("", 0)
            out
        }
        AlertDialog(
            onDismissRequest = { showGroupDialog.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showGroupDialog.value = false }) { Text("Затвори") }
            },
            title = { Text(if (pickSupplier) "Групи доставчици" else "Групи клиенти") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Choosing "all groups" clears the local selection, reports null to the caller
                    // and closes this dialog.
                    item {
                        Text(
                            text = "Всички групи",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selectedGroupNode.value = null
                                    onPartnerGroupFilterChange(null)
                                    showGroupDialog.value = false
                                }
                                .padding(vertical = 8.dp)
                        )
                    }
                    // Row rendering is delegated to `PartnerSearchGroupItem`, which receives
                    // `treeRows` together with the shared state holders. Each item is addressed by
                    // its index into `treeRows`.
                    val groupItem = PartnerSearchGroupItem(
                        treeRows, groupChildren, partnerGroups, partners, expandedGroups, onSearchChange,
                        onPartnerGroupFilterChange, focusRequester, selectedGroupNode, showGroupDialog,
                    )
                    items(treeRows.size) { index -> groupItem(this, index) }
                }
            }
        )
    }
}

// Builds a VAT number ("BG" + digits) from a tax number; empty when it cannot be formed
private fun formatAutoVatNumber(taxNo: String?): String {
    // Input starting with "BG", in any letter case, keeps whatever digits follow, so "bg 123-45"
    // gives "BG12345". Without that prefix, exactly 9 or 10 digits are required: "123456789" gives
    // "BG123456789", while 8 digits give "". Null or blank input gives "".
    val cleaned = taxNo?.trim().orEmpty()
    if (cleaned.isEmpty()) return ""
    if (cleaned.startsWith("BG", ignoreCase = true)) {
        val digits = cleaned.drop(2).filter { it.isDigit() }
        return if (digits.isNotEmpty()) "BG$digits" else ""
    }
    val digits = cleaned.filter { it.isDigit() }
    return when {
        digits.length == 9 || digits.length == 10 -> "BG$digits"
        else -> ""
    }
}
