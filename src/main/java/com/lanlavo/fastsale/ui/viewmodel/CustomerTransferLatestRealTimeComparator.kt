/*
 * Sorts map entries newest first by the greatest userRealTime among their operations, compared as
 * text; entries without any sort last.
 */
package com.lanlavo.fastsale.ui.viewmodel

import com.lanlavo.fastsale.data.model.OperationDTO

internal fun <K> customerTransferLatestRealTimeComparator(): Comparator<Map.Entry<K, List<OperationDTO>>> =
    compareByDescending { e ->
        e.value.mapNotNull { it.userRealTime }.maxOrNull() ?: ""
    }
