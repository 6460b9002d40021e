/*
 * Pairs a matched item with its template and parsed barcode data.
 */
package com.lanlavo.fastsale.ui.screens

import com.lanlavo.fastsale.data.model.ItemDTO

data class TemplateHit(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode,
)
