/*
 * These handlers fill and submit a partner form whose fields are Compose MutableState values. A
 * keyboard action and two search icon buttons each trim one key field, set the shared busy state
 * and pass the key to a caller-supplied lookup function. Its callback clears busy, then either
 * copies the returned company details into the form or shows a message and blanks the other
 * fields. The save button builds a CreatePartnerRequestDTO from the trimmed fields and passes it
 * to a caller-supplied create function, which hands its result to saveResult. The busy state gates
 * every action and also disables the buttons while a request is running.
 */
package com.lanlavo.fastsale.ui.screens

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavo.fastsale.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastsale.data.model.PartnerDTO
import com.lanlavo.fastsale.data.model.PartnerLookupInfoDTO

// This file shows part 5 of 6 of the top-level declarations of the partner search dialog.
// It holds the keyboard, search-button and save handlers and their lookup callbacks.
// Members used here but declared in other parts:
//   private fun formatAutoVatNumber(taxNo: String): String
//   fun readSelectedId9(field: MutableState<Int?>): Int?
//   fun readText21(field: MutableState<String>): String
//   fun readText24(field: MutableState<String>): String
//   fun readText27(field: MutableState<String>): String
//   fun readText30(field: MutableState<String>): String
//   fun readText33(field: MutableState<String>): String
//   fun readText36(field: MutableState<String>): String
//   fun readText39(field: MutableState<String>): String
//   fun readText42(field: MutableState<String>): String
//   fun isBusy(busy: MutableState<Boolean>): Boolean
//   fun setBusy(busy: MutableState<Boolean>, value: Boolean)
//   fun writeText22(field: MutableState<String>, value: String)
//   fun writeText25(field: MutableState<String>, value: String)
//   fun writeText28(field: MutableState<String>, value: String)
//   fun writeText31(field: MutableState<String>, value: String)
//   fun writeText34(field: MutableState<String>, value: String)
//   fun writeText37(field: MutableState<String>, value: String)
//   fun writeText40(field: MutableState<String>, value: String)
//   fun writeText43(field: MutableState<String>, value: String)
//   fun writeText49(field: MutableState<String?>, value: String?)
//   fun saveResult(context: Context, onDismiss: () -> Unit, onCreated: (String) -> Unit, busy: MutableState<Boolean>, flag: Boolean, resultState: MutableState<String>, messageText: MutableState<String?>, ok: Boolean, msg: String, dto: PartnerDTO?)
private fun searchKeyAction(
    onLookup: (String, (Boolean, String, PartnerLookupInfoDTO?) -> Unit) -> Unit, busy: MutableState<Boolean>,
    bulstatText: MutableState<String>, messageText: MutableState<String?>, vatText: MutableState<String>,
    companyText: MutableState<String>, addressText: MutableState<String>, cityText: MutableState<String>,
    molText: MutableState<String>, emailText: MutableState<String>, phoneText: MutableState<String>,
    scope: KeyboardActionScope
) {
    // Returns early while a request is running or when the bulstat field is only whitespace, so
    // the keyboard cannot start a second lookup. The icon buttons enforce the same rule through
    // their enabled flag instead.
    if (isBusy(busy) || readText21(bulstatText).trim().isEmpty()) return
    // Busy is set before onLookup runs, because the callback may come later and the guard above
    // must already see the request as running.
    setBusy(busy, true)
    // The key is trimmed, so "  123456789 " is sent as "123456789". The callback is the only place
    // where busy is cleared again.
    onLookup(readText21(bulstatText).trim()) { ok, msg, data ->
        setBusy(busy, false)
        // Both conditions must hold. An ok result with null data takes the failure branch.
        if (ok && data != null) {
            writeText49(messageText, null)
            // Keeps the typed bulstat when the returned one is blank, so a successful lookup never
            // empties the field that was searched.
            writeText22(bulstatText, data.bulstat.ifBlank { readText21(bulstatText) })
            // The VAT field is derived from taxNo. Email and phone are not written on success, so
            // any values already typed there stay.
            writeText25(vatText, formatAutoVatNumber(data.taxNo))
            writeText28(companyText, data.company)
            writeText31(addressText, data.address)
            writeText34(cityText, data.city)
            writeText37(molText, data.mol)
        } else {
            // A blank msg is replaced by a fixed "no data found" text. Every detail field except
            // the searched bulstat is then cleared, so stale data from an earlier lookup cannot be
            // saved.
            writeText49(messageText, msg.ifBlank { "Няма открити данни." })
            writeText25(vatText, "")
            writeText28(companyText, "")
            writeText31(addressText, "")
            writeText34(cityText, "")
            writeText37(molText, "")
            writeText40(emailText, "")
            writeText43(phoneText, "")
        }
    }
}

