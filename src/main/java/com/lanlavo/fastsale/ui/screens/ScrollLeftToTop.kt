package com.lanlavo.fastsale.ui.screens

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollLeftToTop(state: LazyListState) { // Scrolls the left list to its first item.
    // Animated; cancelling the calling coroutine stops the scroll partway.
    state.animateScrollToItem(0)
}
