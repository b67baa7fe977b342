/*
 * Suspends until listState jumps straight to index, with no animated scroll.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToIndex(listState: LazyListState, index: Int) {
    listState.scrollToItem(index)
}
