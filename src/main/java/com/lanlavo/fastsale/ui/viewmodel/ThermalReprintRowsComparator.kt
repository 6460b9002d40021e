/*
 * Orders OperationDTO rows by ascending id, and equal ids compare as 0.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO

class ThermalReprintRowsComparator : Comparator<OperationDTO> {
    override fun compare(a: OperationDTO, b: OperationDTO): Int =
        compareValues(a.id, b.id)
}
