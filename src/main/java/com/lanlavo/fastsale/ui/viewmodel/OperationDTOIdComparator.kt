/*
 * Sorts operations by ascending id for use in sorting.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO

/** Orders operations by id. */
class OperationDTOIdComparator : java.util.Comparator<OperationDTO> {
    /**
     * compareValues puts a null id before any other.
     */
    override fun compare(o1: OperationDTO, o2: OperationDTO): Int = compareValues(o1.id, o2.id)
}