@Composable
private fun searchButtonOne(
    onLookup: (String, (Boolean, String, PartnerLookupInfoDTO?) -> Unit) -> Unit, busy: MutableState<Boolean>,
    bulstatText: MutableState<String>, messageText: MutableState<String?>, vatText: MutableState<String>,
    companyText: MutableState<String>, addressText: MutableState<String>, cityText: MutableState<String>,
    molText: MutableState<String>, emailText: MutableState<String>, phoneText: MutableState<String>
) {
    // The click lambda is rebuilt only when onLookup changes. It reads the current field text at
    // click time through the captured states.
    val onClick = remember(onLookup) { { searchClickOne(onLookup, busy, bulstatText, messageText, vatText, companyText, addressText, cityText, molText, emailText, phoneText) } }
    // Because the condition reads state, it is re-evaluated on recomposition. The button is
    // disabled while busy or while bulstat is blank, which is why searchClickOne does not repeat
    // that guard.
    IconButton(onClick = onClick, enabled = !isBusy(busy) && readText21(bulstatText).trim().isNotEmpty(), content = { Icon(Icons.Default.Search, contentDescription = "Търси по номер") })
}

/**
 * Does the same work as searchKeyAction but without the early-return guard, because the button's
 * enabled flag already blocks busy or empty input.
 */
private fun searchClickOne(onLookup: (String, (Boolean, String, PartnerLookupInfoDTO?) -> Unit) -> Unit, busy: MutableState<Boolean>, bulstatText: MutableState<String>, messageText: MutableState<String?>, vatText: MutableState<String>, companyText: MutableState<String>, addressText: MutableState<String>, cityText: MutableState<String>, molText: MutableState<String>, emailText: MutableState<String>, phoneText: MutableState<String>) {
    setBusy(busy, true)
    onLookup(readText21(bulstatText).trim()) { ok, msg, data ->
        setBusy(busy, false)
        if (ok && data != null) {
            writeText49(messageText, null)
            // The typed bulstat is kept when the response returns a blank one.
            writeText22(bulstatText, data.bulstat.ifBlank { readText21(bulstatText) })
            writeText25(vatText, formatAutoVatNumber(data.taxNo))
            writeText28(companyText, data.company)
            writeText31(addressText, data.address)
            writeText34(cityText, data.city)
            writeText37(molText, data.mol)
        } else {
            // On failure, bulstat is the only field left untouched, since it holds the search key.
            writeText49(messageText, msg.ifBlank { "Няма открити данни." })
            writeText25(vatText, "")
            writeText28(companyText, "")
            writeText31(addressText, "")
            writeText34(cityText, "")
            writeText37(molText, "")
            writeText40(emailText, "")
            writeText43(phoneText, "")
        }
    }
}

@Composable
private fun searchButtonTwo(
    onLookup: (String, (Boolean, String, PartnerLookupInfoDTO?) -> Unit) -> Unit, busy: MutableState<Boolean>,
    vatText: MutableState<String>, messageText: MutableState<String?>, bulstatText: MutableState<String>,
    companyText: MutableState<String>, addressText: MutableState<String>, cityText: MutableState<String>,
    molText: MutableState<String>, emailText: MutableState<String>, phoneText: MutableState<String>
) {
    // This variant searches by the VAT field. Its click lambda is remembered on onLookup only, the
    // same way as the bulstat button.
    val onClick = remember(onLookup) { { searchClickTwo(onLookup, busy, vatText, messageText, bulstatText, companyText, addressText, cityText, molText, emailText, phoneText) } }
    // Enabled only when not busy and the VAT field holds non-whitespace text.
    IconButton(onClick = onClick, enabled = !isBusy(busy) && readText24(vatText).trim().isNotEmpty(), content = { Icon(Icons.Default.Search, contentDescription = "Търси по ДДС") })
}

