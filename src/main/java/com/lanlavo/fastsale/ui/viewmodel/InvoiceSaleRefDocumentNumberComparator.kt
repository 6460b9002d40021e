package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.InvoiceSaleRefDTO

/** Orders invoice sale references by document number. */
class InvoiceSaleRefDocumentNumberComparator : java.util.Comparator<InvoiceSaleRefDTO> {
    /**
     * If documentNumber is a String, order is lexicographic, so "10" sorts before "9".
     */
    override fun compare(o1: InvoiceSaleRefDTO, o2: InvoiceSaleRefDTO): Int = compareValues(o1.documentNumber, o2.documentNumber)
}
