/*
 * Draws one sync-history card per lazy-list index, taking the row from items by position.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alravo.swpos.data.SyncHistoryRow

internal class SyncHistoryItem(
    private val items: List<SyncHistoryRow>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val row = items[index]
        SyncHistoryCard(row)
    }
}