private fun searchClickTwo(onLookup: (String, (Boolean, String, PartnerLookupInfoDTO?) -> Unit) -> Unit, busy: MutableState<Boolean>, vatText: MutableState<String>, messageText: MutableState<String?>, bulstatText: MutableState<String>, companyText: MutableState<String>, addressText: MutableState<String>, cityText: MutableState<String>, molText: MutableState<String>, emailText: MutableState<String>, phoneText: MutableState<String>) {
    setBusy(busy, true)
    // Sends the trimmed VAT text as the lookup key to the same onLookup function.
    onLookup(readText24(vatText).trim()) { ok, msg, data ->
        setBusy(busy, false)
        if (ok && data != null) {
            writeText49(messageText, null)
            // Unlike the bulstat search, the returned bulstat is written as is, even when blank.
            // The VAT field is rewritten from taxNo.
            writeText22(bulstatText, data.bulstat)
            writeText25(vatText, formatAutoVatNumber(data.taxNo))
            writeText28(companyText, data.company)
            writeText31(addressText, data.address)
            writeText34(cityText, data.city)
            writeText37(molText, data.mol)
        } else {
            writeText49(messageText, msg.ifBlank { "Няма открити данни." })
            // On failure this branch clears bulstat but leaves vatText alone, because vatText
            // holds the search key here.
            writeText22(bulstatText, "")
            writeText28(companyText, "")
            writeText31(addressText, "")
            writeText34(cityText, "")
            writeText37(molText, "")
            writeText40(emailText, "")
            writeText43(phoneText, "")
        }
    }
}

@Composable
fun partnerSearchDialogSave(
    cardCode: String, onCreate: (CreatePartnerRequestDTO, (Boolean, String, PartnerDTO?) -> Unit) -> Unit,
    context: Context, flag: Boolean, onCreated: (String) -> Unit,
    busy: MutableState<Boolean>, companyText: MutableState<String>,
    bulstatText: MutableState<String>, vatText: MutableState<String>, messageText: MutableState<String?>,
    molText: MutableState<String>, cityText: MutableState<String>, addressText: MutableState<String>,
    phoneText: MutableState<String>, emailText: MutableState<String>, groupId: MutableState<Int?>,
    onDismiss: () -> Unit, resultState: MutableState<String>
) {
    // The save lambda is rebuilt when cardCode, onCreate, context, flag or onCreated changes. The
    // form states are read only when the button is clicked.
    val onClick = remember(cardCode, onCreate, context, flag, onCreated) { { saveClick(cardCode, onCreate, busy, messageText, bulstatText, vatText, companyText, molText, cityText, addressText, phoneText, emailText, groupId, context, onDismiss, onCreated, flag, resultState) } }
    // Saving needs at least one of company, bulstat or VAT to be non-blank, and the button is
    // disabled while busy. The label switches to the "saving" text during the request.
    TextButton(onClick = onClick, enabled = !isBusy(busy) && (readText27(companyText).trim().isNotEmpty() || readText21(bulstatText).trim().isNotEmpty() || readText24(vatText).trim().isNotEmpty())) { Text(if (isBusy(busy)) "Запис..." else "Запис") }
}

private fun saveClick(cardCode: String, onCreate: (CreatePartnerRequestDTO, (Boolean, String, PartnerDTO?) -> Unit) -> Unit, busy: MutableState<Boolean>, messageText: MutableState<String?>, bulstatText: MutableState<String>, vatText: MutableState<String>, companyText: MutableState<String>, molText: MutableState<String>, cityText: MutableState<String>, addressText: MutableState<String>, phoneText: MutableState<String>, emailText: MutableState<String>, groupId: MutableState<Int?>, context: Context, onDismiss: () -> Unit, onCreated: (String) -> Unit, flag: Boolean, resultState: MutableState<String>) {
    setBusy(busy, true)
    // Clears any earlier lookup or save message before the new request starts.
    writeText49(messageText, null)
    val safeBulstat = readText21(bulstatText).trim()
    val safeVat = readText24(vatText).trim()
    // Builds a fallback name from cardCode plus bulstat, then VAT, then a fixed word. For example,
    // cardCode "C01" with a blank bulstat and VAT "BG123" gives "C01 BG123". When both are blank
    // it gives "C01 нов".
    val safeName = safeBulstat.ifBlank { safeVat.ifBlank { "нов" } }.let { "$cardCode $it" }
    // The fallback name is used as the company only when no company was typed, so a partner is
    // never sent with an empty company.
    val safeCompany = readText27(companyText).trim().ifBlank { safeName }
    val safeMol = readText36(molText).trim()
    val safeCity = readText33(cityText).trim()
    val safeAddr = readText30(addressText).trim()
    val safePhone = readText42(phoneText).trim()
    val safeMail = readText39(emailText).trim()
    // When no group is selected, -1 is sent.
    val safeGroup = readSelectedId9(groupId) ?: -1
    // The arguments are positional, with null first and 0 in the tenth slot, so they must follow
    // the parameter order of CreatePartnerRequestDTO. The create result is forwarded, together
    // with the dialog states, to saveResult.
    onCreate(CreatePartnerRequestDTO(null, safeCompany, safeMol, safeCity, safeAddr, safePhone, safeMail, safeVat, safeBulstat, 0, safeGroup)) { created, msg, partner ->
        saveResult(context, onDismiss, onCreated, busy, flag, resultState, messageText, created, msg, partner)
    }
}
