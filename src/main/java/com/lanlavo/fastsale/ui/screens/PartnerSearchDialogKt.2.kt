/*
 * Builds the scrollable body of a partner search dialog and the small helpers around it. All state
 * is hoisted: the caller passes MutableState holders, and the fields read and write them directly,
 * so every edit is visible to the caller at once. The contract-id and phone fields start lookups
 * through searchPartnerById and searchPartnerByQuery. Both lookups get the same holders, the six
 * form holders and the onPartnerPicked callback. Their icon buttons are disabled while isLoading
 * is true. Typing in either lookup field clears errorMessage, which is shown under the fields
 * whenever it is non-null.
 */
package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

// Blank input is ignored; otherwise the field is cleared and the trimmed text submitted.
private fun submitQuery(
    onSubmit: (String) -> Unit,
    searchText: MutableState<TextFieldValue>,
    raw: String
) {
    // Trimming means "  0812  " is submitted as "0812". Whitespace-only input trims to empty, so
    // nothing is submitted and the field keeps what was typed.
    val trimmed = raw.trim()
    if (trimmed.isNotEmpty()) {
        // The field is cleared before onSubmit runs, so any code the callback triggers that reads
        // searchText already sees it empty.
        searchText.value = TextFieldValue("")
        onSubmit(trimmed)
    }
}

/**
 * Clears the query field and then runs the action. The same ordering as submitQuery means the
 * action never sees the old text in searchText.
 */
private fun clearQueryAndRun(
    action: () -> Unit,
    searchText: MutableState<TextFieldValue>
) {
    searchText.value = TextFieldValue("")
    action()
}

/**
 * The click is ignored while isLoading is true, so the form cannot be dismissed in the middle of a
 * search. showForm is set to false before onDismiss is notified.
 */
private fun onCancelClick(
    onDismiss: () -> Unit,
    isLoading: MutableState<Boolean>,
    showForm: MutableState<Boolean>
) {
    if (!isLoading.value) {
        showForm.value = false
        onDismiss()
    }
}

/**
 * Renders the two lookup fields, the six editable partner fields and the error line. Lookup
 * results go back only through onPartnerPicked and the shared holders, never through a return
 * value.
 */
@Composable
private fun PartnerSearchFields(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onPartnerPicked: (po.models.Partner, PartnerSearchResolveMethod) -> Unit,
    query: MutableState<String>,
    idQuery: MutableState<String>,
    formFirstName: MutableState<String>,
    formLastName: MutableState<String>,
    formPhone: MutableState<String>,
    formAddress: MutableState<String>,
    formEmail: MutableState<String>,
    formCompanyName: MutableState<String>
) {
    // Property delegation over the holders means each assignment below writes straight into the
    // caller's MutableState. The values therefore survive recomposition and stay readable outside
    // this function.
    var firstNameValue by formFirstName
    var lastNameValue by formLastName
    var phoneValue by formPhone
    var addressValue by formAddress
    var emailValue by formEmail
    var companyName by formCompanyName

    // The height is capped at 460.dp and the content scrolls vertically, so the long column of
    // fields scrolls inside the dialog instead of growing without limit.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Contract-id field, with a number keyboard and an IME Search action. Pressing Search on
        // the keyboard calls the same lookup as the trailing icon.
        OutlinedTextField(
            value = idQuery.value,
            onValueChange = { newValue ->
                idQuery.value = newValue
                errorMessage.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("รหัสใบสัญญา") },
            leadingIcon = {
                Icon(imageVector = Icons.Filled.Person, contentDescription = null)
            },
            trailingIcon = {
                IconButton(
                    onClick = {
                        searchPartnerById(
                            onPartnerPicked, isLoading, idQuery, errorMessage, query,
                            formFirstName, formLastName, formCompanyName, formPhone, formAddress, formEmail
                        )
                    },
                    enabled = !isLoading.value
                ) {
                    // The icon has a content description because it is the only clickable element
                    // in the trailing slot; the leading icon is decorative and has none.
                    Icon(imageVector = Icons.Filled.Search, contentDescription = "ค้นหารหัสใบสัญญา")
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Search
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    searchPartnerById(
                        onPartnerPicked, isLoading, idQuery, errorMessage, query,
                        formFirstName, formLastName, formCompanyName, formPhone, formAddress, formEmail
                    )
                }
            ),
            singleLine = true
        )
        // Phone lookup field. Unlike the id field, it has no keyboard action, so only the trailing
        // icon button starts this search.
        OutlinedTextField(
            value = query.value,
            onValueChange = { newValue ->
                query.value = newValue
                errorMessage.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("หมายเลขโทรศัพท์") },
            leadingIcon = {
                Icon(imageVector = Icons.Filled.Phone, contentDescription = null)
            },
            trailingIcon = {
                IconButton(
                    onClick = {
                        searchPartnerByQuery(
                            onPartnerPicked, isLoading, query, errorMessage, idQuery,
                            formFirstName, formLastName, formCompanyName, formPhone, formAddress, formEmail
                        )
                    },
                    enabled = !isLoading.value
                ) {
                    Icon(imageVector = Icons.Filled.Search, contentDescription = "ค้นหาหมายเลขโทรศัพท์")
                }
            },
            singleLine = true
        )
        // The partner form fields are plain editors with no validation. Unlike the lookup fields,
        // they do not clear errorMessage when edited.
        OutlinedTextField(
            value = firstNameValue,
            onValueChange = {
                firstNameValue = it
            },
            label = { Text("ชื่อ - Thai") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedTextField(
            value = lastNameValue,
            onValueChange = {
                lastNameValue = it
            },
            label = { Text("นามสกุล - Thai") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedTextField(
            value = companyName,
            onValueChange = {
                companyName = it
            },
            label = { Text("ชื่อบริษัท") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedTextField(
            value = phoneValue,
            onValueChange = {
                phoneValue = it
            },
            label = { Text("โทรศัพท์") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedTextField(
            value = addressValue,
            onValueChange = {
                addressValue = it
            },
            label = { Text("ที่อยู่") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedTextField(
            value = emailValue,
            onValueChange = {
                emailValue = it
            },
            label = { Text("อีเมล") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // The error line is only composed when errorMessage is non-null, so no space is reserved
        // for it otherwise.
        errorMessage.value?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Forwards the click with no loading check of its own. onCancelClick is the helper that ignores
 * clicks while isLoading is true.
 */
@Composable
private fun PartnerSearchCancelButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("ยกเลิก") }
}
