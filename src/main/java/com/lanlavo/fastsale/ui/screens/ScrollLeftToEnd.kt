package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollLeftToEnd(state: LazyListState) { // Scrolls the left list to its last item.
    // An empty list gives -1, clamped to 0 so the index is never negative.
    val target = (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    state.animateScrollToItem(target)
}
