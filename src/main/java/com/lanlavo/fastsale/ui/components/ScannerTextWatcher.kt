/*
 * Watches an EditText fed by a barcode scanner that ends each code with a line break.
 */
package com.lanlavo.fastsale.ui.components

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

private class ScannerTextWatcher(
    private val field: EditText,
    private val onSubmit: (String) -> Unit,
    private val onValueChange: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        val raw = s?.toString() ?: ""
        // A line break marks the end of a scanned code: submit it and clear the field
        if ('\n' in raw || '\r' in raw) {
            // Only trailing breaks are stripped, so "123\r\n" submits "123", while a break inside
            // the text stays in the code.
            val code = raw.trimEnd('\r', '\n')
            if (code.isNotEmpty()) {
                // Clearing first re-enters this watcher with empty text, which reports "" through
                // onValueChange before onSubmit runs.
                field.setText("")
                onSubmit(code)
            } else {
                field.setText("")
            }
        } else {
            onValueChange(raw)
        }
    }
}
