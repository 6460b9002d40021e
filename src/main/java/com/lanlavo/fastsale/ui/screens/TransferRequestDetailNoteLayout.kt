/*
 * Holds an optional note for the whole document and one note string per row.
 */
package com.lanlavo.fastsale.ui.screens

data class TransferRequestDetailNoteLayout(
    val documentNote: String?,
    val lineNotePerRow: List<String>,
)
