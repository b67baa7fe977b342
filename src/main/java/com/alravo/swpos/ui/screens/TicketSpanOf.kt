/*
 * Turns a span function that takes an item into the index-based form a lazy grid asks for, passing
 * the grid scope through unchanged.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class TicketSpanOf(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<MenuOrderTicket>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(grid: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Items must be the list the grid was sized from, or this indexing throws.
        return span(grid, items[index])
    }
}
