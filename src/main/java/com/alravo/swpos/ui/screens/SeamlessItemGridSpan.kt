/*
 * Adapts a span function over item rows to the index form lazy grids take, looking the row up by
 * index and passing the span scope through unchanged.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SeamlessItemGridSpan(
    private val span: (LazyGridItemSpanScope, ItemRow) -> GridItemSpan,
    private val items: List<ItemRow>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
