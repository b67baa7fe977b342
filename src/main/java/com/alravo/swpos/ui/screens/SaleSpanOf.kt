/*
 * Adapts a span function that takes a sale row into the index-taking form a lazy grid uses, and
 * forwards the grid scope as is.
 */
package com.alravo.swpos.ui.screens

internal class SaleSpanOf(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: kotlin.collections.List<OrderSaleRow>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(grid: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // An index outside items throws, so this list must match the grid's item count.
        return span(grid, items[index])
    }
}
